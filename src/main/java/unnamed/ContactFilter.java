package unnamed;

/**
 * Picks contacts out of a list, e.g. those already in a conversation.
 */
public interface ContactFilter {
    /** True when the contact is one of those the filter stands for. */
    boolean matches(Contact contact);
}
