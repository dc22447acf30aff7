package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.StandInServer;
import unnamed.GameScreen;
import unnamed.MidletRunner;
import unnamed.SettingsStore;
import unnamed.StringTable;

/**
 * The server's command "gologin" (alert 24) signs in again; a new version offered after that
 * sign-in (alert 22) is remembered when put off, and not offered again. Another command leaves
 * the login form.
 */
public class ServerCommandTest extends AppTest {
    private static final String URL = "http://127.0.0.1/itmobile-2.0.jad";

    @Test
    public void goLoginSignsInAgainAndANewVersionIsOfferedOnce() throws Exception {
        server = StandInServer.start(0, "stubs/server/seed.txt");
        ItMobile app = AppStart.startAtForm(server);
        // Save password and sign in automatically are ticked, so gologin can sign in again without
        // the form.
        AppStart.tick(app.session.savePasswordBox);
        AppStart.tick(app.session.autoLoginBox);
        AppStart.signInToList(app, "alice@example.com", "alice123");

        // Set before gologin, so the notice comes with the second sign-in.
        server.setNewVersion(URL, "Version 2.0", false);
        assertTrue(server.sendCommand("alice@example.com", "gologin"));
        AppStart.awaitAlert(24);
        MidletRunner.press(AppStart.LEFT_SOFT);
        AppStart.awaitAlert(22);
        // Two logins: the first by hand, the second from gologin.
        assertEquals(2, logins());
        assertEquals("Version 2.0", AlertQueue.getInstance().currentAlert.getMessage());
        // Nothing is remembered while the notice is still open.
        assertFalse(SettingsStore.containsBuildUpdate(URL));
        // Later (right soft key): remembered, back to the contact list.
        MidletRunner.press(AppStart.RIGHT_SOFT);
        AppStart.awaitContactList(app);
        assertTrue(SettingsStore.containsBuildUpdate(URL));

        // The next sign-in gets the same notice: it is not shown again.
        assertTrue(server.sendCommand("alice@example.com", "gologin"));
        AppStart.awaitAlert(24);
        MidletRunner.press(AppStart.LEFT_SOFT);
        AppStart.awaitContactList(app);
        assertTrue(server.waitFor("<login", 1000));
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return server.online("alice@example.com");
            }
        }, 5000);
        // The third login, from the second gologin.
        assertEquals(3, logins());
        // Gives a late notice time to show; none may appear.
        Thread.sleep(500);
        assertFalse(AlertQueue.getInstance().alertShowing);

        // Another command leaves the filled login form: the sign-in by hand (with "sign in
        // automatically") took the place of this start's automatic one.
        assertTrue(server.sendCommand("alice@example.com", "bye"));
        AppStart.awaitAlert(24);
        MidletRunner.press(AppStart.LEFT_SOFT);
        Thread.sleep(1000);
        // Still 3: after "bye" the app does not sign in again by itself.
        assertEquals(3, logins());
        assertEquals(StringTable.get("Login"), GameScreen.instance.softMenu.rightCommand.label);
        // The login form keeps Alice's address.
        assertEquals("alice@example.com", app.session.loginFields[0].getText());
    }

    /**
     * Counts only Alice's logins; Bob or others would not match.
     */
    private int logins() {
        int n = 0;
        for (String e : server.received()) {
            if (e.startsWith("<login user='alice@example.com'")) n++;
        }
        return n;
    }
}
