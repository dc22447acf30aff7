package unnamed;

/**
 * Contact-list events a ContactList passes to its listeners. The contact-changed event is
 * declared here; ContactListener adds the other contact-list events.
 */
public interface RosterListener {
    /**
     * A contact changed: its presence, display name or personal message. userName is the
     * contact's user name (before a rename), removed is true when it left the list, status is
     * its presence (0 Online .. 6 Offline); the other arguments (capabilities, rooms, login
     * time, group, owner, mentioned) are always 0/false.
     */
    void onContactUpdated(Contact contact, String userName, boolean removed, int status,
            int capabilities, int rooms, int loginTime, byte group, boolean owner, boolean mentioned);
}
