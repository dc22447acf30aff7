package unnamed;

/**
 * A mail folder: its id, name and mail counts; holds the ids of the special folders, those of
 * the server's standard folders.
 */
public final class Attribute {
    /** Id of the incoming mail folder. */
    public static final String INBOX_FOLDER = "inbox";
    /** Id of the drafts folder; the drafts are kept on the phone (SettingsStore's saved mails). */
    public static final String DRAFTS_FOLDER = "drafts";
    /** Id of the sent mail folder. */
    public static final String SENT_FOLDER = "sent";
    /** Id of the junk mail folder. */
    public static final String SPAM_FOLDER = "spam";
    /** Id of the deleted mail folder. */
    public static final String TRASH_FOLDER = "trash";

    /**
     * Compared by equals with the constants; must not be null, or isStandard throws.
     */
    public String id;
    public String name;
    public int total;
    public int unread;

    public Attribute(String id, String name, int total, int unread) {
        this.id = id;
        this.name = name;
        this.total = total;
        this.unread = unread;
    }

    /** True for the five standard folders, which cannot be deleted. */
    public boolean isStandard() {
        // Case-sensitive, so "Inbox" does not count as standard.
        return id.equals(INBOX_FOLDER) || id.equals(DRAFTS_FOLDER) || id.equals(SENT_FOLDER)
                || id.equals(SPAM_FOLDER) || id.equals(TRASH_FOLDER);
    }
}
