package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * The client's request API: the screens send their requests to the server through these
 * methods (UploadService.getServerListener()); ServerConnection implements it.
 */
public interface ServerListener {

	/**
	 * Called when the connection has been established.
	 */
	void onOpen();
	
	/** 
	 * Called when room information arrives.
	 */
	void showRoomInfo(byte roomType, String iconName, String 
			roomName, byte userCount, boolean nameShown,
			String urlPrefix, boolean kickShown, boolean roomTypeShown,
            boolean topicShown, String emotePrefix, String emoteDefs);
	
	/**
	 * Signs in as user (an e-mail address) with the password on the service (0 Messenger):
	 * sends &lt;login user='..' password='..' service='..'/&gt;. The answer arrives at
	 * AccountStore (loggedIn, setContact.., rosterDone; or loginFailed).
	 */
	void login(String user, String password, byte service);

	/**
	 * Signs out of the session: sends &lt;logout/&gt; and forgets the signed-in account
	 * (AccountStore.loggedOut).
	 */
	void stopSession();

	/**
	 * Resumes the session after the connection was lost.
	 */
	void resumeSession();
	
	/**
	 * Called when a system message arrives.
	 */
	void showSystemMessage(byte styleFlags, String html);

	/**
	 * Called when a notice arrives.
	 */
	void showNotice(byte styleFlags, String html);

	/**
	 * Asks to add a contact on the given service (0 is the default service); the screens pass
	 * the contact's address as email or as contactId and null for the rest.
	 */
	void addContact(byte service, String email, String fromName,
			String toName, String userFileItemName,
			String contactId, String html, String arrivalTime, Calendar c);

	/**
	 * Called when a user's online status is changed.
	 */
	void setUserOnline(String user, boolean online);

	/**
	 * Updates a contact's details; fields left unchanged are passed as null.
	 */
	void updateContact(String contactId, String ignoreFontSize,
			String firstName, String lastName, String phone,
			String location, String html, Calendar birthday,
			String recentReplyHTML, String visited);

	/**
	 * Accepts an incoming request (contact add or authorisation).
	 */
	void acceptRequest(String id);

	/**
	 * Changes the own presence (0 Online .. 5 OutToLunch, 6 Offline): sends
	 * &lt;status status='S'/&gt;; the server tells the signed-in contacts.
	 */
	void setPresence(byte status);

	/**
	 * Asks the view whether the named action may run for the given server URL.
	 */
	boolean isAllowed(String action, String privateServerURL);

	/**
	 * Declines an incoming request.
	 */
	void declineRequest(String id);

	/**
	 * Accepts an offered item or invitation.
	 */
	void acceptItem(String parentId, String id);
	
	/**
	 * Aborts the login in progress: sends &lt;cancel/&gt;; answers that still arrive for that
	 * login are ignored.
	 */
	void cancelPending();

	/**
	 * Reports a failure of the named action to the user.
	 */
	void showError(String action);

	/**
	 * Uploads in-memory data (a camera capture) to Spaces.
	 */
	public void uploadData(String caption, String fileName, byte[] data);

	/**
	 * Uploads a file to Spaces. May throw IOException, so callers must handle a failed upload
	 * rather than assume the transfer started.
	 */
	public void uploadFile(String caption, String fileName, String fileUrl) throws IOException;

	/**
	 * Turns the server-side notifications on or off.
	 */
	void setTurnOnNotifications(boolean on);

	/**
	 * Turns the e-mail SMS notification on or off.
	 */
	void setNotifyEmailSms(boolean on);
	
	/**
	 * Signs out and exits.
	 */
	void finish();
	
	/**
	 * Called when the user goes back to this view.
	 */
	void onShow();
	
	/**
	 * Cancels the automatic subscription; the answer arrives as
	 * SpacesUploadScreen.onSubscriptionCancelled.
	 */
	void cancelSubscription();
	
	/**
	 * Sets the topic for the tab.
	 * @param text The topic text for the tab.
	 */
	void setTopic(String text);

