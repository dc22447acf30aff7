package unnamed;

/**
 * ToggleItem's listener.
 */
public interface ToggleListener {
    /** FIRE was pressed on the item. */
    void onActivated(ToggleItem item);

    /** The item gained or lost the focus. */
    void onFocusChanged(ToggleItem item);
}
