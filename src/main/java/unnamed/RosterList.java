package unnamed;

/**
 * The contact list as the server sends it, handed to the roster listeners when it arrives or
 * changes. Its content comes with the contacts issue.
 */
public final class RosterList {
}