	/**
	 * Removes all contents from the input text box.
	 */
	void clearInput();
	/**
	 * The methods below are the rest of the request API.
	 */
	/**
	 * Uploads the own display picture from a file (a file:/// URL): ProfilePictureSource opens
	 * it here, which fails with IOException (also when the file does not exist),
	 * IllegalArgumentException or SecurityException; a Loader then reads and sends it. The
	 * stored picture comes back as AccountStore.pictureReceived.
	 */
	void uploadPicture(String fileUrl) throws IOException;
	/**
	 * Turns the IM SMS notification on or off.
	 */
	void setNotifyImSms(boolean on);
	/**
	 * Asks for a contact's profile, which arrives as an AccountListener event.
	 */
	void requestProfile(String contactId);
	/**
	 * Rejects an offered item or invitation.
	 */
	void rejectItem(String parentId, String id);
	void showTransfer(String localFile, String remoteUrl, long length, boolean sending);
	void showDialog(String title, String text, String firstCommand, String secondCommand);
	/**
	 * The account of network 0 MSN, 1 Yahoo, 2 AOL or 3 Google Talk changed (NetworkSetupForm):
	 * its user name, password and whether it is used.
	 */
	void setNetworkAccount(byte network, String user, String password, boolean enabled);
	/**
	 * newMessageCount is a plain int, so the view decides how to render zero or large counts.
	 */
	void updateRoster(String str, boolean adminView, String text,
			String displayName, boolean narrowScreen, String tabRequest,
			String callUrl, String recentMessageTime, String tabStatus,
			int newMessageCount);
	/**
	 * Changes the own display name and personal message; null leaves one unchanged, a blank
	 * message clears it. Sends &lt;profile name='..' message='..'/&gt;.
	 */
	void updateProfile(String displayName, String personalMessage);
	
	void showPrompt(String firstCommand, String text, String secondCommand);

	/**
	 * The view receives the open stream together with its declared size and mime type.
	 */
	void receiveStream(String mediaItemName, String documentName, String mime, int size, InputStream is);

	void showWarning(String text);

	/**
	 * onResume and onPause mirror the application lifecycle, separate from onShow and onHide,
	 * which follow user navigation.
	 */
	void onResume();
	void onPause();
	//=== Mail; the answers arrive at the CommandSink

	/** Asks for the folders and the mail headers of the folder: &lt;mailList folder='..'/&gt;. */
	void listMail(String folderId);

	/** Asks for the whole mail: &lt;mailRead id='..'/&gt;. */
	void readMail(String id);

	/** Marks the mail read on the server: &lt;mailMarkRead id='..'/&gt;. */
	void markRead(String id);

	/**
	 * Sends the mail (to, cc, subject, body and the attachments' names and bytes) to its
	 * recipients; saveSent keeps a copy in Sent.
	 */
	void sendMail(MailMessage mail, boolean saveSent);

	/** Moves the mail to the folder. */
	void moveMail(String id, String folderId);

	/** Deletes the mail for good. */
	void deleteMail(String id);

	/** Deletes an own folder with its mails. */
	void deleteFolder(String folderId);

	/**
	 * Sends a chat message: &lt;message chat='..' with='..' text='..'/&gt;. with names the
	 * conversation's other participants (comma-separated), so the server knows a new chat.
	 */
	void sendMessage(String chatId, String with, String text);

	/**
	 * Invites the user to the chat: &lt;invite chat='..' user='..' with='..'/&gt;; everyone in
	 * it, the invited user too, is told &lt;joined/&gt;.
	 */
	void invite(String chatId, String user, String with);

	/**
	 * Leaves the chat (a deleted conversation): &lt;leave chat='..'/&gt;.
	 */
	void leaveChat(String chatId);

	/**
	 * Accepts an offered file: &lt;acceptFile id='..'/&gt;; its data arrives as &lt;fileData/&gt;.
	 */
	void acceptFile(String id);

	/**
	 * Declines an offered file: &lt;declineFile id='..'/&gt;; the sender is told.
	 */
	void declineFile(String id);
}
