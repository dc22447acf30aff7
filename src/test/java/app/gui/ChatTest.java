package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.StandInServer;
import unnamed.Conversation;
import unnamed.GameScreen;
import unnamed.MidletRunner;

/** Alice opens Bob's conversation, inserts an emoticon, sends; Bob's answer appears. */
public class ChatTest extends AppTest {
    @Test
    public void sendAndReceiveBetweenTwoAccounts() throws Exception {
        server = StandInServer.start(0, "stubs/server/seed.txt");
        final ItMobile app = AppStart.startAtForm(server);
        Peer bob = new Peer(server, "bob@example.com", "bob123");
        AppStart.signInToList(app, "alice@example.com", "alice123");

        // FIRE on Bob's row (the first) opens the conversation with its input.
        AppStart.focus((unnamed.Widget) app.session.contactsPage.getItemAt(0));
        MidletRunner.press(AppStart.FIRE);
        // Opening adds exactly one conversation, and the session menu takes the soft keys.
        assertEquals(1, app.session.conversations.size());
        final Conversation chat = (Conversation) app.session.conversations.elementAt(0);
        assertTrue(GameScreen.instance.softMenu == app.session.sessionMenu);
        final ChatPage page = (ChatPage) chat.reference;
        AppStart.type(app, page.input, "Hello Bob ");

        // Options > Emoticons; RIGHT to the second one (":D"); Insert (left soft key).
        MidletRunner.press(AppStart.RIGHT_SOFT);
        // One DOWN assumes Emoticons is the second entry of the Options menu.
        MidletRunner.press(AppStart.DOWN);
        MidletRunner.press(AppStart.FIRE);
        // Key presses reach the emoticons only once the overlay shows.
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return app.session.hasOverlay();
            }
        }, 5000);
        MidletRunner.press(-4); // RIGHT
        MidletRunner.press(AppStart.LEFT_SOFT);
        // ':D' goes right after the typed trailing space.
        assertEquals("Hello Bob :D", page.input.getText());

        // Send (left soft key): Bob gets it; the input is emptied.
        MidletRunner.press(AppStart.LEFT_SOFT);
        String line = bob.await("<message ");
        assertTrue(line, line.contains("from='alice@example.com'") && line.contains("text='Hello Bob :D'"));
        assertEquals("", page.input.getText());

        // Bob answers in the same chat: it shows in Alice's conversation.
        String id = chat.getId();
        bob.send("<message chat='" + id + "' with='alice@example.com' text='Hi Alice'/>");
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                // Two messages: Alice's line and Bob's reply.
                return chat.getMessages().length == 2;
            }
        }, 10000);
        assertEquals(3, page.page.getItemCount());

        // Typed in place, a symbol from '*' (Insert) goes back to the field still edited, with the edit menu's keys.
        app.session.setNativeInput(false);
        AppStart.focus(page.input);
        MidletRunner.press(AppStart.FIRE);
        MidletRunner.press('*');
        MidletRunner.press(AppStart.LEFT_SOFT);
        assertTrue(page.input.isEditing() && page.input.getText().length() == 1);
        assertEquals(55, GameScreen.instance.softMenu.leftCommand.commandId);
        // Ends Bob's separate connection to the server.
        bob.close();
    }
}
