/*
 * Builds a ServerConnection and calls login and dispatch directly, feeding it the server's sign-in
 * elements as strings, then checks what the AccountStore singleton holds. It covers a login with
 * roster and presence, logout through stopSession, a login error, and answers that arrive after
 * cancelPending. Because the store is shared, the test registers its own object and puts the
 * earlier one back in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

/** ServerConnection's dispatch of the sign-in elements and the AccountStore state they leave. */
public class SignInModelTest {
    /**
     * Collects one "id=status" string per contact update, in the order the updates arrive.
     */
    static final class Recorder implements RosterListener {
        final Vector events = new Vector();

        public void onContactUpdated(Contact contact, String userName, boolean removed, int status,
                int capabilities, int rooms, int loginTime, byte group, boolean owner, boolean mentioned) {
            events.addElement(contact.getId() + "=" + status);
        }
    }

    @Test
    public void loginContactsPresenceAndLogout() {
        ServerConnection c = new ServerConnection(UploadService.getInstance(), "127.0.0.1", 1, false);
        AccountStore store = AccountStore.getInstance();
        Recorder r = new Recorder();
        // The registered object is saved so the finally block can restore it.
        Object main = store.getRegistered();
        store.register(new Object()); // no screen is told
        store.getContactList((byte)0).addListener(r);
        try {
            c.login("alice@example.com", "alice123", (byte)0);
            c.dispatch("<loginOk user='alice@example.com' name='Alice' status='0'/>");
            // The &amp; and &apos; entities must come out decoded in the display name and personal
            // status.
            c.dispatch("<contact id='bob@example.com' name='Bob &amp; Co' status='0' message='hi &apos;x&apos;'/>");
            c.dispatch("<contact id='carol@example.com' name='Carol' status='6' message=''/>");
            c.dispatch("<rosterEnd/>");
            Account a = store.getAccount((byte)0);
            assertNotNull(a);
            assertEquals("alice@example.com", a.getUserName());
            assertEquals(2, a.getContacts().size());
            Contact bob = store.getContactList((byte)0).getContact("bob@example.com");
            assertEquals("Bob & Co", bob.getDisplayName());
            assertEquals("bob@example.com", bob.getUserName());
            assertEquals("hi 'x'", bob.personalStatus);
            assertEquals(0, bob.getStatus());
            assertEquals(6, store.getContactList((byte)0).getContact("carol@example.com").getStatus());
            // After rosterEnd, both contacts are listed and the store state is 0.
            assertEquals(0, store.getState());

            c.dispatch("<presence id='bob@example.com' status='6'/>");
            assertEquals(6, bob.getStatus());
            // The first two events come from the roster and the third from the presence change,
            // which is three updates in all.
            assertEquals("[bob@example.com=0, carol@example.com=6, bob@example.com=6]", r.events.toString());

            // Logging out removes both the account and its contacts from list 0.
            c.stopSession();
            assertNull(store.getAccount((byte)0));
            assertNull(store.getContactList((byte)0).getContact("bob@example.com"));

            c.login("alice@example.com", "bad", (byte)0);
            c.dispatch("<loginError code='401' description='Wrong password'/>");
            assertNull(store.getAccount((byte)0));

            // A cancelled login's answer is dropped
            c.login("alice@example.com", "alice123", (byte)0);
            c.cancelPending();
            c.dispatch("<loginOk user='alice@example.com' name='Alice' status='0'/>");
            c.dispatch("<contact id='bob@example.com' name='Bob' status='0' message=''/>");
            c.dispatch("<rosterEnd/>");
            assertNull(store.getAccount((byte)0));
        } finally {
            // The listener, login and registration are undone even when an assertion fails, so
            // later tests see the store as it was.
            store.getContactList((byte)0).removeListener(r);
            store.loggedOut();
            store.register(main);
        }
    }
}
