package unnamed;

import java.util.Vector;

/**
 * One signed-in account of a service: its own user name, its contacts and its stored chat
 * messages. Built by the sign-in.
 */
public class Account implements MessageStore {
    private String userName;
    private String displayName;
    /** The own personal message, "" when none. */
    private String personalMessage = "";
    private ContactList contacts;
    /** Of MessageItem. */
    private Vector messages = new Vector();

    public Account(String userName, String displayName, ContactList contacts) {
        this.userName = userName;
        this.displayName = displayName;
        this.contacts = contacts;
    }

    /** The own display name the server gave at sign-in or after a profile change. */
    public String getDisplayName() {
        return displayName;
    }

    /** The own personal message, "" when none. */
    public String getPersonalMessage() {
        return personalMessage;
    }

    /** The own display name and personal message changed (the server's profile element). */
    public void setProfile(String displayName, String personalMessage) {
        // A null argument keeps the current value, so either part can change alone.
        if (displayName != null) this.displayName = displayName;
        if (personalMessage != null) this.personalMessage = personalMessage;
    }

    /** The account's own user name. */
    public String getUserName() {
        return userName;
    }

    /** A copy of the account's contacts, of Contact, in the server's order. */
    public Vector getContacts() {
        return contacts.getContacts();
    }

    /** The stored message with that id, or null. */
    public MessageItem getMessage(String id) {
        for (int i = 0; i < messages.size(); i++) {
            MessageItem m = (MessageItem) messages.elementAt(i);
            // A null id never matches, even a message whose own id is null; with duplicate ids the
            // earliest stored one wins.
            if (id != null && id.equals(m.getId())) {
                return m;
            }
        }
        return null;
    }

    /** Stores a chat message (its ids: the conversation and the message). */
    public void addMessage(MessageItem message) {
        // There is no check for a duplicate id, so getMessage would then find the older one.
        messages.addElement(message);
    }

    public void deleteMessage(MessageItem message, byte service) {
        // Removes only the first matching entry and does nothing when it is absent.
        messages.removeElement(message);
    }
}
