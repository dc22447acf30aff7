/*
 * Stand-in server for ItMobile. The real server can't be had; this small Java SE program plays
 * its part on 127.0.0.1 so the MIDlet can be run and tested. It holds its state in memory,
 * seeded from a text file (stubs/server/seed.txt: accounts with passwords, their contacts and
 * their mail), and logs each connection and each element it receives to stdout.
 *
 * Run:   java -cp target/test-classes stub.StandInServer [port (5222)] [seed (stubs/server/seed.txt)]
 * Tests: StandInServer s = StandInServer.start(0, "stubs/server/seed.txt"); ... s.port(),
 *        s.received(), s.connections(), s.waitFor("<hello", 10000), s.stop().
 *
 * PROTOCOL (the client is unnamed.ServerConnection)
 *
 * Transport: a TCP socket (the MIDlet opens socket://host:port, host and port from the JAD's
 * Servers list). Both directions send UTF-8 text, one XML element a line, ended by '\n' ('\r'
 * is ignored). Attribute values are single-quoted; inside them & < > ' are written &amp; &lt;
 * &gt; &apos;.
 *
 * Client -> server:
 *   <hello version='V' header='H'/>
 *       First line of every connection. V is the MIDlet-Version from the JAD; H is true or
 *       false, the header mode (JAD Header-Number / Header-Phone).
 *
 * Server -> client:
 *   <welcome/>
 *       Answer to hello: the connection is open. A connection that ends before the welcome
 *       counts as failed, and the client tries the next server.
 *
 * Any other element is logged and recorded but not answered; later issues add login,
 * contacts, messages, mail and uploads.
 */
package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInServer {

    /** An account of the seed, with its contacts and mail. */
    static final class Account {
        final String user;
        final String password;
        final String displayName;
        final List<String[]> contacts = new ArrayList<>(); // {user, display name}
        final List<String[]> mail = new ArrayList<>();     // {from, subject, body}

        Account(String user, String password, String displayName) {
            this.user = user;
            this.password = password;
            this.displayName = displayName;
        }
    }

    private final ServerSocket serverSocket;
    private final Map<String, Account> accounts;
    private final List<String> received = new ArrayList<>();
    private final List<Socket> clients = new ArrayList<>();
    private int connections = 0;
    private Thread acceptThread;

    private StandInServer(ServerSocket serverSocket, Map<String, Account> accounts) {
        this.serverSocket = serverSocket;
        this.accounts = accounts;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5222;
        String seed = args.length > 1 ? args[1] : "stubs/server/seed.txt";
        start(port, seed).acceptThread.join();
    }

    /**
     * Reads the seed, listens on 127.0.0.1:port (0 picks a free port, see port()) and serves
     * each connection on its own thread until stop().
     */
    public static StandInServer start(int port, String seedPath) throws IOException {
        Map<String, Account> accounts = readSeed(seedPath);
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        StandInServer server = new StandInServer(ss, accounts);
        log("stand-in server listening on 127.0.0.1:" + ss.getLocalPort() + " (" + accounts.size()
                + " accounts from " + seedPath + ")");
        server.acceptThread = new Thread(server::acceptLoop, "stand-in-accept");
        server.acceptThread.setDaemon(true);
        server.acceptThread.start();
        return server;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** Every element received so far, from all connections, in order. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** The number of connections accepted so far. */
    public synchronized int connections() {
        return connections;
    }

    /** Waits until an element starting with prefix has been received; false on timeout. */
    public synchronized boolean waitFor(String prefix, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            for (String e : received) {
                if (e.startsWith(prefix)) return true;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
        synchronized (this) {
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            Socket s;
            try {
                s = serverSocket.accept();
            } catch (IOException e) {
                break;
            }
            int n;
            synchronized (this) {
                n = ++connections;
                clients.add(s);
            }
            log("[" + n + "] connection from " + s.getRemoteSocketAddress());
            Thread t = new Thread(() -> serve(n, s), "stand-in-" + n);
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(int n, Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                log("[" + n + "] <- " + line);
                synchronized (this) {
                    received.add(line);
                    notifyAll();
                }
                if (line.startsWith("<hello")) {
                    send(n, out, "<welcome/>");
                }
            }
        } catch (IOException e) {
            log("[" + n + "] " + e);
        }
        log("[" + n + "] closed");
    }

    private static void send(int n, OutputStream out, String element) throws IOException {
        log("[" + n + "] -> " + element);
        out.write((element + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static Map<String, Account> readSeed(String path) throws IOException {
        Map<String, Account> accounts = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f[0].equals("account") && f.length == 4) {
                accounts.put(f[1], new Account(f[1], f[2], f[3]));
            } else if (f[0].equals("contact") && f.length == 4 && accounts.containsKey(f[1])) {
                accounts.get(f[1]).contacts.add(new String[] {f[2], f[3]});
            } else if (f[0].equals("mail") && f.length == 5 && accounts.containsKey(f[1])) {
                accounts.get(f[1]).mail.add(new String[] {f[2], f[3], f[4]});
            } else {
                throw new IOException("bad seed line: " + line);
            }
        }
        return accounts;
    }

    private static void log(String text) {
        System.out.println(text);
        System.out.flush();
    }
}
