package unnamed;

import java.util.Vector;

import app.gui.ItMobile;
import app.gui.MainScreen;

/**
 * The accounts and contact lists of the signed-in services, and the screens that listen to
 * account events. One per application.
 *
 * The connection's reader thread (ServerConnection) calls loggedIn, loginFailed, setContact,
 * rosterDone, presenceChanged and loggedOut, and the chat events messageReceived, joined
 * and fileOffered; AccountStore keeps the Account and the
 * ContactList of service 0 and tells the registered main screen (onLoggedIn,
 * onLoginFailed, refreshContacts(-1)), the ContactList's RosterListeners
 * (onContactUpdated) and its own AccountListeners (onLoggedOut). These calls come on the
 * reader thread, not the UI thread.
 */
public final class AccountStore {
    private static AccountStore instance;

    /** Account per service code, null when not signed in. */
    private Account[] accounts = new Account[4];
    /** ContactList per service code. */
    private ContactList[] contactLists = new ContactList[4];
    /** Own presence state, 0 Online .. 6 Offline. */
    private byte state = 6;
    private Vector listeners = new Vector();
    private Object mainListener;
    private byte[] picture;
    private String accountId;

    public static synchronized AccountStore getInstance() {
        if (instance == null) {
            instance = new AccountStore();
        }
        return instance;
    }

    private AccountStore() {
        for (int i = 0; i < contactLists.length; i++) {
            contactLists[i] = new ContactList();
        }
    }

    /** The account of the service (0 Messenger), or null when not signed in. */
    public Account getAccount(byte service) {
        return accounts[service];
    }

    /** The contact list of the service. */
    public ContactList getContactList(byte service) {
        return contactLists[service];
    }

    /** Own presence state: 0 Online, 1 Busy, 2 BeRightBack, 3 Away, 4 OnThePhone, 5 OutToLunch, 6 Offline. */
    public byte getState() {
        return state;
    }

    /** The current store; the same as getInstance(). */
    public static AccountStore current() {
        return getInstance();
    }

    /** The account of the kind (service code), or null when not signed in on it. */
    public Account findAccount(byte kind) {
        return kind >= 0 && kind < accounts.length ? accounts[kind] : null;
    }

    //=== Server events (ServerConnection's reader thread)

    /** Signed in as user with the display name: the Account of service 0 is made. */
    public void loggedIn(String user, String name) {
        synchronized (this) {
            contactLists[0].clear();
            accounts[0] = new Account(user, name);
            state = 0;
        }
        MainScreen main = mainScreen();
        if (main != null) main.onLoggedIn();
    }

    /** The sign-in was refused (code 401 wrong password, 404 unknown account). */
    public void loginFailed(String code, String description) {
        synchronized (this) {
            accounts[0] = null;
            state = 6;
        }
        MainScreen main = mainScreen();
        if (main != null) main.onLoginFailed(description);
    }

    /** A contact of the list: added, or updated when its id is known. */
    public void setContact(String id, String name, byte status, String message) {
        if (id == null) return;
        Contact c;
        synchronized (this) {
            Account account = accounts[0];
            if (account == null) return;
            c = contactLists[0].getContact(id);
            if (c == null) {
                c = new Contact(id, (byte)0);
                contactLists[0].put(c);
                account.getContacts().addElement(c);
            }
            c.setDisplayName(name == null || name.length() == 0 ? id : name);
            c.setStatus(status);
            c.personalStatus = message;
        }
        contactLists[0].fireContactUpdated(c);
    }

    /** The contact list is complete: the main screen shows it. */
    public void rosterDone() {
        if (accounts[0] == null) return;
        MainScreen main = mainScreen();
        if (main != null) main.refreshContacts(-1);
    }

    /** A contact's presence changed (0 Online .. 6 Offline). */
    public void presenceChanged(String id, byte status) {
        Contact c;
        synchronized (this) {
            if (accounts[0] == null) return;
            c = contactLists[0].getContact(id);
            if (c == null) return;
            c.setStatus(status);
        }
        contactLists[0].fireContactUpdated(c);
        MainScreen main = mainScreen();
        if (main != null) main.refreshContacts(-1);
    }

    /** Signed out: the account and its contacts are forgotten, and the listeners told. */
    public void loggedOut() {
        synchronized (this) {
            accounts[0] = null;
            contactLists[0].clear();
            state = 6;
        }
        AccountListener[] l = accountListeners();
        for (int i = 0; i < l.length; i++) {
            l[i].onLoggedOut();
        }
    }

    /**
     * A chat message from another account: chat id, sender, the sender's display name, the
     * text and the chat's other participants (comma-separated). The main screen shows it.
     */
    public void messageReceived(String chat, String from, String name, String text, String with) {
        if (accounts[0] == null || chat == null) return;
        MainScreen main = mainScreen();
        if (main != null) main.onMessageReceived(chat, from, name, text, with);
    }

    /** The user joined the chat (invited); with: the chat's participants but the receiver. */
    public void joined(String chat, String user, String name, String with) {
        if (accounts[0] == null || chat == null) return;
        MainScreen main = mainScreen();
        if (main != null) main.onSessionJoined(chat, user, name, with);
    }

    /** A contact offers a file in the chat: its name, size in bytes and the transfer id. */
    public void fileOffered(String chat, String from, String fileName, String size, String id) {
        if (accounts[0] == null || chat == null || id == null) return;
        MainScreen main = mainScreen();
        if (main != null) main.onFileOffer(chat, from, fileName, size, id);
    }

    // The registered main screen (MainScreen registers itself); when none is registered,
    // ItMobile's session
    private MainScreen mainScreen() {
        Object main = mainListener;
        if (main == null) {
            ItMobile app = ItMobile.getInstance();
            return app == null ? null : app.session;
        }
        return main instanceof MainScreen ? (MainScreen) main : null;
    }

    /** The registered main screen (tests). */
    Object getRegistered() {
        return mainListener;
    }

    /**
     * Adds a screen that listens to account events. AccountListeners are told the events
     * (AccountListener); other screens (SpacesUploadScreen) are only kept for their issues.
     */
    public synchronized void addListener(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public synchronized void removeListener(Object listener) {
        listeners.removeElement(listener);
    }

    // The registered AccountListeners, copied so that one may remove itself while it is told
    private synchronized AccountListener[] accountListeners() {
        int n = 0;
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.elementAt(i) instanceof AccountListener) n++;
        }
        AccountListener[] l = new AccountListener[n];
        n = 0;
        for (int i = 0; i < listeners.size(); i++) {
            Object o = listeners.elementAt(i);
            if (o instanceof AccountListener) l[n++] = (AccountListener) o;
        }
        return l;
    }

    /** Sets the main screen as the handler of the session's events. */
    public void register(Object mainScreen) {
        mainListener = mainScreen;
    }

    /** The cached own display picture, or null. */
    public byte[] getPicture() {
        return picture;
    }

    /** The user's Spaces URL; null or empty when the user has no space. */
    public String getAccountId() {
        return accountId;
    }
}
