package unnamed;

/**
 * The chat-session operations on conversations: file transfers, deletion and invitations.
 * The chat issue gives them their work.
 */
public final class ChatService {
    public static final ChatService instance = new ChatService();

    private ChatService() {
    }

    /** The user refused a file a contact offered in the conversation. */
    public void declineTransfer(Conversation conversation, PendingUpload upload) {
    }

    /** The conversation was deleted. */
    public void removeConversation(Conversation conversation) {
    }

    /** Invites the contact to the conversation the filter stands for. */
    public void removeParticipant(ContactFilter conversation, Contact contact) {
    }
}
