package stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The stand-in server's sign-in rules: passwords, contact lists, presence pushes. */
public class StandInServerTest {
    private StandInServer server;

    @Before
    public void startServer() throws IOException {
        server = StandInServer.start(0, "stubs/server/seed.txt");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A plain client of the line protocol. */
    final class Client implements AutoCloseable {
        final Socket socket;
        final BufferedReader in;
        final OutputStream out;

        Client() throws IOException {
            socket = new Socket("127.0.0.1", server.port());
            socket.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = socket.getOutputStream();
            send("<hello version='1.0.0' header='false'/>");
            assertEquals("<welcome/>", in.readLine());
        }

        void send(String line) throws IOException {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        String read() throws IOException {
            return in.readLine();
        }

        /** Nothing arrives within the time. */
        boolean quiet(int millis) throws IOException {
            socket.setSoTimeout(millis);
            try {
                return in.readLine() == null;
            } catch (SocketTimeoutException e) {
                return true;
            } finally {
                socket.setSoTimeout(5000);
            }
        }

        public void close() throws IOException {
            socket.close();
        }
    }

    private void awaitOnline(String user, boolean online) throws InterruptedException {
        for (int i = 0; i < 100 && server.online(user) != online; i++) Thread.sleep(20);
        assertEquals(online, server.online(user));
    }

    /** A loginOk for the user and name; returns its session id. */
    private static String assertLoginOk(String user, String name, String line) {
        String head = "<loginOk user='" + user + "' name='" + name + "' status='0' session='";
        assertTrue(line, line != null && line.startsWith(head) && line.endsWith("'/>"));
        String id = StandInServer.attribute(line, "session");
        assertTrue(line, id.length() > 0);
        return id;
    }

    /** Reads a login's answer up to rosterEnd; returns the session id. */
    private static String readSignIn(Client c, String user, String name) throws IOException {
        String id = assertLoginOk(user, name, c.read());
        String line;
        while (!(line = c.read()).equals("<rosterEnd/>")) {
            assertTrue(line, line.startsWith("<contact "));
        }
        return id;
    }

    @Test
    public void aLostConnectionIsResumedAndCommandsAndNewVersionsAreSent() throws Exception {
        String id;
        try (Client alice = new Client()) {
            alice.send("<login user='alice@example.com' password='alice123' service='0'/>");
            id = readSignIn(alice, "alice@example.com", "Alice");
            assertTrue(server.drop("alice@example.com"));
            awaitOnline("alice@example.com", false);
        }
        server.setNewVersion("http://example.com/itmobile.jad", "Faster & better", false);
        try (Client alice = new Client()) {
            alice.send("<resume session='nope'/>");
            assertEquals("<loginError code='410' description='Session expired'/>", alice.read());
            alice.send("<resume session='" + id + "'/>");
            assertEquals(id, readSignIn(alice, "alice@example.com", "Alice"));
            assertEquals("<newVersion url='http://example.com/itmobile.jad' message='Faster &amp; better' "
                + "mandatory='false'/>", alice.read());
            assertTrue(server.online("alice@example.com"));
            // A command ends the session: it cannot be resumed any more
            assertTrue(server.sendCommand("alice@example.com", "gologin"));
            assertEquals("<command code='gologin'/>", alice.read());
            awaitOnline("alice@example.com", false);
            alice.send("<resume session='" + id + "'/>");
            assertEquals("<loginError code='410' description='Session expired'/>", alice.read());
            assertFalse(server.sendCommand("alice@example.com", "gologin"));
        }
    }

    @Test
    public void wrongPasswordAndUnknownAccountAreRefused() throws IOException {
        try (Client c = new Client()) {
            c.send("<login user='alice@example.com' password='nope' service='0'/>");
            assertEquals("<loginError code='401' description='Wrong password'/>", c.read());
            c.send("<login user='nobody@example.com' password='x' service='0'/>");
            assertEquals("<loginError code='404' description='Unknown account'/>", c.read());
            assertFalse(server.online("alice@example.com"));
        }
    }

    @Test
    public void signInGivesTheContactListWithPresence() throws Exception {
        try (Client bob = new Client(); Client alice = new Client()) {
            bob.send("<login user='bob@example.com' password='bob123' service='0'/>");
            assertLoginOk("bob@example.com", "Bob", bob.read());
            assertEquals("<contact id='alice@example.com' name='Alice' status='6' message=''/>", bob.read());
            assertEquals("<rosterEnd/>", bob.read());

            alice.send("<login user='alice@example.com' password='alice123' service='0'/>");
            assertLoginOk("alice@example.com", "Alice", alice.read());
            assertEquals("<contact id='bob@example.com' name='Bob' status='0' message=''/>", alice.read());
            assertEquals("<contact id='carol@example.com' name='Carol' status='6' message=''/>", alice.read());
            assertEquals("<rosterEnd/>", alice.read());
            // Bob has Alice among his contacts: he is told she is online
            assertEquals("<presence id='alice@example.com' status='0'/>", bob.read());

            bob.send("<logout/>");
            assertEquals("<presence id='bob@example.com' status='6'/>", alice.read());
            awaitOnline("bob@example.com", false);
            assertTrue(server.online("alice@example.com"));

            bob.send("<login user='bob@example.com' password='bob123' service='0'/>");
            assertLoginOk("bob@example.com", "Bob", bob.read());
            assertEquals("<contact id='alice@example.com' name='Alice' status='0' message=''/>", bob.read());
            assertEquals("<rosterEnd/>", bob.read());
            assertEquals("<presence id='bob@example.com' status='0'/>", alice.read());

            // A disconnect signs out as well
            bob.close();
            assertEquals("<presence id='bob@example.com' status='6'/>", alice.read());
            awaitOnline("bob@example.com", false);
            assertTrue(alice.quiet(300));
        }
        awaitOnline("alice@example.com", false);
    }

    @Test
    public void cancelSignsOutAndEscapesAreRead() throws Exception {
        try (Client alice = new Client()) {
            alice.send("<login user='alice@example.com' password='alice123' service='0'/>");
            assertLoginOk("alice@example.com", "Alice", alice.read());
            alice.read();
            alice.read();
            assertEquals("<rosterEnd/>", alice.read());
            alice.send("<cancel/>");
            awaitOnline("alice@example.com", false);
            alice.send("<login user='alice@example.com' password='a&apos;&amp;' service='0'/>");
            assertEquals("<loginError code='401' description='Wrong password'/>", alice.read());
        }
        assertEquals("a'&", StandInServer.attribute("<x p='a&apos;&amp;' q='b'/>", "p"));
        assertEquals("b", StandInServer.attribute("<x up='a' p='b'/>", "p"));
    }
    /** A mail to an address that is no account is refused whole: nothing is delivered or kept. */
    @Test
    public void aMailWithAnUnknownRecipientIsNotDelivered() throws Exception {
        try (Client alice = new Client()) {
            alice.send("<login user='alice@example.com' password='alice123' service='0'/>");
            readSignIn(alice, "alice@example.com", "Alice");
            alice.send("<mailSend to='bob@example.com' cc='nobody@example.com' subject='S' body='B' saveSent='true' attachments='0'/>");
            assertEquals("<mailError code='404' description='Unknown recipient nobody@example.com'/>", alice.read());
            assertEquals(0, server.mails("bob@example.com", "inbox").size());
            assertEquals(0, server.mails("alice@example.com", "sent").size());
        }
    }
}
