package unnamed;

/**
 * Sizes of the pickers: how many items each kind offers.
 */
public final class Settings {
    private static Settings instance;

    private Settings() {
    }

    /**
     * Synchronized so that two threads asking at the same time still share the one instance
     * created here.
     */
    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    /** The number of picker items of the kind; kind 0 is the emoticons, one per ITEM_ICONS frame. */
    public int count(byte kind) {
        // Every kind other than 0 offers no items.
        return kind == 0 ? ResourceLoader.ITEM_ICON_COUNT : 0;
    }
}
