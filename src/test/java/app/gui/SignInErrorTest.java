/*
 * Signs in with a wrong password. The server's message must appear in an alert, and the raw key -6
 * must bring the login form's own soft menu back. No contacts page may be created.
 */
package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.StandInServer;

import unnamed.GameScreen;
import unnamed.MidletRunner;

/** A wrong password: the server's error as an alert, then the login form again. */
public class SignInErrorTest extends AppTest {
    @Test
    public void wrongPasswordShowsTheErrorThenTheForm() throws Exception {
        server = StandInServer.start(0, "stubs/server/seed.txt");
        final ItMobile app = AppStart.startAtForm(server);
        // Kept before signing in, so the alert is recognised by a different soft menu and the
        // return by identity with this one.
        final Object formMenu = GameScreen.instance.softMenu;
        AppStart.signIn(app, "alice@example.com", "nope");
        assertTrue(server.waitFor("<login", 10000));
        // The error alert: a single OK on the left.
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return AlertQueue.getInstance().alertShowing && GameScreen.instance.softMenu != formMenu
                    && GameScreen.instance.softMenu.leftCommand != null;
            }
        }, 10000);
        assertEquals("Wrong password", AlertQueue.getInstance().currentAlert.getMessage());
        MidletRunner.press(-6);
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return GameScreen.instance.softMenu == formMenu && !AlertQueue.getInstance().alertShowing;
            }
        }, 5000);
        // Null shows the failed sign-in never built a contact list.
        assertTrue(app.session.contactsPage == null);
    }
}
