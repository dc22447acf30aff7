package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.StandInServer;
import unnamed.ContainerForm;
import unnamed.MidletRunner;

/** The own display name and personal message: edited in the profile editor, they reach the server and a contact. */
public class ProfileTest extends AppTest {
    @Test
    public void newNameAndMessageReachTheServerAndAContact() throws Exception {
        server = StandInServer.start(0, "stubs/server/seed.txt");
        Peer bob = new Peer(server, "bob@example.com", "bob123");
        final ItMobile app = AppStart.startAtForm(server);
        AppStart.signInToList(app, "alice@example.com", "alice123");

        ContainerForm form = ProfileSteps.openEditor();
        AppStart.type(app, (unnamed.CaptionField) form.getItemAt(ProfileSteps.NAME), "Alice Cooper");
        AppStart.type(app, (unnamed.CaptionField) form.getItemAt(ProfileSteps.MESSAGE), "At lunch");
        // Typed in place, a symbol (Symbols, Insert) goes into the message, which the editor's Ok then saves.
        app.session.setNativeInput(false);
        MidletRunner.press(AppStart.FIRE);
        MidletRunner.press(AppStart.RIGHT_SOFT);
        MidletRunner.press(AppStart.LEFT_SOFT);
        // The left soft key must now be command 55 before the edit menu's Ok is pressed.
        assertEquals(55, unnamed.GameScreen.instance.softMenu.leftCommand.commandId);
        MidletRunner.press(AppStart.LEFT_SOFT); // the edit menu's Ok
        String message = ((unnamed.CaptionField) form.getItemAt(ProfileSteps.MESSAGE)).getText();
        // 9 is the 8 characters of "At lunch" plus the one symbol inserted.
        assertEquals(9, message.length());
        MidletRunner.press(AppStart.LEFT_SOFT);

        // The expected text comes from the field, so the test does not depend on which symbol was
        // inserted.
        assertTrue(server.waitFor("<setProfile name='Alice Cooper' message='" + message + "'/>", 10000));
        bob.await("<profileChanged id='alice@example.com' name='Alice Cooper' message='" + message + "'/>");
        assertEquals("Alice Cooper", server.profile("alice@example.com")[0]);
        // The contact list's own entry, in its header, shows the answer of the server.
        final String title = "Alice Cooper (Online) - " + message;
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return title.equals(AppStart.field(app.session.contactList, "title"));
            }
        }, 10000);
        bob.close();
    }
}
