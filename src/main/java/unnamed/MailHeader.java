package unnamed;

/**
 * The header of a mail in a folder listing, as a listing or a new-mail notice brings it.
 */
public final class MailHeader {
    public String id;
    /** Id of the folder that holds the mail. */
    public String folder;
    public String from;
    public String to;
    public String subject;
    /** Milliseconds since 1970. */
    public long date;
    public boolean read;
    /** Number of attachments. */
    public int attachments;

    /**
     * Fields start at their defaults: null strings, date 0, unread, 0 attachments.
     */
    public MailHeader() {
    }
}
