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
