package unnamed;

/**
 * The header of a mail in a folder listing, as a new-mail notice brings it. Its content comes
 * with the mail issue.
 */
public final class MailHeader {
}
