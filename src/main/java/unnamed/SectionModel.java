package unnamed;

/**
 * What a Section (and its ListItems) call back on the list that owns it.
 */
public interface SectionModel {
    /**
     * The owning list is told that this item changed and redraws it.
     */
    void notifyItemChanged(ListItem item);

    void scrollDown(String name, int index);

    void scrollUp(String name, int index);

    void updateScrollState(Section section);

    /** Forgets the cached heights and scroll offset (the section's layout changed). */
    void reset();
}
