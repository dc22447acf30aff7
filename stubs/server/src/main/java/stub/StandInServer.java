/*
 * Stand-in server for ItMobile. The real server can't be had; this small Java SE program plays
 * its part on 127.0.0.1 so the MIDlet can be run and tested. It holds its state in memory,
 * seeded from a text file (stubs/server/seed.txt: accounts with passwords, their contacts and
 * their mail), and logs each connection and each element it receives to stdout.
 *
 * Run:   java -cp target/test-classes stub.StandInServer [port (5222)] [seed (stubs/server/seed.txt)]
 *        [uploads folder (the system property standin.uploads, else target/stand-in-uploads)]
 * Tests: StandInServer s = StandInServer.start(0, "stubs/server/seed.txt"); ... s.port(),
 *        s.received(), s.connections(), s.waitFor("<hello", 10000), s.online(user),
 *        s.drop(user), s.sendCommand(user, code), s.setNewVersion(url, message, mandatory),
 *        s.offer(user, parent, id, text, answer), s.suggest(user, ids),
 *        s.setSubscription(user, active), s.setContent(type, text, link, id),
 *        s.uploadFolder(), s.setting(user, name), s.network(user, id),
 *        s.participants(chat), s.stop().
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
 * SETTINGS AND NETWORK ACCOUNTS (issue 11)
 *
 * Client -> server (ignored while the connection is not signed in; no answer):
 *   <setting name='N' value='true|false'/>
 *       A notification setting of the signed-in account changed: N is turnOnNotifications
 *       (mail notifications at all), notifyEmailSms (new mail by SMS) or notifyImSms (messages
 *       by SMS). The server keeps the value per account (test hook setting(user, name)).
 *   <network id='I' user='U' password='P' enabled='true|false'/>
 *       The account of network I (0 MSN, 1 Yahoo, 2 AOL, 3 Google Talk) changed: its user name,
 *       password and whether it is used. The server keeps it per account (test hook
 *       network(user, id): {U, P, enabled}).
 *
 * OWN PROFILE: DISPLAY NAME, PERSONAL MESSAGE, PRESENCE AND PICTURE (issue 7)
 *
 * The server keeps each account's display name (the seed's at first), personal message (''),
 * presence and picture (none) for as long as it runs.
 *
 * Client -> server:
 *   <setProfile name='N' message='M'/>
 *       Changes the display name and/or the personal message of the signed-in account; an
 *       absent attribute stays as it is, a blank message clears it (stored as ''). Answered by
 *       the profileChanged element below (id the own user); the same element is pushed to every
 *       signed-in account that has the user among its contacts.
 *   <status status='S'/>
 *       Changes the presence of the signed-in account (status codes below; a sign-in sets 0). No
 *       answer; <presence id='U' status='S'/> is pushed to the signed-in accounts that have the
 *       user among their contacts.
 *   <newProfilePicture format='png' size='N'/>
 *       Announces a picture of N bytes for the signed-in account; the data follows.
 *   <profilePictureData data='D'/>
 *       The announced picture, its bytes in base64 (RFC 4648, padded). When they are the N bytes
 *       announced (at most 2097152), it becomes the stored picture and comes back as ownPicture;
 *       otherwise (no announcement, bad base64, another length) the answer is pictureError and
 *       the stored picture stays.
 *
 * Server -> client:
 *   <profileChanged id='I' name='N' message='M'/>
 *       The display name and personal message of I: the own account (the answer to a profile
 *       request) or a contact (pushed when it changes them). At sign-in, after the contact lines
 *       and before rosterEnd, one for the own account and one per contact, where the name or the
 *       message has been changed, and a <presence/> per signed-in contact whose presence is not
 *       0.
 *   <ownPicture data='D'/>
 *       The stored picture of the own account, base64: after a picture upload, and right after
 *       loginOk when one is stored.
 *   <pictureError/>
 *       The picture upload was refused; the stored picture stays.
 *
 * Tests can also ask online(user), profile(user) and picture(user).
 *
 * CONTACTS: PROFILES, DETAILS, ADDING, REQUESTS (issue 6)
 *
 * Client -> server:
 *   <profile id='I'/>
 *       Asks for contact I's profile. Answered by a profile element (below): the fields of I's
 *       account (seed "profile" records; empty for an address without one), with the details
 *       this account changed for I (updateContact) in their place.
 *   <updateContact id='I' first='F' last='L' phone='P' location='W' birthday='dd/mm/yyyy'/>
 *       Changes this account's details of contact I; an absent attribute stays as it was.
 *       The changes are this account's own: other accounts still see I's profile. Answered by
 *       the profile with the new values.
 *   <addContact id='I' service='S'/>
 *       Asks to add I to the contact list (S is the service code; ignored). When I is an account,
 *       I gets a request (now if signed in, else at its next sign-in); once I accepts, each is
 *       added to the other's list. An address without an account is added at once (offline).
 *       Ignored for the own address, a contact already in the list, or a request already sent.
 *   <accept id='U'/>  <decline id='U'/>
 *       Answers U's request to add this account. accept adds U to this account's list and this
 *       account to U's, and sends contactAdded to both (U if signed in); decline forgets it.
 *   <acceptItem parent='P' id='I'/>  <rejectItem parent='P' id='I'/>
 *       Answers an offer (below); recorded only.
 *
 * Server -> client:
 *   <profile id='I' first='F' last='L' location='W' birthday='dd/mm/yyyy' phone='P'
 *            email='E' space='URL' picture='false'/>
 *       A contact's profile; empty attributes for fields that are not known (birthday '' for
 *       none, space '' for no space).
 *   <contactAdded id='I' name='N' status='S' message='M'/>
 *       I joined the contact list (as a contact element, after the list was sent).
 *   <request id='U' name='N'/>
 *       U (display name N) asks to add this account; answered by accept or decline. Requests
 *       not answered yet are sent again after each sign-in's rosterEnd.
 *   <offer parent='P' id='I' text='T' answer='A'/>
 *       Something offered to the user, e.g. an invitation; T says what. A is 'accept' (it can
 *       only be taken), 'both' (taken or rejected) or 'reject' (only a rejection is asked).
 *       Sent by the test hook offer(user, parent, id, text, answer).
 *   <suggest ids='I1,I2'/>
 *       Addresses the server suggests adding (e.g. people who have the user in their list);
 *       the client asks once and sends an addContact for each. Test hook suggest(user, ids).
 *
 * MAIL (issue 8)
 *
 * Each account has a mailbox: the folders inbox, drafts, sent, spam and trash (these ids, with
 * the names Inbox, Drafts, Sent, Spam, Trash) and its own folders from the seed; each mail has
 * an id (m1, m2, ...), a folder, from, to, cc, subject, date (ms since 1970), body, read flag
 * and attachments (name and bytes). Seed mails are dated in seed order, one minute apart, so
 * the last one is the newest.
 *
 * Client -> server (signed in; otherwise ignored):
 *   <mailList folder='F'/>
 *       Lists the folders, then the mails of folder F, newest first: <folder> per folder,
 *       <mailHeader> per mail of F, then <mailListEnd folder='F'/>.
 *   <mailRead id='I'/>
 *       Answered by <mail>, <attachment> per attachment, <mailEnd id='I'/>; or mailError 404.
 *       Reading does not mark the mail read.
 *   <mailMarkRead id='I'/>
 *       Marks the mail read; answered by <mailMarked id='I'/>.
 *   <mailSend to='A,B' cc='C' subject='S' body='B' saveSent='true|false' attachments='N'/>
 *       followed by N lines <mailAttach name='N' data='BASE64'/>. The mail goes, unread, to the
 *       inbox of every account in to and cc (a signed-in one is told by <newMail>); with
 *       saveSent='true' a read copy goes to the sender's sent folder. Answered by
 *       <mailSent id='I'/> (the id of the copy in the first recipient's inbox), or mailError
 *       404 'Unknown recipient R' when an address is no account (then nothing is delivered).
 *   <mailMove id='I' folder='F'/>
 *       Moves the mail to folder F; answered by <mailMoved id='I' folder='F'/>.
 *   <mailDelete id='I'/>
 *       Deletes the mail for good; answered by <mailDeleted id='I'/>.
 *   <folderDelete id='F'/>
 *       Deletes an own folder and its mails; answered by <folderDeleted id='F'/>, or mailError
 *       403 'Folder cannot be deleted' for the five standard folders.
 *
 * Server -> client:
 *   <folder id='F' name='N' total='T' unread='U'/>
 *   <mailHeader id='I' folder='F' from='A' to='B' subject='S' date='D' read='true|false'
 *       attachments='N'/>
 *   <newMail .../>  with the attributes of mailHeader: a mail arrived in the inbox.
 *   <mail id='I' folder='F' from='A' to='B' cc='C' subject='S' date='D' read='true|false'
 *       size='Z' body='B'/>  (Z: body length plus the attachments' bytes)
 *   <attachment mail='I' name='N' size='Z'/>
 *   <mailListEnd folder='F'/>, <mailEnd id='I'/>, <mailMarked id='I'/>, <mailSent id='I'/>,
 *   <mailMoved id='I' folder='F'/>, <mailDeleted id='I'/>, <folderDeleted id='F'/>
 *   <mailError code='C' description='D'/>
 *
 * Seed lines: mail|owner|from|subject|body, optionally followed by |folder (default inbox),
 * |read (true/false, default false) and |attachment name:text (its bytes are the text);
 * folder|owner|id|name adds an own folder.
 *
 * Tests can also ask mails(user, folder): the mails of that folder of the account.
 *
 * PICTURE UPLOAD, SPACE, AUTOMATIC SUBSCRIPTION, CONTENT ENTRY (issue 9)
 *
 * Client -> server:
 *   <spaceInfo/>
 *       Sent by the client once signed in. Answered by space, subscription and, when set,
 *       content (not answered while not signed in):
 * Server -> client:
 *   <space url='U'/>
 *       The account's Spaces URL (the space URL of its seed profile record); '' when it has none.
 *   <subscription active='true|false'/>
 *       Whether the account's automatic subscription (billing) is active. It is not, unless a
 *       test's own call setSubscription(user, true) made it so.
 *   <content type='T' text='X' link='L' id='I'/>
 *       The content entry of the banner and of the upload screen's menu, when the test hook
 *       setContent set one (also pushed to every signed-in account then): T 0 opens link L, 1
 *       signs in again, 2 shows the profile of contact I; X is what it says.
 * Server -> client, pushed:
 *   <subscriptionUpdate active='true|false'/>
 *       The subscription changed (test hook setSubscription while the account is signed in).
 *
 * Client -> server:
 *   <upload caption='C' name='N' size='S'/>
 *       Starts the upload of a picture of S bytes named N with the caption C. Then come
 *       <uploadData data='B'/> lines (B: the next bytes in base64, at most 12 KB a line), each
 *       answered by <uploadProgress percent='P'/> (P: percent of S received), and <uploadEnd/>,
 *       answered by
 *         <uploadOk id='I'/>: stored as I, or
 *         <uploadError code='C' description='D'/>: 401 'Not signed in', 400 'The picture is
 *         empty' (no bytes), 400 'The picture arrived incomplete' (not S bytes), 400 'No
 *         upload was started' (uploadData/uploadEnd without upload), 500 'The picture could not
 *         be stored: ...'.
 *       The server stores picture I as I-N in the uploads folder (see Run), and its caption as
 *       I-N.txt (UTF-8).
 *   <cancelSubscription/>
 *       Cancels the account's automatic subscription. Answered by
 *       <subscriptionCancelled code='C'/>: 0 cancelled, 1 there is no active subscription
 *       (or not signed in).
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
 *       Offers a file of name N and data D (base64) to the chat's other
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
 *       The data of the accepted file F (base64).
 *   <fileDeclined id='F' by='U'/>
 *       U declined the file F the receiver offered.
 *
 * Any other element is logged and recorded but not answered.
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
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class StandInServer {

    /** An account of the seed, with its contacts and mail. */
    static final class Account {
        final String user;
        final String password;
        final String displayName;
        final List<String[]> contacts = new ArrayList<>(); // {user, display name}
        final List<Mail> mail = new ArrayList<>();         // the mailbox, oldest first
        final Map<String, String> folders = new LinkedHashMap<>(); // id -> name
        /** first, last, location, birthday, phone, e-mail, space URL ("" when not known). */
        String[] profile = {"", "", "", "", "", "", ""};
        /** This account's own details of its contacts: contact -> {first, last, location, birthday, phone}, null for unchanged. */
        final Map<String, String[]> details = new HashMap<>();
        /** The accounts that asked to add this one, not answered yet, in order; guarded by the server. */
        final Set<String> requestsFrom = new LinkedHashSet<>();
        String name;          // the display name; the seed's until a setProfile request
        String message = "";  // the personal message
        int status = 6;       // the presence while signed in
        byte[] picture;       // the stored picture, null for none
        int pictureSize = -1; // the size of an announced picture, -1 when none is announced
        boolean subscription;                              // automatic subscription active
        final Map<String, String> settings = new HashMap<>();  // setting name -> "true"/"false"
        final Map<Integer, String[]> networks = new HashMap<>(); // network id -> {user, password, enabled}

        Account(String user, String password, String displayName) {
            this.user = user;
            this.password = password;
            this.displayName = displayName;
            this.name = displayName;
            folders.put("inbox", "Inbox");
            folders.put("drafts", "Drafts");
            folders.put("sent", "Sent");
            folders.put("spam", "Spam");
            folders.put("trash", "Trash");
        }
    }

    /** One mail of a mailbox. */
    public static final class Mail {
        public final String id;
        public String folder;
        public final String from, to, cc, subject, body;
        public final long date;
        public boolean read;
        /** {name, bytes} */
        public final List<Object[]> attachments = new ArrayList<>();

        Mail(String id, String folder, String from, String to, String cc, String subject, String body, long date,
                boolean read) {
            this.id = id;
            this.folder = folder;
            this.from = from;
            this.to = to;
            this.cc = cc;
            this.subject = subject;
            this.body = body;
            this.date = date;
            this.read = read;
        }
    }

    /** A mailSend whose attachment lines are still coming. */
    static final class Outgoing {
        final String to, cc, subject, body;
        final boolean saveSent;
        int missing;
        final List<Object[]> attachments = new ArrayList<>();

        Outgoing(String to, String cc, String subject, String body, boolean saveSent, int missing) {
            this.to = to;
            this.cc = cc;
            this.subject = subject;
            this.body = body;
            this.saveSent = saveSent;
            this.missing = missing;
        }
    }

    /** One connection: its output and the account signed in on it, if any. */
    static final class Session {
        final int n;
        final OutputStream out;
        final Socket socket;
        String user; // null while not signed in
        String sessionId; // the session id of the sign-in, null while not signed in
        Outgoing outgoing; // a mailSend waiting for its attachment lines
        java.io.ByteArrayOutputStream upload; // the picture being uploaded, null for none
        String uploadName;
        String uploadCaption;
        int uploadSize;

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
    /** The number in the last mail id given (the seed's mails come first); guarded by this. */
    private int mailCount;
    /** The new-version notice sent after each sign-in, null for none: {url, message, mandatory}. */
    private String[] newVersion;
    /** The content entry sent after each sign-in, null for none: {type, text, link, id}. */
    private String[] content;
    /** Where uploaded pictures are stored. */
    private java.nio.file.Path uploadFolder;
    private int uploadCount = 0;
    /** The participants of each chat by chat id; guarded by this. */
    private final Map<String, Set<String>> chats = new HashMap<>();
    /** The offered files by transfer id: {chat, sender, receiver, name, base64 data}; guarded by this. */
    private final Map<String, String[]> transfers = new HashMap<>();
    private int transferCount = 0;
    private final List<String> received = new ArrayList<>();
    private final List<Socket> clients = new ArrayList<>();
    private int connections = 0;
    private Thread acceptThread;

    private StandInServer(ServerSocket serverSocket, Map<String, Account> accounts) {
        this.serverSocket = serverSocket;
        this.accounts = accounts;
        for (Account a : accounts.values()) mailCount += a.mail.size();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5222;
        String seed = args.length > 1 ? args[1] : "stubs/server/seed.txt";
        if (args.length > 2) System.setProperty("standin.uploads", args[2]);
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
        server.uploadFolder = Paths.get(System.getProperty("standin.uploads", "target/stand-in-uploads"));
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

    /** The stored {display name, personal message, presence} of the account, null if unknown. */
    public synchronized String[] profile(String user) {
        Account a = accounts.get(user);
        return a == null ? null : new String[] {a.name, a.message, String.valueOf(a.status)};
    }

    /** The stored picture of the account, null for none. */
    public synchronized byte[] picture(String user) {
        Account a = accounts.get(user);
        return a == null ? null : a.picture;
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

    /** Sends an offer (see the protocol) to the account; false when it is not signed in. */
    public synchronized boolean offer(String user, String parent, String id, String text, String answer) {
        return push(user, "<offer parent='" + escape(parent) + "' id='" + escape(id) + "' text='" + escape(text)
                + "' answer='" + escape(answer) + "'/>");
    }

    /** Suggests the addresses (comma-separated) to the account; false when it is not signed in. */
    public synchronized boolean suggest(String user, String ids) {
        return push(user, "<suggest ids='" + escape(ids) + "'/>");
    }

    /** The folder where uploaded pictures and their captions are stored. */
    public java.nio.file.Path uploadFolder() {
        return uploadFolder;
    }

    /**
     * Makes the account's automatic subscription active or not (billing: it is not, unless a
     * test says so); a signed-in account is told at once.
     */
    public synchronized void setSubscription(String user, boolean active) {
        Account a = accounts.get(user);
        if (a == null) return;
        a.subscription = active;
        push(user, "<subscriptionUpdate active='" + active + "'/>");
    }

    /** From now on each spaceInfo gets this content entry; it is pushed to the signed-in accounts. */
    public synchronized void setContent(int type, String text, String link, String id) {
        content = new String[] {String.valueOf(type), text == null ? "" : text, link == null ? "" : link,
                id == null ? "" : id};
        for (Session s : online.values()) {
            send(s, contentElement());
        }
    }

    private String contentElement() {
        return "<content type='" + content[0] + "' text='" + escape(content[1]) + "' link='" + escape(content[2])
                + "' id='" + escape(content[3]) + "'/>";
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
                String name = elementName(line);
                if (name.equals("hello")) {
                    send(session, "<welcome/>");
                } else if (name.equals("login")) {
                    login(session, attribute(line, "user"), attribute(line, "password"));
                } else if (name.equals("resume")) {
                    resume(session, attribute(line, "session"));
                } else if (name.equals("logout") || name.equals("cancel")) {
                    endSession(session);
                } else if (name.equals("profile")) {
                    sendProfile(session, attribute(line, "id"));
                } else if (name.equals("updateContact")) {
                    updateContact(session, line);
                } else if (name.equals("addContact")) {
                    addContact(session, attribute(line, "id"));
                } else if (name.equals("accept") || name.equals("decline")) {
                    answerRequest(session, attribute(line, "id"), name.equals("accept"));
                } else if (name.equals("setProfile")) {
                    changeProfile(session, attribute(line, "name"), attribute(line, "message"));
                } else if (name.equals("status")) {
                    changeStatus(session, attribute(line, "status"));
                } else if (name.equals("newProfilePicture")) {
                    announcePicture(session, attribute(line, "size"));
                } else if (name.equals("profilePictureData")) {
                    storePicture(session, attribute(line, "data"));
                } else if (name.startsWith("mail") || name.equals("folderDelete")) {
                    mailRequest(session, name, line);
                } else if (name.equals("upload") || name.equals("uploadData") || name.equals("uploadEnd")) {
                    upload(session, name, line);
                } else if (name.equals("cancelSubscription")) {
                    cancelSubscription(session);
                } else if (name.equals("spaceInfo")) {
                    spaceInfo(session);
                } else if (name.equals("setting")) {
                    keepSetting(session, attribute(line, "name"), attribute(line, "value"));
                } else if (name.equals("network")) {
                    keepNetwork(session, attribute(line, "id"), attribute(line, "user"),
                            attribute(line, "password"), attribute(line, "enabled"));
                } else if (session.user != null) {
                    chat(session.user, name, line);
                }
                // Recorded once handled, so a test that saw it also sees its effects
                synchronized (this) {
                    received.add(line);
                    notifyAll();
                }
            }
        } catch (IOException | RuntimeException e) {
            // A line the server cannot handle ends the connection too; the account is signed out
            log("[" + n + "] " + e);
        }
        if (session != null) signOut(session);
        log("[" + n + "] closed");
    }

    /** A notification setting of the signed-in account (ignored when not signed in). */
    private synchronized void keepSetting(Session session, String name, String value) {
        Account account = session.user == null ? null : accounts.get(session.user);
        if (account != null && name != null) {
            account.settings.put(name, value);
        }
    }

    /** A network account of the signed-in account (ignored when not signed in or id is no number). */
    private synchronized void keepNetwork(Session session, String id, String user, String password, String enabled) {
        Account account = session.user == null ? null : accounts.get(session.user);
        if (account == null) return;
        try {
            account.networks.put(Integer.parseInt(id), new String[] {user, password, enabled});
        } catch (NumberFormatException e) {
            log("[" + session.n + "] bad network id " + id);
        }
    }

    /** Test hook: the value the account last sent for a notification setting, or null. */
    public synchronized String setting(String user, String name) {
        Account account = accounts.get(user);
        return account == null ? null : account.settings.get(name);
    }

    /** Test hook: the account's network id as last sent, {user, password, enabled}, or null. */
    public synchronized String[] network(String user, int id) {
        Account account = accounts.get(user);
        return account == null ? null : account.networks.get(id);
    }

    /** The chat elements of a signed-in user. */
    private synchronized void chat(String user, String name, String line) {
        String chat = attribute(line, "chat");
        if (name.equals("message") && chat != null) {
            Set<String> members = join(chat, user, attribute(line, "with"));
            for (String m : members) {
                if (m.equals(user)) continue;
                push(m, "<message chat='" + escape(chat) + "' from='" + escape(user) + "' name='"
                        + escape(displayName(user)) + "' text='" + escape(value(line, "text"))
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
            String data = value(line, "data");
            byte[] bytes = decode(data);
            if (bytes == null) return;
            Set<String> members = join(chat, user, attribute(line, "with"));
            String file = value(line, "name");
            for (String m : members) {
                if (m.equals(user)) continue;
                String id = "f" + (++transferCount);
                transfers.put(id, new String[] {chat, user, m, file, data});
                push(m, "<fileOffer chat='" + escape(chat) + "' from='" + escape(user) + "' name='"
                        + escape(file) + "' size='" + bytes.length + "' id='" + id + "'/>");
            }
        } else if (name.equals("acceptFile")) {
            String id = value(line, "id");
            String[] t = transfers.get(id);
            if (t != null && t[2].equals(user)) {
                transfers.remove(id);
                push(user, "<fileData id='" + escape(id) + "' name='" + escape(t[3]) + "' data='" + t[4] + "'/>");
            }
        } else if (name.equals("declineFile")) {
            String id = value(line, "id");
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
        return a == null ? user : a.name;
    }

    /** Sends to the account's connection when it is signed in (false when it is not); holds this. */
    private boolean push(String user, String element) {
        Session s = online.get(user);
        if (s == null) return false;
        send(s, element);
        return true;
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
            send(session, "<loginOk user='" + escape(user) + "' name='" + escape(account.name)
                    + "' status='0' session='" + escape(sessionId) + "'/>");
            account.status = 0;
            if (account.picture != null) {
                send(session, "<ownPicture data='" + Base64.getEncoder().encodeToString(account.picture) + "'/>");
            }
            for (String[] c : account.contacts) {
                send(session, "<contact id='" + escape(c[0]) + "' name='" + escape(c[1]) + "' status='"
                        + (online.containsKey(c[0]) ? 0 : 6) + "' message=''/>");
            }
            sendProfiles(session, account);
            send(session, "<rosterEnd/>");
            for (String from : account.requestsFrom) {
                send(session, "<request id='" + escape(from) + "' name='" + escape(accounts.get(from).name) + "'/>");
            }
            if (newVersion != null) {
                send(session, "<newVersion url='" + escape(newVersion[0]) + "' message='"
                        + escape(newVersion[1]) + "' mandatory='" + newVersion[2] + "'/>");
            }
            pushPresence(user, 0);
        }
    }

    // One element of a picture upload (see the protocol above)
    private void upload(Session session, String name, String line) {
        if (name.equals("upload")) {
            session.upload = new java.io.ByteArrayOutputStream();
            session.uploadName = attribute(line, "name");
            session.uploadCaption = attribute(line, "caption");
            try {
                session.uploadSize = Integer.parseInt(attribute(line, "size"));
            } catch (RuntimeException e) {
                session.uploadSize = -1;
            }
            return;
        }
        if (session.upload == null) {
            send(session, "<uploadError code='400' description='No upload was started'/>");
            return;
        }
        if (name.equals("uploadData")) {
            byte[] bytes = decode(attribute(line, "data"));
            if (bytes != null) session.upload.write(bytes, 0, bytes.length);
            int percent = session.uploadSize > 0 ? (int) (100L * session.upload.size() / session.uploadSize) : 0;
            send(session, "<uploadProgress percent='" + Math.min(100, percent) + "'/>");
            return;
        }
        byte[] data = session.upload.toByteArray();
        session.upload = null;
        String user;
        synchronized (this) {
            user = session.user;
        }
        if (user == null) {
            send(session, "<uploadError code='401' description='Not signed in'/>");
        } else if (data.length == 0) {
            send(session, "<uploadError code='400' description='The picture is empty'/>");
        } else if (data.length != session.uploadSize) {
            send(session, "<uploadError code='400' description='The picture arrived incomplete'/>");
        } else {
            String id;
            synchronized (this) {
                id = "p" + (++uploadCount);
            }
            String file = id + "-" + Paths.get(session.uploadName == null || session.uploadName.isEmpty()
                    ? "picture" : session.uploadName).getFileName();
            try {
                Files.createDirectories(uploadFolder);
                Files.write(uploadFolder.resolve(file), data);
                Files.write(uploadFolder.resolve(file + ".txt"),
                        (session.uploadCaption == null ? "" : session.uploadCaption).getBytes(StandardCharsets.UTF_8));
                log("[" + session.n + "] stored " + uploadFolder.resolve(file) + " for " + user);
                send(session, "<uploadOk id='" + escape(id) + "'/>");
            } catch (IOException e) {
                send(session, "<uploadError code='500' description='" + escape("The picture could not be stored: " + e)
                        + "'/>");
            }
        }
    }

    // The signed-in account's space, subscription and the content entry
    private synchronized void spaceInfo(Session session) {
        Account account = session.user == null ? null : accounts.get(session.user);
        if (account == null) return;
        send(session, "<space url='" + escape(account.profile[6]) + "'/>");
        send(session, "<subscription active='" + account.subscription + "'/>");
        if (content != null) send(session, contentElement());
    }

    // Cancels the signed-in account's automatic subscription
    private synchronized void cancelSubscription(Session session) {
        Account a = session.user == null ? null : accounts.get(session.user);
        if (a == null || !a.subscription) {
            send(session, "<subscriptionCancelled code='1'/>");
            return;
        }
        a.subscription = false;
        send(session, "<subscriptionCancelled code='0'/>");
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

    // Answers <profile id='I'/>: I's account profile with the session's own details of I over it
    private synchronized void sendProfile(Session session, String id) {
        if (session.user == null || id == null) return;
        Account target = accounts.get(id);
        String[] p = target == null ? new String[] {"", "", "", "", "", "", ""} : target.profile.clone();
        String[] own = accounts.get(session.user).details.get(id);
        if (own != null) {
            for (int i = 0; i < own.length; i++) {
                if (own[i] != null) p[i] = own[i];
            }
        }
        send(session, "<profile id='" + escape(id) + "' first='" + escape(p[0]) + "' last='" + escape(p[1])
                + "' location='" + escape(p[2]) + "' birthday='" + escape(p[3]) + "' phone='" + escape(p[4])
                + "' email='" + escape(p[5]) + "' space='" + escape(p[6]) + "' picture='false'/>");
    }

    // <updateContact id='I' .../>: keeps the present attributes as the session's details of I
    private synchronized void updateContact(Session session, String line) {
        String id = attribute(line, "id");
        if (session.user == null || id == null) return;
        Account account = accounts.get(session.user);
        String[] own = account.details.get(id);
        if (own == null) account.details.put(id, own = new String[5]);
        String[] names = {"first", "last", "location", "birthday", "phone"};
        for (int i = 0; i < names.length; i++) {
            String v = attribute(line, names[i]);
            if (v != null) own[i] = v;
        }
        sendProfile(session, id);
    }

    // <addContact id='I'/>: a request to I's account, or I added at once when it has none
    private synchronized void addContact(Session session, String id) {
        if (session.user == null || id == null || id.length() == 0 || id.equals(session.user)) return;
        Account account = accounts.get(session.user);
        if (hasContact(account, id)) return;
        Account target = accounts.get(id);
        if (target == null) {
            account.contacts.add(new String[] {id, id});
            send(session, "<contactAdded id='" + escape(id) + "' name='" + escape(id) + "' status='6' message=''/>");
            return;
        }
        if (!target.requestsFrom.add(session.user)) return;
        push(id, "<request id='" + escape(session.user) + "' name='" + escape(account.name) + "'/>");
    }

    // <accept id='U'/> or <decline id='U'/>: answers U's request to add the session's account
    private synchronized void answerRequest(Session session, String from, boolean accept) {
        if (session.user == null || from == null) return;
        Account account = accounts.get(session.user);
        if (!account.requestsFrom.remove(from) || !accept) return;
        Account requester = accounts.get(from);
        addEachOther(account, requester, session);
        addEachOther(requester, account, online.get(from));
    }

    // Adds other to the account's list and tells the account's session, if any; holds this
    private void addEachOther(Account account, Account other, Session session) {
        if (hasContact(account, other.user)) return;
        account.contacts.add(new String[] {other.user, other.name});
        if (session != null) {
            send(session, "<contactAdded id='" + escape(other.user) + "' name='" + escape(other.name)
                    + "' status='" + (online.containsKey(other.user) ? 0 : 6) + "' message=''/>");
        }
    }

    private static boolean hasContact(Account account, String id) {
        for (String[] c : account.contacts) {
            if (c[0].equals(id)) return true;
        }
        return false;
    }

    // At sign-in, after the contact lines: the own profile and those of the contacts, where
    // changed, and the presence of signed-in contacts that is not 0; holds this
    private void sendProfiles(Session session, Account account) {
        if (profileChanged(account)) send(session, profileElement(account));
        for (String[] c : account.contacts) {
            Account contact = accounts.get(c[0]);
            if (contact == null) continue;
            if (profileChanged(contact)) send(session, profileElement(contact));
            if (online.containsKey(c[0]) && contact.status != 0) {
                send(session, "<presence id='" + escape(c[0]) + "' status='" + contact.status + "'/>");
            }
        }
    }

    private static boolean profileChanged(Account a) {
        return !a.name.equals(a.displayName) || !a.message.isEmpty();
    }

    private static String profileElement(Account a) {
        return "<profileChanged id='" + escape(a.user) + "' name='" + escape(a.name) + "' message='" + escape(a.message) + "'/>";
    }

    // A setProfile request: stores the name and message, answers and pushes them to the contacts
    private synchronized void changeProfile(Session session, String name, String message) {
        if (session.user == null) return;
        Account a = accounts.get(session.user);
        if (name != null && !name.trim().isEmpty()) a.name = name.trim();
        if (message != null) a.message = message.trim();
        String element = profileElement(a);
        send(session, element);
        pushToContacts(a.user, element);
    }

    // A status request: stores the presence and pushes it to the contacts
    private synchronized void changeStatus(Session session, String status) {
        if (session.user == null) return;
        int s;
        try {
            s = Integer.parseInt(status);
        } catch (NumberFormatException e) {
            return;
        }
        if (s < 0 || s > 6) return;
        accounts.get(session.user).status = s;
        pushPresence(session.user, s);
    }

    private synchronized void announcePicture(Session session, String size) {
        if (session.user == null) return;
        Account a = accounts.get(session.user);
        try {
            a.pictureSize = Integer.parseInt(size);
        } catch (NumberFormatException e) {
            a.pictureSize = -1;
        }
    }

    // The picture's data: stored and sent back when it is the announced size
    private synchronized void storePicture(Session session, String data) {
        if (session.user == null) return;
        Account a = accounts.get(session.user);
        byte[] picture = decode(data);
        int size = a.pictureSize;
        a.pictureSize = -1;
        if (picture == null || picture.length != size || size > 2097152) {
            send(session, "<pictureError/>");
            return;
        }
        a.picture = picture;
        send(session, "<ownPicture data='" + data + "'/>");
    }

    // Sends the element to every signed-in account that has user among its contacts; holds this
    private void pushToContacts(String user, String element) {
        for (Session other : new ArrayList<>(online.values())) {
            if (other.user == null || other.user.equals(user)) continue;
            if (hasContact(accounts.get(other.user), user)) send(other, element);
        }
    }

    // Sends <presence> to every signed-in account that has user among its contacts; holds this
    private void pushPresence(String user, int status) {
        pushToContacts(user, "<presence id='" + escape(user) + "' status='" + status + "'/>");
    }

    /** The mails of the account's folder, oldest first (a copy), for tests. */
    public synchronized List<Mail> mails(String user, String folder) {
        List<Mail> l = new ArrayList<>();
        Account a = accounts.get(user);
        if (a == null) return l;
        for (Mail m : a.mail) {
            if (m.folder.equals(folder)) l.add(m);
        }
        return l;
    }

    // A mail request of a signed-in connection (see MAIL above)
    private synchronized void mailRequest(Session session, String name, String line) {
        if (session.user == null) return;
        Account account = accounts.get(session.user);
        if (name.equals("mailList")) {
            String folder = attribute(line, "folder");
            for (Map.Entry<String, String> f : account.folders.entrySet()) {
                int total = 0, unread = 0;
                for (Mail m : account.mail) {
                    if (m.folder.equals(f.getKey())) {
                        total++;
                        if (!m.read) unread++;
                    }
                }
                send(session, "<folder id='" + escape(f.getKey()) + "' name='" + escape(f.getValue()) + "' total='"
                        + total + "' unread='" + unread + "'/>");
            }
            for (int i = account.mail.size() - 1; i >= 0; i--) {
                Mail m = account.mail.get(i);
                if (m.folder.equals(folder)) send(session, header("mailHeader", m));
            }
            send(session, "<mailListEnd folder='" + escape(folder == null ? "" : folder) + "'/>");
        } else if (name.equals("mailSend")) {
            int n = 0;
            try {
                n = Integer.parseInt(attribute(line, "attachments"));
            } catch (RuntimeException e) {
            }
            session.outgoing = new Outgoing(value(line, "to"), value(line, "cc"), value(line, "subject"),
                    value(line, "body"), "true".equals(attribute(line, "saveSent")), n);
            if (n <= 0) deliver(session, account);
        } else if (name.equals("mailAttach")) {
            Outgoing o = session.outgoing;
            if (o == null) return;
            byte[] data = decode(value(line, "data"));
            o.attachments.add(new Object[] {value(line, "name"), data == null ? new byte[0] : data});
            if (--o.missing <= 0) deliver(session, account);
        } else if (name.equals("folderDelete")) {
            String id = attribute(line, "id");
            if (id == null || !account.folders.containsKey(id) || id.equals("inbox") || id.equals("drafts")
                    || id.equals("sent") || id.equals("spam") || id.equals("trash")) {
                send(session, "<mailError code='403' description='Folder cannot be deleted'/>");
                return;
            }
            account.folders.remove(id);
            account.mail.removeIf(m -> m.folder.equals(id));
            send(session, "<folderDeleted id='" + escape(id) + "'/>");
        } else {
            String id = attribute(line, "id");
            Mail mail = null;
            for (Mail m : account.mail) {
                if (m.id.equals(id)) mail = m;
            }
            if (mail == null) {
                send(session, "<mailError code='404' description='No such mail'/>");
            } else if (name.equals("mailRead")) {
                int size = mail.body.length();
                for (Object[] a : mail.attachments) size += ((byte[]) a[1]).length;
                send(session, "<mail id='" + escape(mail.id) + "' folder='" + escape(mail.folder) + "' from='"
                        + escape(mail.from) + "' to='" + escape(mail.to) + "' cc='" + escape(mail.cc) + "' subject='"
                        + escape(mail.subject) + "' date='" + mail.date + "' read='" + mail.read + "' size='" + size
                        + "' body='" + escape(mail.body) + "'/>");
                for (Object[] a : mail.attachments) {
                    send(session, "<attachment mail='" + escape(mail.id) + "' name='" + escape((String) a[0])
                            + "' size='" + ((byte[]) a[1]).length + "'/>");
                }
                send(session, "<mailEnd id='" + escape(mail.id) + "'/>");
            } else if (name.equals("mailMarkRead")) {
                mail.read = true;
                send(session, "<mailMarked id='" + escape(mail.id) + "'/>");
            } else if (name.equals("mailMove")) {
                String folder = attribute(line, "folder");
                if (folder == null || !account.folders.containsKey(folder)) {
                    send(session, "<mailError code='404' description='No such folder'/>");
                    return;
                }
                mail.folder = folder;
                send(session, "<mailMoved id='" + escape(mail.id) + "' folder='" + escape(folder) + "'/>");
            } else if (name.equals("mailDelete")) {
                account.mail.remove(mail);
                send(session, "<mailDeleted id='" + escape(mail.id) + "'/>");
            }
        }
    }

    // Delivers the session's outgoing mail once its attachments are in; holds this
    private void deliver(Session session, Account sender) {
        Outgoing o = session.outgoing;
        session.outgoing = null;
        List<String> rcpt = new ArrayList<>();
        for (String list : new String[] {o.to, o.cc}) {
            for (String r : list.split(",")) {
                r = r.trim();
                if (r.isEmpty() || rcpt.contains(r)) continue;
                if (!accounts.containsKey(r)) {
                    send(session, "<mailError code='404' description='Unknown recipient " + escape(r) + "'/>");
                    return;
                }
                rcpt.add(r);
            }
        }
        if (rcpt.isEmpty()) {
            send(session, "<mailError code='400' description='No recipient'/>");
            return;
        }
        long now = System.currentTimeMillis();
        String first = null;
        for (String r : rcpt) {
            Mail m = newMail(accounts.get(r), "inbox", sender.user, o, now, false);
            if (first == null) first = m.id;
            push(r, header("newMail", m));
        }
        if (o.saveSent) newMail(sender, "sent", sender.user, o, now, true);
        send(session, "<mailSent id='" + escape(first) + "'/>");
    }

    private Mail newMail(Account owner, String folder, String from, Outgoing o, long date, boolean read) {
        Mail m = new Mail("m" + (++mailCount), folder, from, o.to, o.cc, o.subject, o.body, date, read);
        m.attachments.addAll(o.attachments);
        owner.mail.add(m);
        return m;
    }

    private static String header(String element, Mail m) {
        return "<" + element + " id='" + escape(m.id) + "' folder='" + escape(m.folder) + "' from='" + escape(m.from)
                + "' to='" + escape(m.to) + "' subject='" + escape(m.subject) + "' date='" + m.date + "' read='"
                + m.read + "' attachments='" + m.attachments.size() + "'/>";
    }

    /** The bytes of base64 data, null when it is absent or not base64. */
    private static byte[] decode(String data) {
        try {
            return data == null ? null : Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // The attribute's value, or "" when absent
    private static String value(String line, String name) {
        String v = attribute(line, name);
        return v == null ? "" : v;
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

    /** The date of the seed's mails: 2010-01-04 09:00 UTC, plus a minute per mail. */
    private static final long SEED_DATE = 1262595600000L;

    private static Map<String, Account> readSeed(String path) throws IOException {
        Map<String, Account> accounts = new LinkedHashMap<>();
        int mailCount = 0;
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f[0].equals("account") && f.length == 4) {
                accounts.put(f[1], new Account(f[1], f[2], f[3]));
            } else if (f[0].equals("contact") && f.length == 4 && accounts.containsKey(f[1])) {
                accounts.get(f[1]).contacts.add(new String[] {f[2], f[3]});
            } else if (f[0].equals("profile") && f.length == 9 && accounts.containsKey(f[1])) {
                accounts.get(f[1]).profile = new String[] {f[2], f[3], f[4], f[5], f[6], f[7], f[8]};
            } else if (f[0].equals("mail") && f.length >= 5 && f.length <= 8 && accounts.containsKey(f[1])) {
                Account a = accounts.get(f[1]);
                String folder = f.length > 5 && !f[5].isEmpty() ? f[5] : "inbox";
                Mail m = new Mail("m" + (++mailCount), folder, f[2], a.user, "", f[3], f[4],
                        SEED_DATE + 60000L * mailCount, f.length > 6 && f[6].equals("true"));
                if (f.length > 7 && f[7].indexOf(':') > 0) {
                    int c = f[7].indexOf(':');
                    m.attachments.add(new Object[] {f[7].substring(0, c),
                            f[7].substring(c + 1).getBytes(StandardCharsets.UTF_8)});
                }
                a.mail.add(m);
            } else if (f[0].equals("folder") && f.length == 4 && accounts.containsKey(f[1])) {
                accounts.get(f[1]).folders.put(f[2], f[3]);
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
