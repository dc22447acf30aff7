package unnamed;

/**
 * Contact-list events a ContactList passes to its listeners (contact changed, presence, roster
 * arrived). The sign-in issue declares them, each under one name.
 */
public interface RosterListener {
}
