package unnamed;

import java.util.Vector;

/**
 * The accounts and contact lists of the signed-in services, and the screens that listen to
 * account events. One per application.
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

    /** Adds a screen that listens to account events (sign-in issue gives the events). */
    public void addListener(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removeListener(Object listener) {
        listeners.removeElement(listener);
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
