package unnamed;

/**
 * ToggleItem's listener.
 */
public interface ScreenListener {
    /** FIRE was pressed on the item. */
    void onActivated(ToggleItem item);

    /** The item gained or lost the focus. */
    void onFocusChanged(ToggleItem item);
}
