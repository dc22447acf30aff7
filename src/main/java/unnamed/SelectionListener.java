package unnamed;

/**
 * SectionedList's listener: item changes and focus moves.
 */
public interface SelectionListener extends ListListener, FocusListener {
}
