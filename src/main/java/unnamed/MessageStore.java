package unnamed;

/**
 * Where the chat messages of an account are kept; an Account is one.
 */
public interface MessageStore {
    /** Deletes a stored chat message of the given service. */
    void deleteMessage(MessageItem message, byte service);
}
