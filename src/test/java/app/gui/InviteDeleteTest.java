package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.StandInServer;
import unnamed.AccountStore;
import unnamed.Conversation;
import unnamed.GameScreen;
import unnamed.MessageItem;
import unnamed.MidletRunner;

/** Bob writes to Alice; she invites Carol, then deletes the conversation. */
public class InviteDeleteTest extends AppTest {
    @Test
    public void inviteThenDeleteTheConversation() throws Exception {
        server = StandInServer.start(0, "stubs/server/seed.txt");
        final ItMobile app = AppStart.startAtForm(server);
        Peer bob = new Peer(server, "bob@example.com", "bob123");
        // Carol has to be signed in to be told that she joined.
        Peer carol = new Peer(server, "carol@example.com", "carol123");
        AppStart.signInToList(app, "alice@example.com", "alice123");

        // Bob's message opens a conversation (not shown) marked as new.
        bob.send("<message chat='c1' with='alice@example.com' text='Hi'/>");
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return app.session.conversations.size() == 1
                    && ((Conversation) app.session.conversations.elementAt(0)).unread;
            }
        }, 10000);
        final Conversation chat = (Conversation) app.session.conversations.elementAt(0);
        MessageItem message = chat.getMessages()[0];
        // The conversation does not open by itself, so it is opened here through the session.
        app.session.openConversation(app.session.listOffset);
        MidletRunner.flush();

        // Options > Invite contacts: Carol (ticked) is added to the chat; all are told.
        MidletRunner.press(AppStart.RIGHT_SOFT);
        // Two DOWNs move from the first entry of the Options menu to Invite contacts.
        MidletRunner.press(AppStart.DOWN);
        MidletRunner.press(AppStart.DOWN);
        MidletRunner.press(AppStart.FIRE);
        MidletRunner.press(AppStart.LEFT_SOFT);
        String joined = carol.await("<joined ");
        assertTrue(joined, joined.contains("chat='c1'") && joined.contains("user='carol@example.com'"));
        // Bob, already in the chat, is told as well.
        bob.await("<joined ");
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                // The client counts two, while the server lists three, including Alice.
                return chat.getParticipantCount() == 2 && GameScreen.instance.softMenu == app.session.sessionMenu;
            }
        }, 10000);
        assertEquals("[alice@example.com, bob@example.com, carol@example.com]", server.participants("c1").toString());

        // Options > Delete conversation > Yes: the tab, the stored messages and Alice's place in the chat go.
        // The menu keeps its last choice (Invite contacts); Delete is two further down.
        MidletRunner.press(AppStart.RIGHT_SOFT);
        MidletRunner.press(AppStart.DOWN);
        MidletRunner.press(AppStart.DOWN);
        MidletRunner.press(AppStart.FIRE);
        AppStart.awaitAlert(14);
        MidletRunner.press(AppStart.RIGHT_SOFT);
        AppStart.awaitContactList(app);
        assertEquals(0, app.session.conversations.size());
        // The chat page is released along with the tab.
        assertNull(chat.reference);
        // The stored messages are removed from account 0 too.
        assertNull(AccountStore.getInstance().getAccount((byte) 0).getMessage(message.getId()));
        assertTrue(server.waitFor("<leave chat='c1'", 10000));
        // Leaving removes only Alice; Bob and Carol stay in c1.
        assertEquals("[bob@example.com, carol@example.com]", server.participants("c1").toString());
        bob.close();
        carol.close();
    }
}
