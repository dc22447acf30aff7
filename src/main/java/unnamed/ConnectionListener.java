package unnamed;

/**
 * Contact and roster change events for a contact screen (ContactScreen), besides those of
 * RosterListener and ContactListener. Nothing sends them.
 */
public interface ConnectionListener {
    void onContactInfoChanged(Contact contact);

    /**
     * roster is the list whose contacts changed.
     */
    void onRosterUpdated(ContactFilter roster);
}
