package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.StandInServer;
import unnamed.AccountStore;
import unnamed.ContainerForm;
import unnamed.GameScreen;
import unnamed.MidletRunner;

/** Another presence chosen in the profile editor changes the own presence at once and reaches a contact. */
public class ProfilePresenceTest extends AppTest {
    @Test
    public void anotherPresenceReachesTheServerAndAContact() throws Exception {
        server = StandInServer.start(0, "stubs/server/seed.txt");
        // Bob signs in first, so Alice's presence change reaches him.
        Peer bob = new Peer(server, "bob@example.com", "bob123");
        final ItMobile app = AppStart.startAtForm(server);
        AppStart.signInToList(app, "alice@example.com", "alice123");

        ContainerForm form = ProfileSteps.openEditor();
        // The presence list: FIRE opens it, DOWN moves from Online to Busy, FIRE takes it.
        AppStart.focus((unnamed.Widget) form.getItemAt(ProfileSteps.PRESENCE));
        MidletRunner.press(AppStart.FIRE);
        MidletRunner.press(AppStart.DOWN);
        MidletRunner.press(AppStart.FIRE);
        // The list closes with a short animation; the soft keys work again after it.
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                // A null currentScreen means the list has closed; before that the soft key would
                // not reach the editor.
                return GameScreen.instance.currentScreen == null;
            }
        }, 5000);
        MidletRunner.press(AppStart.LEFT_SOFT);

        // State 1 is Busy, one DOWN below Online, and it is set as soon as Ok is pressed, before
        // any answer comes back.
        assertEquals(1, AccountStore.getInstance().getState());
        assertTrue(server.waitFor("<status status='1'/>", 10000));
        bob.await("<presence id='alice@example.com' status='1'/>");
        // Index 2 of the server's profile is the presence.
        assertEquals("1", server.profile("alice@example.com")[2]);
        bob.close();
    }
}
