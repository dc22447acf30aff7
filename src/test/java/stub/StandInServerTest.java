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
            assertEquals("<loginOk user='bob@example.com' name='Bob' status='0'/>", bob.read());
            assertEquals("<contact id='alice@example.com' name='Alice' status='6' message=''/>", bob.read());
            assertEquals("<rosterEnd/>", bob.read());

            alice.send("<login user='alice@example.com' password='alice123' service='0'/>");
            assertEquals("<loginOk user='alice@example.com' name='Alice' status='0'/>", alice.read());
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
            assertEquals("<loginOk user='bob@example.com' name='Bob' status='0'/>", bob.read());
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
            assertEquals("<loginOk user='alice@example.com' name='Alice' status='0'/>", alice.read());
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
}
