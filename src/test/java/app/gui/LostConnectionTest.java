package app.gui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.StandInServer;
import unnamed.MidletRunner;
import unnamed.SettingsStore;

/** A connection lost while signed in asks whether to reconnect (alert 23); Yes resumes the session. */
public class LostConnectionTest extends AppTest {
    @Test
    public void yesResumesTheSavedSession() throws Exception {
        server = StandInServer.start(0, "stubs/server/seed.txt");
        ItMobile app = AppStart.startAtForm(server);
        AppStart.signInToList(app, "alice@example.com", "alice123");
        String session = SettingsStore.getSession();
        assertTrue(session, session != null && session.length() > 0);

        assertTrue(server.drop("alice@example.com"));
        AppStart.awaitAlert(23);
        // Yes is the right soft key.
        MidletRunner.press(AppStart.RIGHT_SOFT);
        assertTrue(server.waitFor("<resume session='" + session + "'/>", 10000));
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return server.online("alice@example.com");
            }
        }, 10000);
        AppStart.awaitContactList(app);
        assertTrue(app.session.contactsPage.getItemCount() == 2);
        // Two connections are counted: the first sign-in and the one opened for the resume.
        assertTrue(server.connections() == 2);
    }
}
