package app.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import stub.StandInServer;
import unnamed.MidletRunner;
import unnamed.SettingsStore;

/**
 * Network accounts from the main menu: a changed account reaches the server on OK (only the
 * changed ones) and fills the form when it is opened again; the sign-in's saved login stays.
 */
public class NetworkSetupTest extends AppTest {
    @Test
    public void aChangedAccountReachesTheServer() throws Exception {
        server = StandInServer.start(0, "stubs/server/seed.txt");
        final ItMobile app = AppStart.startAtForm(server);
        AppStart.signInToList(app, "alice@example.com", "alice123");

        // Each network takes three items: network n has Enable at 3n, user name at 3n+1 and
        // password at 3n+2, so network 1 is at 3, 4 and 5.
        Form form = openForm();
        // Per network: Enable, user name, password; network 0 is MSN, apart from the sign-in's login.
        assertEquals("", ((TextField) form.get(1)).getString());
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
        ((TextField) form.get(1)).setString("alice@msn.com");
        ((ChoiceGroup) form.get(3)).setSelectedIndex(0, true);
        ((TextField) form.get(4)).setString("alice@yahoo.com");
        ((TextField) form.get(5)).setString("y123ñ");
        AppStart.command(form, Command.OK);
        AppStart.awaitContactList(app);
        // The password holds ñ and must reach the server unchanged.
        assertTrue(server.waitFor("<network id='1'", 5000));
        assertArrayEquals(new String[] {"alice@yahoo.com", "y123ñ", "true"}, server.network("alice@example.com", 1));
        // Both changed networks were sent, and nothing was sent for the networks left alone, so
        // the count is exactly 2.
        int sent = 0;
        for (String e : server.received()) {
            if (e.startsWith("<network")) sent++;
        }
        assertEquals(2, sent);
        StringBuffer user = new StringBuffer(), pass = new StringBuffer(), auto = new StringBuffer();
        // The saved login is still the sign-in's address, not the MSN one typed for network 0.
        SettingsStore.loadUserCredentials((byte) 0, user, pass, auto);
        assertEquals("alice@example.com f", user + " " + auto);

        // Reopened, the form reads back what was saved.
        form = openForm();
        assertEquals("alice@yahoo.com", ((TextField) form.get(4)).getString());
        assertEquals("y123ñ", ((TextField) form.get(5)).getString());
        assertTrue(((ChoiceGroup) form.get(3)).isSelected(0));
        // Back leaves the form without sending anything.
        AppStart.command(form, Command.BACK);
        AppStart.awaitContactList(app);
    }

    /** Main menu, Network setup: the network accounts form. */
    private static Form openForm() throws Exception {
        SettingsTest.openMainMenuEntry("NetowkrSetup");
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return MidletRunner.display().getCurrent() instanceof Form;
            }
        }, 5000);
        return (Form) MidletRunner.display().getCurrent();
    }
}
