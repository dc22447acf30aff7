package app.gui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.StandInServer;
import unnamed.MidletRunner;

/**
 * Another account asks to add the user (alert 1): No declines it, Yes accepts and it joins the list.
 * The server's offers (alerts 12 and 3) and suggested contacts (alert 15) are answered too.
 */
public class ContactRequestTest extends AppTest {
    @Test
    public void requestsOffersAndSuggestionsAreAnswered() throws Exception {
        server = StandInServer.start(0, "stubs/server/seed.txt");
        final ItMobile app = AppStart.startAtForm(server);
        AppStart.signInToList(app, "alice@example.com", "alice123");
        // Dave is a second account on the same server, and what he sends reaches Alice's app as an
        // incoming request.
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
        // Accepting also reaches Dave: the server sends him contactAdded with Alice's name and
        // status.
        dave.await("<contactAdded id='alice@example.com' name='Alice' status='0'");
        dave.close();
        AppStart.awaitContactList(app);

        // An offer of kind "both" brings alert 12 with a Reject menu entry, while "accept" below
        // brings alert 3 with an Accept soft key.
        assertTrue(server.offer("alice@example.com", "grp1", "inv1", "Join the group Hikers", "both"));
        AppStart.awaitAlert(12);
        AppStart.chooseMenu("Reject");
        assertTrue(server.waitFor("<rejectItem parent='grp1' id='inv1'/>", 5000));
        AppStart.awaitContactList(app);

        assertTrue(server.offer("alice@example.com", "grp2", "inv2", "Join the group Cyclists", "accept"));
        AppStart.awaitAlert(3);
        MidletRunner.press(AppStart.RIGHT_SOFT); // Accept
        assertTrue(server.waitFor("<acceptItem parent='grp2' id='inv2'/>", 5000));
        AppStart.awaitContactList(app);

        // Two comma-separated addresses raise one alert, and its Yes sends a separate addContact
        // for each.
        assertTrue(server.suggest("alice@example.com", "erin@example.com,zoe@example.com"));
        AppStart.awaitAlert(15);
        MidletRunner.press(AppStart.RIGHT_SOFT); // Yes
        assertTrue(server.waitFor("<addContact id='erin@example.com' service='0'/>", 5000));
        assertTrue(server.waitFor("<addContact id='zoe@example.com' service='0'/>", 5000));
    }
}
