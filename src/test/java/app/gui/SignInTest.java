/*
 * Signs alice in through the login form and waits until the contacts page holds two rows and the
 * contact menu is the active soft menu. It joins each row's last entry to check that Bob and Carol
 * are both listed, in either order. A Peer then signs Bob in over a second connection. The test
 * waits for the first row's icon index to go from 6 to 0.
 */
package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.StandInServer;
import unnamed.ContactItem;
import unnamed.GameScreen;

/** Sign in through the login form: the seeded contacts, or the server's error and the form again. */
public class SignInTest extends AppTest {
    @Test
    public void signInShowsTheSeededContacts() throws Exception {
        server = StandInServer.start(0, "stubs/server/seed.txt");
        final ItMobile app = AppStart.startAtForm(server);
        AppStart.signIn(app, "alice@example.com", "alice123");
        assertTrue(server.waitFor("<login user='alice@example.com' password='alice123'", 10000));
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                // The soft menu check requires the contact list to be the active screen, not only
                // filled.
                return app.session.contactsPage != null && app.session.contactsPage.getItemCount() == 2
                    && GameScreen.instance.softMenu == app.session.contactMenu;
            }
        }, 10000);
        // Each name is followed by ';', so "Bob;" cannot match a longer name that only starts with
        // Bob.
        String names = "";
        for (int i = 0; i < 2; i++) {
            names += ((ContactItem) app.session.contactsPage.getItemAt(i)).entries.lastElement() + ";";
        }
        assertTrue(names, names.indexOf("Bob;") >= 0 && names.indexOf("Carol;") >= 0);

        // Bob signs in from another client: his row shows him online.
        final ContactItem bob = (ContactItem) app.session.contactsPage.getItemAt(0);
        assertEquals(6, bob.icon.index);
        Peer other = new Peer(server, "bob@example.com", "bob123");
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return ((ContactItem) app.session.contactsPage.getItemAt(0)).icon.index == 0;
            }
        }, 10000);
        other.close();
    }
}
