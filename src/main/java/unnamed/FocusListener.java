package unnamed;

/**
 * Told when the focus or the scroll position of a SectionedList moves.
 */
public interface FocusListener {
    /**
     * No argument: the listener reads the list's new state itself.
     */
    void onChanged();
}
