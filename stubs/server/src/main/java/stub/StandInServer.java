/*
 * Stand-in server for ItMobile. The real server can't be had; this small Java SE program plays
 * its part on 127.0.0.1 so the MIDlet can be run and tested. It holds its state in memory,
 * seeded from a text file (stubs/server/seed.txt: accounts with passwords, their contacts and
 * their mail), and logs each connection and each element it receives to stdout.
 *
 * Run:   java -cp target/test-classes stub.StandInServer [port (5222)] [seed (stubs/server/seed.txt)]
 * Tests: StandInServer s = StandInServer.start(0, "stubs/server/seed.txt"); ... s.port(),
 *        s.received(), s.connections(), s.waitFor("<hello", 10000), s.online(user),
 *        s.onlineUsers(), s.drop(user), s.sendCommand(user, code),
 *        s.setNewVersion(url, message, mandatory), s.participants(chat), s.stop().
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
 * SIGN-IN, CONTACT LIST AND PRESENCE (issue 4)
 *
 * Client -> server:
 *   <login user='U' password='P' service='S'/>
 *       Signs the connection in as account U (S is the service code, 0 Messenger; the server
 *       ignores it). Answered by loginOk and the contact list, or by loginError. A connection
 *       that is already signed in is signed out first. When the same account is signed in on
 *       another connection, that connection is signed out (without a message) and this one
 *       takes its place.
 *   <logout/>
 *       Signs the connection out; no answer. The connection stays open. The session id of the
 *       sign-in is forgotten (a later resume of it is refused).
 *   <resume session='S'/>
 *       After a lost connection: signs this connection in again as the account of session S
 *       (the id a loginOk gave), without the password. Answered as a login: loginOk (same
 *       session id) and the contact list, or loginError 410 'Session expired' when S is not
 *       known (never given, or ended by logout, cancel, a new login or a command).
 *   <cancel/>
 *       Cancels a login in progress: as the server answers a login at once, it signs the
 *       connection out like logout, if it is signed in. No answer.
 *
 * Server -> client:
 *   <loginOk user='U' name='N' status='0' session='S'/>
 *       Signed in as U, display name N, own status 0 (Online). S is the session id, which a
 *       resume names after a lost connection; the client keeps it (SettingsStore "Session").
 *   <loginError code='C' description='D'/>
 *       Sign-in refused: code 404 'Unknown account' (no such account in the seed), 401
 *       'Wrong password'.
 *   <contact id='I' name='N' status='S' message='M'/>
 *       One per contact of the account, in seed order, right after loginOk. S is 0 when the
 *       contact's account is signed in now, otherwise 6. M is the personal message ('').
 *   <rosterEnd/>
 *       Ends the contact list.
 *   <presence id='I' status='S'/>
 *       Pushed to every signed-in account that has I among its contacts, when I signs in
 *       (S 0) or signs out, cancels or disconnects (S 6).
 *   <newVersion url='U' message='M' mandatory='true|false'/>
 *       A new version of the client can be downloaded from U; M says what it brings. Sent after
 *       rosterEnd when the stand-in is told so (setNewVersion). mandatory='true': the old
 *       version can no longer be used.
 *   <command code='C'/>
 *       The server ends the session and tells the client what to do: 'gologin' sign in again,
 *       '1002' reset the session and sign in again, anything else show the login form. The
 *       connection stays open; it is signed out and its session id forgotten. Sent by the test
 *       hook sendCommand(user, code).
 *
 * A lost connection (the socket ends; the test hook drop(user) closes it) signs the account
 * out but keeps its session id for a resume.
 *
 * Status codes: 0 Online, 1 Busy, 2 BeRightBack, 3 Away, 4 OnThePhone, 5 OutToLunch,
 * 6 Offline.
 *
 * Tests can also ask online(user) and onlineUsers().
 *
 * CHAT: MESSAGES, INVITATIONS, FILES (issue 5)
 *
 * The server keeps each chat's participants (user ids) by chat id; a chat id is made by the
 * client that starts the chat. Only signed-in participants get what is pushed.
 *
 * Client -> server:
 *   <message chat='C' with='W' text='T'/>
 *       A chat message. W is the chat's other participants as the sender knows them
 *       (comma-separated); they and the sender join chat C (made when new). Pushed as message
 *       to every other participant.
 *   <invite chat='C' user='U' with='W'/>
 *       Invites account U to chat C (W as in message). Every participant, U and the inviter
 *       too, is pushed joined.
 *   <leave chat='C'/>
 *       The sender leaves chat C (a deleted conversation); no answer.
 *   <file chat='C' with='W' name='N' data='D'/>
 *       Offers a file of name N and data D (hex, two digits a byte) to the chat's other
 *       participants: each is pushed fileOffer under a new transfer id.
 *   <acceptFile id='F'/>
 *       Accepts the offered file F: answered by fileData.
 *   <declineFile id='F'/>
 *       Declines the offered file F: its sender is pushed fileDeclined.
 *
 * Server -> client:
 *   <message chat='C' from='U' name='N' text='T' with='W'/>
 *       A message of U (display name N) in chat C; W is the chat's participants but the
 *       receiver.
 *   <joined chat='C' user='U' name='N' with='W'/>
 *       U (display name N) joined chat C; W as in message.
 *   <fileOffer chat='C' from='U' name='N' size='S' id='F'/>
 *       U offers the file N of S bytes in chat C; F names it in acceptFile and declineFile.
 *   <fileData id='F' name='N' data='D'/>
 *       The data of the accepted file F (hex).
 *   <fileDeclined id='F' by='U'/>
 *       U declined the file F the receiver offered.
 *
 * Any other element is logged and recorded but not answered; later issues add mail and
 * uploads.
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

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

    /** One connection: its output and the account signed in on it, if any. */
    static final class Session {
        final int n;
        final OutputStream out;
        final Socket socket;
        String user; // null while not signed in
        String sessionId; // the session id of the sign-in, null while not signed in

        Session(int n, OutputStream out, Socket socket) {
            this.n = n;
            this.out = out;
            this.socket = socket;
        }
    }

    private final ServerSocket serverSocket;
    /** The signed-in sessions by user; guarded by this. */
    private final Map<String, Session> online = new HashMap<>();
    private final Map<String, Account> accounts;
    /** The users by session id, for resume; guarded by this. */
    private final Map<String, String> sessionIds = new HashMap<>();
    private int sessionCount = 0;
    /** The new-version notice sent after each sign-in, null for none: {url, message, mandatory}. */
    private String[] newVersion;
    /** The participants of each chat by chat id; guarded by this. */
    private final Map<String, Set<String>> chats = new HashMap<>();
    /** The offered files by transfer id: {chat, sender, receiver, name, hex data}; guarded by this. */
    private final Map<String, String[]> transfers = new HashMap<>();
    private int transferCount = 0;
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

    /** True while the account is signed in on some connection. */
    public synchronized boolean online(String user) {
        return online.containsKey(user);
    }

    /** The signed-in accounts, sorted. */
    public synchronized List<String> onlineUsers() {
        return new ArrayList<>(new TreeSet<>(online.keySet()));
    }

    /** Closes the connection the account is signed in on (a lost connection); false if none. */
    public boolean drop(String user) {
        Session s;
        synchronized (this) {
            s = online.get(user);
        }
        if (s == null) return false;
        log("[" + s.n + "] dropped (test hook)");
        try {
            s.socket.close();
        } catch (IOException e) {
        }
        return true;
    }

    /**
     * Sends <command code='code'/> to the connection the account is signed in on and ends that
     * session; false when the account is not signed in.
     */
    public boolean sendCommand(String user, String code) {
        synchronized (this) {
            Session s = online.get(user);
            if (s == null) return false;
            send(s, "<command code='" + escape(code) + "'/>");
            endSession(s);
        }
        return true;
    }

    /** From now on each sign-in gets this new-version notice; a null url stops it. */
    public synchronized void setNewVersion(String url, String message, boolean mandatory) {
        newVersion = url == null ? null : new String[] {url, message == null ? "" : message, String.valueOf(mandatory)};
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
        Session session = null;
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            session = new Session(n, socket.getOutputStream(), socket);
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                log("[" + n + "] <- " + line);
                synchronized (this) {
                    received.add(line);
                    notifyAll();
                }
                String name = elementName(line);
                if (name.equals("hello")) {
                    send(session, "<welcome/>");
                } else if (name.equals("login")) {
                    login(session, attribute(line, "user"), attribute(line, "password"));
                } else if (name.equals("resume")) {
                    resume(session, attribute(line, "session"));
                } else if (name.equals("logout") || name.equals("cancel")) {
                    endSession(session);
                } else if (session.user != null) {
                    chat(session.user, name, line);
                }
            }
        } catch (IOException e) {
            log("[" + n + "] " + e);
        }
        if (session != null) signOut(session);
        log("[" + n + "] closed");
    }

    /** The chat elements of a signed-in user. */
    private synchronized void chat(String user, String name, String line) {
        String chat = attribute(line, "chat");
        if (name.equals("message") && chat != null) {
            Set<String> members = join(chat, user, attribute(line, "with"));
            for (String m : members) {
                if (m.equals(user)) continue;
                push(m, "<message chat='" + escape(chat) + "' from='" + escape(user) + "' name='"
                        + escape(displayName(user)) + "' text='" + escape(value(attribute(line, "text")))
                        + "' with='" + escape(others(members, m)) + "'/>");
            }
        } else if (name.equals("invite") && chat != null && attribute(line, "user") != null) {
            String invited = attribute(line, "user");
            Set<String> members = join(chat, user, attribute(line, "with"));
            members.add(invited);
            for (String m : members) {
                push(m, "<joined chat='" + escape(chat) + "' user='" + escape(invited) + "' name='"
                        + escape(displayName(invited)) + "' with='" + escape(others(members, m)) + "'/>");
            }
        } else if (name.equals("leave") && chat != null) {
            Set<String> members = chats.get(chat);
            if (members != null) {
                members.remove(user);
                if (members.isEmpty()) chats.remove(chat);
            }
        } else if (name.equals("file") && chat != null) {
            Set<String> members = join(chat, user, attribute(line, "with"));
            String file = value(attribute(line, "name"));
            String data = value(attribute(line, "data"));
            for (String m : members) {
                if (m.equals(user)) continue;
                String id = "f" + (++transferCount);
                transfers.put(id, new String[] {chat, user, m, file, data});
                push(m, "<fileOffer chat='" + escape(chat) + "' from='" + escape(user) + "' name='"
                        + escape(file) + "' size='" + data.length() / 2 + "' id='" + id + "'/>");
            }
        } else if (name.equals("acceptFile")) {
            String id = value(attribute(line, "id"));
            String[] t = transfers.get(id);
            if (t != null && t[2].equals(user)) {
                transfers.remove(id);
                push(user, "<fileData id='" + escape(id) + "' name='" + escape(t[3]) + "' data='" + t[4] + "'/>");
            }
        } else if (name.equals("declineFile")) {
            String id = value(attribute(line, "id"));
            String[] t = transfers.get(id);
            if (t != null && t[2].equals(user)) {
                transfers.remove(id);
                push(t[1], "<fileDeclined id='" + escape(id) + "' by='" + escape(user) + "'/>");
            }
        }
    }

    /** The participants of the chat (made when new) after user and the comma-separated with join. */
    private Set<String> join(String chat, String user, String with) {
        Set<String> members = chats.computeIfAbsent(chat, k -> new LinkedHashSet<>());
        members.add(user);
        if (with != null) {
            for (String w : with.split(",")) {
                if (!w.trim().isEmpty()) members.add(w.trim());
            }
        }
        return members;
    }

    /** The participants but one, comma-separated. */
    private static String others(Set<String> members, String but) {
        StringBuilder sb = new StringBuilder();
        for (String m : members) {
            if (m.equals(but)) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(m);
        }
        return sb.toString();
    }

    private String displayName(String user) {
        Account a = accounts.get(user);
        return a == null ? user : a.displayName;
    }

    private static String value(String s) {
        return s == null ? "" : s;
    }

    /** Sends to the account's connection when it is signed in; holds this. */
    private void push(String user, String element) {
        Session s = online.get(user);
        if (s != null) send(s, element);
    }

    /** The participants of a chat, sorted (tests); empty for an unknown chat. */
    public synchronized List<String> participants(String chat) {
        Set<String> members = chats.get(chat);
        return members == null ? new ArrayList<>() : new ArrayList<>(new TreeSet<>(members));
    }

    private void login(Session session, String user, String password) {
        endSession(session);
        Account account = accounts.get(user);
        if (account == null) {
            send(session, "<loginError code='404' description='Unknown account'/>");
            return;
        }
        if (!account.password.equals(password)) {
            send(session, "<loginError code='401' description='Wrong password'/>");
            return;
        }
        String sessionId;
        synchronized (this) {
            sessionId = "s" + (++sessionCount) + "-" + Long.toHexString(System.nanoTime());
        }
        signIn(session, account, sessionId);
    }

    /** Signs the connection in again as the account of a session id a loginOk gave. */
    private void resume(Session session, String sessionId) {
        String user;
        synchronized (this) {
            user = sessionId == null ? null : sessionIds.get(sessionId);
            // The session id is kept; a sign-in of this connection under another id ends
            if (session.sessionId != null && !session.sessionId.equals(sessionId)) endSession(session);
        }
        if (user == null) {
            send(session, "<loginError code='410' description='Session expired'/>");
            return;
        }
        signOut(session);
        signIn(session, accounts.get(user), sessionId);
    }

    // Signs the connection in as the account under the session id; answers loginOk, the
    // contact list, rosterEnd and the new-version notice if set
    private void signIn(Session session, Account account, String sessionId) {
        String user = account.user;
        synchronized (this) {
            Session old = online.get(user);
            if (old != null) {
                old.user = null;
                log("[" + old.n + "] signed out: " + user + " signed in on [" + session.n + "]");
            }
            session.user = user;
            session.sessionId = sessionId;
            sessionIds.put(sessionId, user);
            online.put(user, session);
            log("[" + session.n + "] signed in: " + user);
            // The answer goes out before any other thread can push to this session
            send(session, "<loginOk user='" + escape(user) + "' name='" + escape(account.displayName)
                    + "' status='0' session='" + escape(sessionId) + "'/>");
            for (String[] c : account.contacts) {
                send(session, "<contact id='" + escape(c[0]) + "' name='" + escape(c[1]) + "' status='"
                        + (online.containsKey(c[0]) ? 0 : 6) + "' message=''/>");
            }
            send(session, "<rosterEnd/>");
            if (newVersion != null) {
                send(session, "<newVersion url='" + escape(newVersion[0]) + "' message='"
                        + escape(newVersion[1]) + "' mandatory='" + newVersion[2] + "'/>");
            }
            pushPresence(user, 0);
        }
    }

    /** Signs out as signOut and forgets the session id (logout, cancel, command, new login). */
    private synchronized void endSession(Session session) {
        if (session.sessionId != null) sessionIds.remove(session.sessionId);
        session.sessionId = null;
        signOut(session);
    }

    /**
     * Signs the session's account out, if signed in, and tells its contacts; the session id
     * stays known (a lost connection can be resumed).
     */
    private synchronized void signOut(Session session) {
        String user = session.user;
        if (user == null) return;
        session.user = null;
        if (online.get(user) != session) return;
        online.remove(user);
        log("[" + session.n + "] signed out: " + user);
        pushPresence(user, 6);
    }

    // Sends <presence> to every signed-in account that has user among its contacts; holds this
    private void pushPresence(String user, int status) {
        for (Session other : new ArrayList<>(online.values())) {
            if (other.user == null || other.user.equals(user)) continue;
            Account a = accounts.get(other.user);
            for (String[] c : a.contacts) {
                if (c[0].equals(user)) {
                    send(other, "<presence id='" + escape(user) + "' status='" + status + "'/>");
                    break;
                }
            }
        }
    }

    private static void send(Session session, String element) {
        synchronized (session) {
            try {
                send(session.n, session.out, element);
            } catch (IOException e) {
                log("[" + session.n + "] " + e);
            }
        }
    }

    /** The element name of a line such as <login .../>, or "". */
    static String elementName(String line) {
        String t = line.trim();
        if (!t.startsWith("<")) return "";
        int i = 1;
        while (i < t.length() && " \t/>".indexOf(t.charAt(i)) < 0) i++;
        return t.substring(1, i);
    }

    /** The unescaped value of a single-quoted attribute, or null when absent. */
    static String attribute(String line, String name) {
        int from = 0;
        while (true) {
            int i = line.indexOf(name + "='", from);
            if (i < 0) return null;
            if (i > 0 && Character.isWhitespace(line.charAt(i - 1))) {
                int start = i + name.length() + 2;
                int end = line.indexOf('\'', start);
                if (end < 0) return null;
                return unescape(line.substring(start, end));
            }
            from = i + 1;
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'").replace("&amp;", "&");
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
