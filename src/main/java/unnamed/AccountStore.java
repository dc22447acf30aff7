package unnamed;

import java.util.Calendar;
import java.util.Vector;

import app.gui.ItMobile;
import app.gui.MainScreen;

/**
 * The accounts and contact lists of the signed-in services, and the screens that listen to
 * account events. One per application.
 *
 * The connection's reader thread (ServerConnection) calls loggedIn, loginFailed, setContact,
 * rosterDone, presenceChanged, profileLoaded, contactAdded and loggedOut, and the chat events
 * messageReceived, joined and fileOffered; AccountStore keeps the Account and the ContactList
 * of service 0 and tells the registered main screen (onLoggedIn, onLoginFailed,
 * refreshContacts(-1)), the ContactList's RosterListeners (onContactUpdated, and
 * onPresenceChanged to its ContactListeners) and its own AccountListeners (onProfileLoaded,
 * onContactAdded, onLoggedOut). These calls come on the
 * reader thread, not the UI thread.
 */
public final class AccountStore {
    /**
     * Made lazily by getInstance under the class lock, so two threads cannot create two stores.
     */
    private static AccountStore instance;

    /** Account per service code, null when not signed in. */
    private Account[] accounts = new Account[4];
    /** ContactList per service code. */
    private ContactList[] contactLists = new ContactList[4];
    /** Own presence state, 0 Online .. 6 Offline. */
    private byte state = 6;
    /**
     * Holds both AccountListeners and DisplayCallbacks; one object may be both and is then told
     * both kinds of events. Guarded by this.
     */
    private Vector listeners = new Vector();
    /**
     * Read once into a local in mainScreen, so a concurrent register cannot change it between the
     * type test and the cast.
     */
    private Object mainListener;
    /**
     * Kept across sign-out; only loggedIn clears it.
     */
    private byte[] picture;
    /**
     * Holds the Spaces URL from spaceChanged; loggedOut sets it back to null.
     */
    private String accountId;
    /** Told the mail events (MailScreen), or null. */
    private CommandSink mailListener;
    /**
     * Not cleared at sign-out.
     */
    private String newVersionUrl;

    public static synchronized AccountStore getInstance() {
        if (instance == null) {
            instance = new AccountStore();
        }
        return instance;
    }

    private AccountStore() {
        // The lists are made once and never replaced; loggedIn and loggedOut only clear them, so a
        // list held from getContactList stays the live one.
        for (int i = 0; i < contactLists.length; i++) {
            contactLists[i] = new ContactList();
        }
    }

