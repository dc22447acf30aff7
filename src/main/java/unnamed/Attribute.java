package unnamed;

/**
 * A mail folder; holds the ids of the special folders.
 */
public final class Attribute {
    /** Id of the junk mail folder. */
    public static final String SPAM_FOLDER = "Spam";
    /** Id of the deleted mail folder. */
    public static final String TRASH_FOLDER = "Trash";
}
