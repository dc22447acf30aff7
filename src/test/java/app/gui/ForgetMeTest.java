package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.StandInServer;
import unnamed.SettingsStore;

/** Exit from the main menu, "sign out, forget me and exit" (alert 19): the saved sign-in is cleared. */
public class ForgetMeTest extends AppTest {
    @Test
    public void forgetMeClearsTheSavedCredentials() throws Exception {
        server = StandInServer.start(0, "stubs/server/seed.txt");
        ItMobile app = AppStart.startAtForm(server);
        AppStart.tick(app.session.savePasswordBox);
        AppStart.signInToList(app, "alice@example.com", "alice123");
        // The credentials are saved only because the save-password box was ticked before sign-in.
        assertEquals("alice@example.com/alice123", saved());
        // Choice 1 of alert 19 also forgets; AutoLoginTest uses choice 0, which only signs out.
        AppStart.exitFromMainMenu(1);
        assertTrue(server.waitFor("<logout", 10000));
        AppStart.awaitEnded(app);
        // The credentials are cleared after the MIDlet is told to end.
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                // Both user and password are empty once the credentials are cleared.
                return saved().equals("/");
            }
        }, 5000);
    }

    private static String saved() {
        StringBuffer user = new StringBuffer();
        StringBuffer pass = new StringBuffer();
        StringBuffer auto = new StringBuffer();
        SettingsStore.loadUserCredentials((byte) 0, user, pass, auto);
        return user + "/" + pass;
    }
}