    /** The account of the service (0 Messenger), or null when not signed in. */
    public Account getAccount(byte service) {
        // Codes outside 0..3 throw ArrayIndexOutOfBoundsException; the code here only ever sets
        // service 0.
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

    //=== Server events (ServerConnection's reader thread)

    /** Signed in as user with the display name: the Account of service 0 is made. */
    public void loggedIn(String user, String name) {
        synchronized (this) {
            // The old session's contacts are cleared first, and the new Account gets the same list
            // object.
            contactLists[0].clear();
            accounts[0] = new Account(user, name, contactLists[0]);
            state = 0;
            // The server sends the account's stored picture after loginOk
            picture = null;
        }
        // Screens are told after the lock is released, so no UI code runs while the store's
        // monitor is held.
        MainScreen main = mainScreen();
        if (main != null) main.onLoggedIn();
        DisplayCallback[] d = displayCallbacks();
        for (int i = 0; i < d.length; i++) {
            d[i].showDisconnectItem();
        }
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
        // A null name or an empty one shows the id instead, so id "joe" with name "" is listed as
        // "joe".
        if (id == null) return;
        Contact c;
        synchronized (this) {
            Account account = accounts[0];
            // Contacts that arrive before loggedIn or after loggedOut are dropped.
            if (account == null) return;
            c = contactLists[0].getContact(id);
            if (c == null) {
                c = new Contact(id, (byte)0);
                contactLists[0].put(c);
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
            // Presence for an id not on the list is ignored.
            if (c == null) return;
            c.setStatus(status);
        }
        // Order: RosterListeners, then the ContactListeners, then the main screen's redraw.
        contactLists[0].fireContactUpdated(c);
        contactLists[0].firePresenceChanged(c);
        MainScreen main = mainScreen();
        if (main != null) main.refreshContacts(-1);
    }

    /**
     * A contact's profile arrived: its names, phone and e-mail are kept on the contact of the
     * list (when it is one) and the AccountListeners are told.
     */
    public void profileLoaded(String id, String firstName, String lastName, String location,
            Calendar birthday, String phone, String email, String status, String browserUrl,
            boolean image) {
        if (id == null) return;
        synchronized (this) {
            // Listeners are told even when the id is not on the list; only the stored details need
            // a contact.
            Contact c = contactLists[0].getContact(id);
            if (c != null) c.setDetails(firstName, lastName, phone, email);
        }
        AccountListener[] l = accountListeners();
        for (int i = 0; i < l.length; i++) {
            l[i].onProfileLoaded(id, firstName, lastName, location, birthday, phone, email, status,
                    browserUrl, image);
        }
    }

    /**
     * The server added a contact to the list (an add request was accepted): it joins the list,
     * the AccountListeners are told and the main screen shows the list again.
     */
    public void contactAdded(String id, String name, byte status, String message) {
        if (id == null || accounts[0] == null) return;
        setContact(id, name, status, message);
        AccountListener[] l = accountListeners();
        for (int i = 0; i < l.length; i++) {
            l[i].onContactAdded(id, name);
        }
        MainScreen main = mainScreen();
        if (main != null) main.refreshContacts(-1);
    }

    /**
     * A display name and personal message: the own ones (id is the own user) after a profile
     * request or at sign-in, or a contact's. The own account tells the AccountListeners
     * (setDisplayName, onPersonalMessageChanged); the main screen shows the change.
     */
    public void profileChanged(String id, String name, String message) {
        if (id == null) return;
        Contact c = null;
        boolean own;
        synchronized (this) {
            Account account = accounts[0];
            if (account == null) return;
            // Case-sensitive comparison with the account's user name decides whether this is the
            // own profile.
            own = id.equals(account.getUserName());
            if (own) {
                account.setProfile(name, message);
            } else {
                c = contactLists[0].getContact(id);
                if (c == null) return;
                // A null name or message leaves the old value. An empty name falls back to the id;
                // an empty message clears it.
                if (name != null) c.setDisplayName(name.length() == 0 ? id : name);
                if (message != null) c.personalStatus = message;
            }
        }
        if (own) {
            AccountListener[] l = accountListeners();
            for (int i = 0; i < l.length; i++) {
                // Own names go out as given, with no fallback to the id.
                if (name != null) l[i].setDisplayName(name);
                if (message != null) l[i].onPersonalMessageChanged(message);
            }
        } else {
            contactLists[0].fireContactUpdated(c);
        }
        MainScreen main = mainScreen();
        if (main != null) main.refreshContacts(-1);
    }

    /** The own presence changed (0 Online .. 6 Offline): changeStatus sets it at once. */
    public void setState(byte state) {
        // Stored without a lock or a range check.
        this.state = state;
    }

    /** The server sent the own display picture (after an upload, or the stored one at sign-in). */
    public void pictureReceived(byte[] data) {
        synchronized (this) {
            // The array is kept by reference and the same array goes to every listener; null is
            // accepted.
            picture = data;
        }
        AccountListener[] l = accountListeners();
        for (int i = 0; i < l.length; i++) {
            l[i].setPicture(data);
        }
    }

    /**
     * The upload of a picture failed (the file could not be read, or the server refused it): the
     * listeners show the cached picture again.
     */
    public void pictureFailed() {
        // The cache is left as it was, so listeners read the previous picture back through
        // getPicture.
        AccountListener[] l = accountListeners();
        for (int i = 0; i < l.length; i++) {
            l[i].reloadCachedPicture();
        }
    }

    /** Signed out: the account and its contacts are forgotten, and the listeners told. */
    public void loggedOut() {
        synchronized (this) {
            accounts[0] = null;
            contactLists[0].clear();
            state = 6;
            accountId = null;
        }
        AccountListener[] l = accountListeners();
        for (int i = 0; i < l.length; i++) {
            l[i].onLoggedOut();
        }
        DisplayCallback[] d = displayCallbacks();
        for (int i = 0; i < d.length; i++) {
            d[i].hideDisconnectItem();
            // Null tells the DisplayCallbacks that there is no space.
            d[i].updateAccountState(null);
        }
    }

    /** The signed-in account's Spaces URL ("" when it has no space). */
    public void spaceChanged(String url) {
        synchronized (this) {
            // Ignored when not signed in; "" means the account has no space.
            if (accounts[0] == null) return;
            accountId = url;
        }
        DisplayCallback[] d = displayCallbacks();
        for (int i = 0; i < d.length; i++) {
            d[i].updateAccountState(url);
        }
    }

    /** Percent of the picture being uploaded that the server has received. */
    public void uploadProgress(int percent) {
        DisplayCallback[] d = displayCallbacks();
        for (int i = 0; i < d.length; i++) {
            d[i].onUploadProgress(percent);
        }
    }

    /** The server stored the uploaded picture under the id. */
    public void uploadFinished(String id) {
        DisplayCallback[] d = displayCallbacks();
        for (int i = 0; i < d.length; i++) {
            d[i].onUploadFinished(id);
        }
    }

    /** The upload of the named picture failed with the server's description (or null). */
    public void uploadFailed(String name, String description) {
        DisplayCallback[] d = displayCallbacks();
        for (int i = 0; i < d.length; i++) {
            d[i].onUploadFailed(name, description);
        }
    }

    /**
     * The automatic subscription is active or not: kept in SettingsStore's autoSuscription
     * record; checked (at sign-in) or updated (later).
     */
    public void subscriptionChanged(boolean active, boolean checked) {
        // True saves the record, false deletes it.
        if (active) SettingsStore.saveAutoSubscription("true");
        else SettingsStore.deleteAutoSubscription();
        DisplayCallback[] d = displayCallbacks();
        for (int i = 0; i < d.length; i++) {
            if (checked) d[i].onSubscriptionChecked(active);
            else d[i].onSubscriptionUpdated(active);
        }
    }

    /** The answer to cancelling the automatic subscription ("0" cancelled). */
    public void subscriptionCancelled(String code) {
        DisplayCallback[] d = displayCallbacks();
        for (int i = 0; i < d.length; i++) {
            // Null becomes "" so the callbacks never get null.
            d[i].onSubscriptionCancelled(code == null ? "" : code);
        }
    }

    /** A new version can be downloaded from url: the listeners offer it. */
    public void newVersion(String url) {
        synchronized (this) {
            // Stored before the callbacks, so getNewVersionUrl already returns it inside
            // onDownloadStarted.
            newVersionUrl = url;
        }
        DisplayCallback[] d = displayCallbacks();
        for (int i = 0; i < d.length; i++) {
            d[i].onDownloadStarted();
        }
    }

    /** The URL of the new version the server announced, or null. */
    public String getNewVersionUrl() {
        return newVersionUrl;
    }

    // The registered DisplayCallbacks, copied as accountListeners does
    private synchronized DisplayCallback[] displayCallbacks() {
        // Counts first, then fills, so the array is exactly sized. The lock keeps the vector
        // unchanged between the two passes.
        int n = 0;
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.elementAt(i) instanceof DisplayCallback) n++;
        }
        DisplayCallback[] d = new DisplayCallback[n];
        n = 0;
        for (int i = 0; i < listeners.size(); i++) {
            Object o = listeners.elementAt(i);
            if (o instanceof DisplayCallback) d[n++] = (DisplayCallback) o;
        }
        return d;
    }

