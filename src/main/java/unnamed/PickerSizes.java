package unnamed;

/**
 * Sizes of the pickers: how many items each kind offers.
 */
public final class PickerSizes {
    private static PickerSizes instance;

    private PickerSizes() {
    }

    public static synchronized PickerSizes getInstance() {
        if (instance == null) {
            instance = new PickerSizes();
        }
        return instance;
    }

    /** The number of picker items of the kind; kind 0 is the emoticons, one per ITEM_ICONS frame. */
    public int count(byte kind) {
        return kind == 0 ? ResourceLoader.ITEM_ICON_COUNT : 0;
    }
}
