package unnamed;

import java.util.Hashtable;

import app.gui.ItMobile;
import app.gui.MainScreen;

/**
 * The chat-session operations on conversations: file transfers, deletion and invitations. It
 * sends the requests through the server connection and keeps the accepted file transfers until
 * their data arrives.
 */
public final class ChatService {
    public static final ChatService instance = new ChatService();

    /** Accepted transfers waiting for their data: id -> Object[]{Conversation, PendingUpload}. */
    private final Hashtable transfers = new Hashtable();

    private ChatService() {
    }

    /** The user refused a file a contact offered in the conversation: the sender is told. */
    public void declineTransfer(Conversation conversation, PendingUpload upload) {
        // State 5 is also what a failed save sets.
        upload.setState((byte) 5);
        UploadService.getInstance().getServerListener().declineFile(upload.id);
    }

    /**
     * The user accepted the file and chose where it goes (upload.path, a file URL): the server
     * is asked for the data, which saveTransfer writes there.
     */
    public void acceptTransfer(Conversation conversation, PendingUpload upload) {
        upload.setState((byte) 0);
        // Stored before the request goes out, so the data finds it in saveTransfer however soon it
        // comes.
        transfers.put(upload.id, new Object[] {conversation, upload});
        UploadService.getInstance().getServerListener().acceptFile(upload.id);
    }

    /**
     * The data of an accepted file arrived: it is written to the file chosen (OutputFile) and
     * the conversation says where it went, or that it failed.
     */
    public void saveTransfer(String id, byte[] data) {
        // Removed on first use: a transfer is saved at most once, and null or unknown ids are
        // ignored.
        Object[] transfer = id == null ? null : (Object[]) transfers.remove(id);
        if (transfer == null) {
            return;
        }
        Conversation conversation = (Conversation) transfer[0];
        PendingUpload upload = (PendingUpload) transfer[1];
        boolean saved = false;
        // Null data counts as a failure: state 5 and a FileNotSaved message.
        if (data != null) {
            // State 2 while writing, then 3 if saved or 5 if not.
            upload.setState((byte) 2);
            OutputFile file = null;
            try {
                file = new OutputFile(upload, upload.path, upload.id, null, upload.from);
                file.write(data);
                saved = true;
            } catch (Throwable e) {
                // IOException or SecurityException: the file can't be written there
                e.printStackTrace();
            } finally {
                if (file != null) {
                    // Disposed even when the write failed.
                    file.dispose();
                }
            }
        }
        upload.setState(saved ? (byte) 3 : (byte) 5);
        MainScreen main = ItMobile.getInstance().session;
        // With no session, no message is added, but the state is still set.
        if (main != null) {
            main.addSystemMessage(conversation, saved
                    ? StringTable.format("FileSaved", new String[] {upload.name, upload.path})
                    : StringTable.format("FileNotSaved", new String[] {upload.name}), false, true, true, true);
        }
    }

    /** The conversation was deleted: the user leaves the chat on the server. */
    public void removeConversation(Conversation conversation) {
        UploadService.getInstance().getServerListener().leaveChat(conversation.getId());
    }

    /** Invites the contact to the conversation the filter stands for. */
    public void inviteContact(ContactFilter conversation, Contact contact) {
        // The filter must be a Conversation; any other kind throws ClassCastException.
        Conversation chat = (Conversation) conversation;
        UploadService.getInstance().getServerListener().invite(chat.getId(), contact.getId(),
                chat.getParticipantList());
    }
}
