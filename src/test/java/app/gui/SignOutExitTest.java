package app.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.StandInServer;

/** Exit from the main menu, "sign out and exit" (alert 19): the server sees the logout, the MIDlet ends. */
public class SignOutExitTest extends AppTest {
    @Test
    public void signOutAndExit() throws Exception {
        server = StandInServer.start(0, "stubs/server/seed.txt");
        ItMobile app = AppStart.startAtForm(server);
        AppStart.signInToList(app, "alice@example.com", "alice123");
        assertTrue(server.online("alice@example.com"));
        AppStart.exitFromMainMenu(0);
        assertTrue(server.waitFor("<logout", 10000));
        AppStart.awaitEnded(app);
        Thread.sleep(200);
        assertFalse(server.online("alice@example.com"));
    }
}
