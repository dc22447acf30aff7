package unnamed;

import java.util.Vector;

/**
 * An open chat: its id on the server, the other participants (user ids) and its messages, kept
 * until the conversation is deleted. As a ContactFilter it matches its participants (the
 * contacts that can't be invited again).
 */
public final class Conversation implements ContactFilter {
    /** What the conversation refers to (its page on screen); cleared when the conversation is deleted. */
    public Object reference;
    /** New messages arrived while it was not shown. */
    public boolean unread;
    private final String id;
    /** Of String: the other participants' user ids. */
    private final Vector participants = new Vector();
    /** Of MessageItem. */
    private Vector messages = new Vector();

    public Conversation(String id) {
        this.id = id;
    }

    /** The chat's id on the server. */
    public String getId() {
        return id;
    }

    /** Adds a participant (a user id) unless present. */
    public void addParticipant(String user) {
        // Null, empty and repeated ids are ignored, so each user is listed once.
        if (user != null && user.length() > 0 && !participants.contains(user)) {
            participants.addElement(user);
        }
    }

    /** Adds the participants of a comma-separated list, leaving out own. */
    public void addParticipants(String list, String own) {
        if (list == null) {
            return;
        }
        String[] users = RepaintRegion.split(list, ',');
        for (int i = 0; i < users.length; i++) {
            // A null own matches nobody, and then every user is added.
            if (!users[i].equals(own)) {
                addParticipant(users[i]);
            }
        }
    }

    /** The other participants, comma-separated. */
    public String getParticipantList() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < participants.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(participants.elementAt(i));
        }
        return sb.toString();
    }

    public int getParticipantCount() {
        return participants.size();
    }

    public boolean matches(Contact contact) {
        // Compares ids, so any Contact object with a participant's id matches.
        return participants.contains(contact.getId());
    }

    public void addMessage(MessageItem message) {
        messages.addElement(message);
    }

    /** The conversation's messages, oldest first. */
    public MessageItem[] getMessages() {
        MessageItem[] items = new MessageItem[messages.size()];
        // A new array each call; changing it does not change the conversation.
        messages.copyInto(items);
        return items;
    }
}
