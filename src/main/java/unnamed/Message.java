package unnamed;

/**
 * A chat message event passed to the account listeners. Its content comes with the chat issue.
 */
public final class Message {
}
