package app.gui;

import unnamed.ContainerForm;
import unnamed.GameScreen;
import unnamed.MidletRunner;
import unnamed.Theme;

/** Steps of the own-profile tests: the editor from the main menu, files. */
final class ProfileSteps {
    /** The editor's form: 2 name, 4 message, 6 presence list, 10 picture. */
    static final int NAME = 2, MESSAGE = 4, PRESENCE = 6, PICTURE = 10;

    private ProfileSteps() {
    }

    /** From the contact list: the main menu (right soft key), its first item, the profile editor. */
    static ContainerForm openEditor() throws Exception {
        MidletRunner.press(AppStart.RIGHT_SOFT);
        // FIRE takes the first item, the profile editor.
        MidletRunner.press(AppStart.FIRE);
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return AppStart.menuOf(GameScreen.instance.softMenu) instanceof ProfileEditor;
            }
        }, 5000);
        // The editor's form is the content of the Theme screen.
        return (ContainerForm) ((Theme) GameScreen.instance.screen).content;
    }

    /**
     * FIRE on the picture opens the file browser; FIRE on the first root (c/) opens it, then DOWN
     * past the up entry and index more files, FIRE chooses the file.
     */
    static void chooseFile(ContainerForm form, int index) throws Exception {
        AppStart.focus((unnamed.Widget) form.getItemAt(PICTURE));
        MidletRunner.press(AppStart.FIRE);
        // The browser lists the roots, then the files of c/, on its own thread.
        awaitListing("c/", true);
        // FIRE opens c/; the files of c/ are listed on the browser's thread.
        MidletRunner.press(AppStart.FIRE);
        // Waiting for the listing without c/ makes sure the files of c/ are shown, not the roots.
        awaitListing("c/", false);
        // index + 1 presses: the first passes the up entry, so index 0 takes one press.
        for (int i = 0; i <= index; i++) {
            MidletRunner.press(AppStart.DOWN);
        }
        MidletRunner.press(AppStart.FIRE);
    }

    // Waits until the shown browser's entries hold the path, or (present false) are shown without it
    static void awaitListing(final String path, final boolean present) throws Exception {
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                Object browser = AppStart.menuOf(GameScreen.instance.softMenu);
                if (!(browser instanceof FileBrowser)) {
                    return false;
                }
                // Read by reflection. An empty table does not count, so a listing still loading
                // never satisfies the wait.
                java.util.Hashtable entries = (java.util.Hashtable) AppStart.field(browser, "itemPaths");
                return entries.size() > 0 && entries.containsValue(path) == present;
            }
        }, 5000);
        // Events queued while the listing filled in are handled before the next key press.
        MidletRunner.flush();
    }

    /** The height of the picture in the editor's picture slot, -1 when the slot holds no picture. */
    static int pictureHeight(ContainerForm form) {
        Object item = form.getItemAt(PICTURE);
        if (!(item instanceof unnamed.PictureItem)) {
            return -1;
        }
        javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image) AppStart.field(item, "picture");
        return image == null ? -1 : image.getHeight();
    }
}
