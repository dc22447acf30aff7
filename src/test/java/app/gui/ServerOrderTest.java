package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.StandInServer;
import unnamed.GameScreen;
import unnamed.HeaderPanel;
import unnamed.MidletRunner;
import unnamed.StringTable;

/**
 * The Servers list: a server that does not answer is passed over; none answering is an error,
 * after which the user can connect again.
 */
public class ServerOrderTest extends AppTest {
    @Test
    public void deadServersArePassedOverThenNoneAnsweringShowsTheError() throws Exception {
        server = StandInServer.start(0, "stubs/server/seed.txt");
        // A port with nothing listening, given twice so that two failures in a row are passed
        // over.
        int dead = AppStart.deadPort();
        // The entries are separated by ";"; the space before the third entry must not stop it from
        // connecting.
        final ItMobile app = AppStart.start("127.0.0.1:" + dead + ";127.0.0.1:" + dead + "; 127.0.0.1:" + server.port());
        assertTrue(server.waitFor("<hello", 15000));
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return app.session != null && app.session.loginFields != null;
            }
        }, 10000);
        // Exactly one connection reached the live server.
        assertEquals(1, server.connections());

        // The port is kept so the server can come back at the address the app's list names.
        int port = server.port();
        server.stop();
        server = null;
        // With no server left, the attempts end in the connection error.
        app.setServer();
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return GameScreen.instance.screen instanceof HeaderPanel
                    && GameScreen.instance.softMenu != null
                    && GameScreen.instance.softMenu.leftCommand != null
                    && StringTable.get("Ok").equals(GameScreen.instance.softMenu.leftCommand.label);
            }
        }, 15000);

        // Its Ok asks whether to connect again (23); Yes, with a server back, leads to the login form.
        MidletRunner.press(AppStart.LEFT_SOFT);
        AppStart.awaitAlert(23);
        // Restarted before Yes, so the new attempt finds it.
        server = StandInServer.start(port, "stubs/server/seed.txt");
        MidletRunner.press(AppStart.RIGHT_SOFT);
        assertTrue(server.waitFor("<hello", 15000));
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return !AlertQueue.getInstance().alertShowing && GameScreen.instance.softMenu != null
                    && GameScreen.instance.softMenu.rightCommand != null
                    && StringTable.get("Login").equals(GameScreen.instance.softMenu.rightCommand.label);
            }
        }, 15000);
    }
}
