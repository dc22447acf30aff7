package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.StandInServer;
import unnamed.CaptionField;
import unnamed.MidletRunner;

/** Adding a contact: the request reaches the other account, which accepts; the contact joins the list. */
public class AddContactTest extends AppTest {
    @Test
    public void anAcceptedAddJoinsTheList() throws Exception {
        server = StandInServer.start(0, "stubs/server/seed.txt");
        final ItMobile app = AppStart.startAtForm(server);
        AppStart.signInToList(app, "alice@example.com", "alice123");
        Contacts.choose(app, -1, 2);
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return Contacts.screen() instanceof AddContactScreen;
            }
        }, 10000);
        CaptionField username = (CaptionField) AppStart.field(Contacts.screen(), "usernameField");
        // Without an '@' the chosen domain (hotmail.com) completes the address
        AppStart.type(app, username, "dave", "dave@hotmail.com");
        // A typed domain that only begins with a listed one selects Other
        AppStart.type(app, username, "dave@live.com.mx");
        // Other is the entry whose text is empty.
        assertEquals("", ((unnamed.DropDownList) AppStart.field(Contacts.screen(), "domainList")).getSelectedItem());
        AppStart.type(app, username, "dave@example.com");
        MidletRunner.press(AppStart.RIGHT_SOFT); // Add
        // A typed domain is sent as typed, with service 0.
        assertTrue(server.waitFor("<addContact id='dave@example.com' service='0'/>", 5000));
        // After the add, the app returns to the contact list.
        AppStart.awaitContactList(app);

        // Dave signs in: the request waits for him; he accepts
        Peer dave = new Peer(server, "dave@example.com", "dave123");
        // The request waited on the server until Dave signed in, and carries Alice's name.
        dave.await("<request id='alice@example.com' name='Alice'/>");
        dave.send("<accept id='alice@example.com'/>");
        dave.await("<contactAdded id='alice@example.com' name='Alice' status='0'");
        // Alice's list shows Dave only after the server reports the contact added.
        Contacts.awaitRow(app, "Dave");
        dave.close();
    }
}
