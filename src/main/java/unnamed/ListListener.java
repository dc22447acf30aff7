package unnamed;

/**
 * Told when an item of a SectionedList changes.
 */
public interface ListListener {
    /**
     * item is typed Object, so rows of any class can be reported.
     */
    void onItemChanged(Object item);
}
