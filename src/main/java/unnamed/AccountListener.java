package unnamed;

import java.util.Calendar;

/**
 * Events of the signed-in account that AccountStore passes to its listeners (ContactScreen,
 * ContactEditForm, ProfileEditor). Only the profile (onProfileLoaded) and the own picture
 * (setPicture, reloadCachedPicture) have a real handler; the others are empty.
 */
public interface AccountListener {
    /**
     * A contact's profile arrived: id, first and last name, location, birthday, phone, email,
     * status, Spaces URL, and whether the contact has a display picture.
     */
    void onProfileLoaded(String id, String firstName, String lastName, String location,
            Calendar birthday, String phone, String email, String status, String browserUrl,
            boolean image);

    /** The own profile arrived. */
    void onOwnProfileLoaded(String firstName, String lastName, String location, Calendar birthday,
            boolean male, int age, boolean visible, String phone, String email, String url);

    /** The bytes of the own display picture arrived. */
    void setPicture(byte[] data);

    /** A chat message. */
    void onMessage(Message message);

    /**
     * Listeners the store tells are told from a copied array in registration order, so a handler
     * may remove itself from AccountStore while it is being told.
     */
    void onLoginStateChanged(byte state, String message, boolean success, boolean retry);

    void onServerMessage(byte type, String title, String text, boolean urgent);

    void onMessageReceived(String sessionId, String from, String name, String text, String format,
            String color, boolean offline);

    void onFileOffer(String sessionId, String from, String fileName, String size, String cookie,
            boolean accepted);

    void onSearchResult(String query, boolean done, boolean more, String[] results);

    void onOfflineMessage(String from, String date, String subject, String text);

    void onSessionJoined(String sessionId, boolean group, String contactId);

    void onTypingNotification(String contactId, String sessionId, boolean typing);

    void onParticipants(String sessionId, String[] contactIds);

    void onInvitation(String from, String to, String text);

    void onChatMessage(String sessionId, String from, String text);

    /** A contact was added to the list. */
    void onContactAdded(String contactId, String name);

    void onAuthorizationRequest(String contactId, String message);

    void onNudge(String contactId, String sessionId);

    void onEmailNotification(String from, String subject);

    void onInvitationAccepted(String contactId, String sessionId);

    void onContactRemoved(String contactId);

    void onError(String message);

    /** The own display name changed. */
    void setDisplayName(String name);

    void onContactBlocked(String contactId);

    /**
     * AccountStore tells this only for the own account, only when the message is not null, and on
     * the connection's reader thread.
     */
    void onPersonalMessageChanged(String text);

    void onSessionEnded(String sessionId);

    void onGroupsReceived(String[] groups);

    void onConnectionLost(boolean reconnect);

    void onConnectionState(byte state);

    void onDisconnected();

    /**
     * Told after AccountStore has already cleared the account, the contacts and the state, so
     * getAccount(0) is null here.
     */
    void onLoggedOut();

    void onSessionClosed();

    void onLoginStarted();

    /** The own display picture cached in AccountStore (getPicture) changed. */
    void reloadCachedPicture();

    /** Whether the listener is a modal screen; all return false. */
    boolean isModal();
}
