package app.gui;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

import stub.StandInServer;
import unnamed.ContainerForm;
import unnamed.GameScreen;
import unnamed.MidletRunner;
import unnamed.Theme;

/** Steps of the own-profile tests: the editor from the main menu, a second account, files. */
final class ProfileSteps {
    /** The editor's form: 2 name, 4 message, 6 presence list, 10 picture. */
    static final int NAME = 2, MESSAGE = 4, PRESENCE = 6, PICTURE = 10;

    private ProfileSteps() {
    }

    /** From the contact list: the main menu (right soft key), its first item, the profile editor. */
    static ContainerForm openEditor() throws Exception {
        MidletRunner.press(AppStart.RIGHT_SOFT);
        MidletRunner.press(AppStart.FIRE);
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return AppStart.menuOf(GameScreen.instance.softMenu) instanceof ProfileEditor;
            }
        }, 5000);
        return (ContainerForm) ((Theme) GameScreen.instance.screen).content;
    }

    /** A second client of the server, signed in over a raw socket. */
    static final class Other {
        private final Socket socket;
        private final BufferedReader in;

        Other(StandInServer server, String user, String password) throws Exception {
            socket = new Socket("127.0.0.1", server.port());
            socket.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            out.write("<hello version='1.0.0' header='false'/>\n<login user='" + user + "' password='" + password
                + "' service='0'/>\n");
            out.flush();
            awaitLine("<rosterEnd/>");
        }

        /** Reads the lines the server sends until one starts with prefix (10 s at most). */
        void awaitLine(String prefix) throws Exception {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith(prefix)) {
                    return;
                }
            }
            throw new AssertionError("no " + prefix);
        }

        void close() throws Exception {
            socket.close();
        }
    }

    /**
     * FIRE on the picture opens the file browser; FIRE on the first root (c/) opens it, then DOWN
     * past the up entry and index more files, FIRE chooses the file.
     */
    static void chooseFile(ContainerForm form, int index) throws Exception {
        AppStart.focus((unnamed.Widget) form.getItemAt(PICTURE));
        MidletRunner.press(AppStart.FIRE);
        final java.lang.reflect.Field paths = FileBrowser.class.getDeclaredField("itemPaths");
        paths.setAccessible(true);
        // The browser lists the roots, then the files of c/, on its own thread.
        awaitListing(paths, "c/", true);
        MidletRunner.press(AppStart.FIRE);
        awaitListing(paths, "c/", false);
        for (int i = 0; i <= index; i++) {
            MidletRunner.press(AppStart.DOWN);
        }
        MidletRunner.press(AppStart.FIRE);
    }

    // Waits until the shown browser's entries hold the path, or (present false) are shown without it
    private static void awaitListing(final java.lang.reflect.Field paths, final String path, final boolean present)
            throws Exception {
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                Object browser = AppStart.menuOf(GameScreen.instance.softMenu);
                if (!(browser instanceof FileBrowser)) {
                    return false;
                }
                try {
                    java.util.Hashtable entries = (java.util.Hashtable) paths.get(browser);
                    return entries.size() > 0 && entries.containsValue(path) == present;
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }, 5000);
        MidletRunner.flush();
    }

    /** The height of the picture in the editor's picture slot, -1 when the slot holds no picture. */
    static int pictureHeight(ContainerForm form) {
        Object item = form.getItemAt(PICTURE);
        if (!(item instanceof unnamed.PictureItem)) {
            return -1;
        }
        try {
            java.lang.reflect.Field f = unnamed.PictureItem.class.getDeclaredField("picture");
            f.setAccessible(true);
            javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image) f.get(item);
            return image == null ? -1 : image.getHeight();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A folder that MicroEmulator's JSR-75 file system (--impl org.microemu.cldc.file.FileSystem,
     * roots c/ and e/ under user.home/.microemulator/filesystem) shows as the root file:///c/.
     */
    static File fileRoot() throws Exception {
        File home = File.createTempFile("home", "");
        home.delete();
        File c = new File(home, ".microemulator/filesystem/c");
        c.mkdirs();
        System.setProperty("user.home", home.getPath());
        return c;
    }
}
