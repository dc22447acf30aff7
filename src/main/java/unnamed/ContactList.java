package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The contacts of one service by id, and the screens that listen to contact changes.
 */
public final class ContactList {
    /** Contact by id. */
    private Hashtable contacts = new Hashtable();
    /** The same contacts in the server's order. */
    private Vector order = new Vector();
    /**
     * Of RosterListener, some of them also ContactListener; addListener keeps each only once.
     */
    private Vector listeners = new Vector();

    /** The contact with that id, or null. */
    public Contact getContact(String id) {
        // Hashtable.get throws on a null key, hence the check.
        return id == null ? null : (Contact) contacts.get(id);
    }

    /** The number of contacts. */
    public int size() {
        return contacts.size();
    }

    /** A copy of the contacts, of Contact, in the server's order. */
    public synchronized Vector getContacts() {
        Vector copy = new Vector();
        for (int i = 0; i < order.size(); i++) copy.addElement(order.elementAt(i));
        return copy;
    }

    synchronized void put(Contact contact) {
        // A contact put again under the same id replaces the old one and moves to the end: putting
        // a, b, then a again gives the order b, a.
        Object old = contacts.put(contact.getId(), contact);
        if (old != null) order.removeElement(old);
        order.addElement(contact);
    }

    synchronized void clear() {
        contacts.clear();
        order.removeAllElements();
    }

    /** Tells every listener that the contact changed (presence, name or message). */
    void fireContactUpdated(Contact c) {
        // The listeners are called on the copy, outside the lock.
        Vector copy = listenerCopy();
        for (int i = 0; i < copy.size(); i++) {
            ((RosterListener) copy.elementAt(i)).onContactUpdated(c, c.getUserName(), false,
                    c.getStatus(), 0, 0, 0, (byte)0, false, false);
        }
    }

    /** Tells every ContactListener that the contact's presence changed. */
    void firePresenceChanged(Contact c) {
        Vector copy = listenerCopy();
        for (int i = 0; i < copy.size(); i++) {
            // Plain RosterListeners are not told of presence changes.
            if (copy.elementAt(i) instanceof ContactListener) {
                ((ContactListener) copy.elementAt(i)).onPresenceChanged(c);
            }
        }
    }

    // The listeners, copied so that one may remove itself while it is told
    private synchronized Vector listenerCopy() {
        Vector copy = new Vector();
        for (int i = 0; i < listeners.size(); i++) copy.addElement(listeners.elementAt(i));
        return copy;
    }

    /** Adds a contact-list listener: a RosterListener, or a ContactListener for all its events. */
    public synchronized void addListener(RosterListener listener) {
        // Adding a listener twice is harmless: it is still told each event once.
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public synchronized void removeListener(RosterListener listener) {
        listeners.removeElement(listener);
    }
}
