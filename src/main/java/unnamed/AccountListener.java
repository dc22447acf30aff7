package unnamed;

/**
 * Events of the signed-in account that AccountStore passes to its listeners. Only the events
 * every listener names alike are declared; the sign-in issue gives each of the others one name.
 */
public interface AccountListener {
    /** The own display name changed. */
    void setDisplayName(String name);

    /** A contact was added to the list. */
    void onContactAdded(String contactId, String name);
}
