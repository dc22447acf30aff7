package unnamed;

/**
 * Told when an alert it raised is closed (ContactEditForm, ContactScreen). Nothing calls it.
 */
public interface AlertListener {
    /** The alert was dismissed. */
    void onDismissed();
}
