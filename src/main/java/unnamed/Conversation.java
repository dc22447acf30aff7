package unnamed;

import java.util.Vector;

/**
 * An open chat: its messages, kept until the conversation is deleted. The chat issue fills it.
 */
public final class Conversation {
    /** What the conversation refers to; cleared when the conversation is deleted. */
    public Object reference;
    /** Of MessageItem. */
    private Vector messages = new Vector();

    /** The conversation's messages, oldest first. */
    public MessageItem[] getMessages() {
        MessageItem[] items = new MessageItem[messages.size()];
        messages.copyInto(items);
        return items;
    }
}
