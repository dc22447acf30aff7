package unnamed;

/**
 * The contact-list events beyond the contact change (RosterListener): contact events, notices,
 * presence and the roster. ContactScreen and ParticipantsForm implement it; ContactList keeps
 * them with its RosterListeners. Only onPresenceChanged and onRosterReceived have a real handler
 * (ContactScreen).
 */
public interface ContactListener extends RosterListener {
    void onTransferProgress(Contact contact, String fileName, int done, int total);

    /**
     * transferId tells apart several transfers with the same contact.
     */
    void onTransferStatus(Contact contact, int transferId, int state, String text);

    void onErrorCode(int code, String title, String text);

    /**
     * Renames arrive as an id and the new name, not as a Contact.
     */
    void onContactRenamed(String contactId, String name);

    void onGroupRenamed(String groupId, String name);

    /** The contact's presence changed. */
    void onPresenceChanged(Contact contact);

    /** The contact list arrived; the filter tells which contacts it holds. */
    void onRosterReceived(ContactFilter roster);
}
