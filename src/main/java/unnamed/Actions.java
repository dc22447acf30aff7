package unnamed;

/**
 * Action codes passed to Navigator.navigate.
 */
public final class Actions {
    /** The item under the cursor was chosen. */
    public static final int SELECT_ITEM = 0;
    /** The label of the item under the cursor was chosen; in label mode this ends the picker. */
    public static final int SELECT_LABEL = 1;
    /**
     * Same value as SELECT_LABEL, so navigate cannot tell BACK from a label choice.
     */
    public static final int BACK = SELECT_LABEL;

    private Actions() {
    }
}
