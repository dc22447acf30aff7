package app.gui;

import java.util.Vector;

import stub.StandInServer;
import unnamed.ContainerForm;
import unnamed.GameScreen;
import unnamed.ListItem;
import unnamed.MenuList;
import unnamed.MidletRunner;
import unnamed.SectionedList;
import unnamed.Theme;

/**
 * Starts ItMobile with MicroEmulator's file system (JSR-75) and opens the picture-upload screen;
 * the phone's files are in AppStart.phoneFolder().
 */
final class Uploads {
    private Uploads() {
    }

    /** Starts the stand-in server and the app with the file system, signs in and opens the upload screen. */
    static ItMobile startAtUploads(StandInServer server, String user, String password) throws Exception {
        // Adds MicroEmulator's JSR-75 file system, without which the file browser has no files to
        // list.
        ItMobile app = AppStart.startAtForm(server, "--impl", "org.microemu.cldc.file.FileSystem");
        AppStart.signInToList(app, user, password);
        AppStart.chooseMenu(unnamed.StringTable.get("Spaces_UploadPictureTitle"));
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return AppStart.menuOf(GameScreen.instance.softMenu) == SpacesUploadScreen.instance;
            }
        }, 5000);
        // The upload screen is fully processed and painted before a test reads it.
        MidletRunner.flush();
        return app;
    }

    /** True while the menu item is hidden. */
    static boolean hidden(MenuList menu, int item) {
        // Reads the menu's private array by reflection; the item must be an index within it.
        return ((boolean[]) AppStart.field(menu, "hidden"))[item];
    }

    /** Chooses the File box (FIRE) and walks the file browser down the names (folders, then the file). */
    static void pickFile(String... names) throws Exception {
        AppStart.focus((unnamed.Widget) AppStart.field(SpacesUploadScreen.instance, "fileBox"));
        MidletRunner.press(AppStart.FIRE);
        for (final String name : names) {
            // The browser lists each folder on its own thread, so every name is awaited before it
            // is selected.
            AppStart.await(new AppStart.Check() {
                public boolean holds() {
                    return find(name) != null;
                }
            }, 5000);
            SectionedList list = fileList();
            // At most 20 DOWN presses: a name with more than 20 entries above it is never reached.
            for (int i = 0; i < 20 && list.getSelectedItem() != find(name); i++) {
                MidletRunner.press(AppStart.DOWN);
            }
            // Fails here rather than opening whatever entry is selected.
            if (list.getSelectedItem() != find(name)) {
                throw new AssertionError("cannot select " + name);
            }
            // The browser's thread lists the folder and then waits for a choice: a choice made
            // before it waits is lost (a phone user is never that fast), so FIRE is pressed
            // again while the entry is still listed.
            for (int i = 0; i < 5 && find(name) != null; i++) {
                // Up to 5 presses, each followed by up to 20 x 50 ms = 1 s for the entry to leave
                // the list.
                MidletRunner.press(AppStart.FIRE);
                for (int j = 0; j < 20 && find(name) != null; j++) {
                    Thread.sleep(50);
                }
            }
        }
    }

    /** Waits until the upload screen is back with a picture to upload. */
    static void awaitPicture() throws InterruptedException {
        // All three must hold: a pending file, the upload screen's menu, and its header as the
        // screen.
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return AppStart.field(SpacesUploadScreen.instance, "pendingFile") != null
                    && AppStart.menuOf(GameScreen.instance.softMenu) == SpacesUploadScreen.instance
                    && GameScreen.instance.screen == AppStart.field(SpacesUploadScreen.instance, "header");
            }
        }, 5000);
        MidletRunner.flush();
    }

    /**
     * Null unless the screen is a Theme around a ContainerForm whose first item is a
     * SectionedList; callers read null as "not listed".
     */
    private static SectionedList fileList() {
        Object screen = GameScreen.instance.screen;
        if (!(screen instanceof Theme) || !(((Theme) screen).content instanceof ContainerForm)) {
            return null;
        }
        ContainerForm form = (ContainerForm) ((Theme) screen).content;
        return form.getItemCount() > 0 && form.getItemAt(0) instanceof SectionedList ? (SectionedList) form.getItemAt(0) : null;
    }

    /**
     * Matches a row's first entry exactly, so folder names are given as listed, e.g. "c/".
     */
    private static ListItem find(String name) {
        SectionedList list = fileList();
        if (list == null) {
            return null;
        }
        Vector items = list.getAllItems();
        for (int i = 0; i < items.size(); i++) {
            ListItem item = (ListItem) items.elementAt(i);
            if (item.entries != null && item.entries.size() > 0 && name.equals(item.entries.elementAt(0))) {
                return item;
            }
        }
        return null;
    }
}
