package unnamed;

/**
 * A chat message event passed to the account listeners. It carries no content.
 */
public final class Message {
}
