package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The contacts of one service by id, and the screens that listen to contact changes.
 */
public final class ContactList {
    /** Contact by id. */
    private Hashtable contacts = new Hashtable();
    private Vector listeners = new Vector();

    /** The contact with that id, or null. */
    public Contact getContact(String id) {
        return id == null ? null : (Contact) contacts.get(id);
    }

    public void addListener(RosterListener listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removeListener(RosterListener listener) {
        listeners.removeElement(listener);
    }
}
