package unnamed;

/**
 * Told when an alert it raised is closed. Nothing calls it; the method is the one its implementer
 * (ContactEditForm) declares.
 */
public interface AlertListener {
    /** The alert was dismissed. */
    void onDismissed();
}
