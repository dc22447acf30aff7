package app.gui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.StandInServer;
import unnamed.MidletRunner;

/** Another account asks to add the user (alert 1): No declines it, Yes accepts and it joins the list. */
public class ContactRequestTest extends AppTest {
    @Test
    public void aRequestIsDeclinedThenAccepted() throws Exception {
        server = StandInServer.start(0, "stubs/server/seed.txt");
        final ItMobile app = AppStart.startAtForm(server);
        AppStart.signInToList(app, "alice@example.com", "alice123");
        Peer dave = new Peer(server, "dave@example.com", "dave123");

        dave.send("<addContact id='alice@example.com' service='0'/>");
        AppStart.awaitAlert(1);
        MidletRunner.press(AppStart.LEFT_SOFT); // No
        assertTrue(server.waitFor("<decline id='dave@example.com'/>", 5000));
        AppStart.awaitContactList(app);

        dave.send("<addContact id='alice@example.com' service='0'/>");
        AppStart.awaitAlert(1);
        MidletRunner.press(AppStart.RIGHT_SOFT); // Yes
        assertTrue(server.waitFor("<accept id='dave@example.com'/>", 5000));
        Contacts.awaitRow(app, "Dave");
        dave.await("<contactAdded id='alice@example.com' name='Alice' status='0'");
        dave.close();
    }
}
