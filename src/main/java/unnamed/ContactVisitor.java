package unnamed;

/**
 * Receives the groups and contacts SettingsStore.loadContacts reads back from the phone.
 */
public interface ContactVisitor {
    void visitGroup(int recordId, String name, String localId);

    /**
     * One call per stored contact, with its fields and its synced, saved and deleted flags as
     * stored.
     */
    void visitContact(int recordId, String firstName, String contact, String email, String[] membership,
            String localId, String remoteId, boolean synced, boolean saved, boolean deleted, String notes);
}
