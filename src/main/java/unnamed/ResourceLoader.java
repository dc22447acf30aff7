package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Loads the jar's images and sprite sheets. The sheet ids (from SpriteRegistry.addSprite) are the
 * first argument of new ActionCommand; several names share one sheet of 16x16 frames.
 */
public final class ResourceLoader {
    /** Frames in the emoticon sheet (ITEM_ICONS): 8 columns by 3 rows. */
    static final int ITEM_ICON_COUNT = 24;

    /** The main icon sheet (/icons.png, 8 x 4 frames, indices 0..31; 2 = back, 12 = save). */
    public static byte iconSheet;
    public static byte commandIcons;
    public static byte ACTION_ICONS;
    public static byte bundle;
    public static byte iconSetMain;
    public static byte iconSetAlt;
    public static byte menuIcons;
    public static byte spacesIcons;
    public static byte contentIcons;
    /** Tab icons (/tabIcons.png, 8 x 1 frames). */
    public static byte tabIconSheet;
    /** File list icons (/listIcons.png, 4 x 1 frames: 0 up, 1, 2 folder, 3 file). */
    public static byte LIST_ICONS;
    /** Emoticons (/emoticonIcons.png, 8 x 3 frames). */
    public static byte ITEM_ICONS;
    /** Key shortcut marks (/shortcuts.png, 12 x 1 frames). */
    public static byte shortcutIcons;
    /** Presence states (/statusIcons.png, 7 x 1 frames, one per state code 0..6). */
    private static byte statusIcons;

    /**
     * This class only has static members.
     */
    private ResourceLoader() {
    }

    /** Loads the sprite sheets and sets the sheet ids. */
    public static void init() {
        iconSheet = addSheet("/icons.png", 8, 4);
        // All these names refer to the one /icons.png sheet. Only the frame index tells their
        // icons apart.
        commandIcons = iconSheet;
        ACTION_ICONS = iconSheet;
        bundle = iconSheet;
        iconSetMain = iconSheet;
        iconSetAlt = iconSheet;
        menuIcons = iconSheet;
        spacesIcons = iconSheet;
        contentIcons = iconSheet;
        tabIconSheet = addSheet("/tabIcons.png", 8, 1);
        LIST_ICONS = addSheet("/listIcons.png", 4, 1);
        // 24 / 8 gives 3 rows.
        ITEM_ICONS = addSheet("/emoticonIcons.png", 8, ITEM_ICON_COUNT / 8);
        shortcutIcons = addSheet("/shortcuts.png", 12, 1);
        statusIcons = addSheet("/statusIcons.png", 7, 1);
    }

    private static byte addSheet(String path, int columns, int rows) {
        Image img = loadImage(path);
        if (img == null) {
            // a blank sheet keeps the frame sizes when the file is missing
            img = Image.createImage(16 * columns, 16 * rows);
        }
        return SpriteRegistry.addSprite(img, columns, rows);
    }

    /** The image at the jar path, or null when it cannot be loaded. */
    public static Image loadImage(String path) {
        try {
            // Any failure to load, such as a missing file, gives null.
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** The font of the splash screen's progress caption. */
    public static Integer getLoadingFont() {
        return FontCatalog.defaultFont;
    }

    /** The font of the closing screen's progress caption. */
    public static Integer getClosingFont() {
        return FontCatalog.defaultFont;
    }

    /** The tab icon of the given frame. */
    public static ActionCommand loadIcon(byte index) {
        // The index is a frame of the 8-frame tab sheet, so 0..7.
        return new ActionCommand(tabIconSheet, index);
    }

    /** The icon of chat service 0..3 (Messenger, Yahoo, AOL, GTalk). */
    public static Image serviceIcon(byte service) {
        // For example, service 2 loads "/service2.png". A missing file returns null, so callers
        // must allow for no icon.
        return loadImage("/service" + service + ".png");
    }

    /** The icon of the presence state code 0..6. */
    public static ActionCommand statusIcon(byte state) {
        return new ActionCommand(statusIcons, state);
    }

    /**
     * The contact's presence frame, shown in front of its name in contact rows and as the Send
     * command icon of its profile screen.
     */
    public static ActionCommand contactIcon(Contact contact) {
        // The presence code is used directly as the frame, so it must be 0..6.
        return statusIcon(contact.getStatus());
    }
}