    /**
     * A chat message from another account: chat id, sender, the sender's display name, the
     * text and the chat's other participants (comma-separated). The main screen shows it.
     */
    public void messageReceived(String chat, String from, String name, String text, String with) {
        // Chat events are dropped when not signed in or without a chat id.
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
        // A file offer also needs a transfer id.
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
            // Falls back to ItMobile's session only when nothing is registered; it may still be
            // null.
            return app == null ? null : app.session;
        }
        // A registered object that is not a MainScreen gives null, with no fallback.
        return main instanceof MainScreen ? (MainScreen) main : null;
    }

    /** The registered main screen (tests). */
    Object getRegistered() {
        return mainListener;
    }

    /**
     * Adds a screen that listens to account events. AccountListeners are told the events
     * (AccountListener), DisplayCallbacks (SpacesUploadScreen) the upload, subscription,
     * new-version, space and session events.
     */
    public synchronized void addListener(Object listener) {
        // An object added twice stays once, so it is told each event once.
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public synchronized void removeListener(Object listener) {
        // Removing an object that is not registered does nothing.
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
        // Unsynchronized; registering null restores the fallback to ItMobile's session.
        mainListener = mainScreen;
    }

    /** Sets the handler of the mail events (ServerConnection hands them to it). */
    public void setMailListener(CommandSink listener) {
        mailListener = listener;
    }

    /** The handler of the mail events, or null. */
    public CommandSink getMailListener() {
        return mailListener;
    }

    /** The cached own display picture, or null. */
    public byte[] getPicture() {
        // The cached array itself, not a copy.
        return picture;
    }

    /** The user's Spaces URL; null or empty when the user has no space. */
    public String getAccountId() {
        // Null before spaceChanged and after sign-out.
        return accountId;
    }
}
