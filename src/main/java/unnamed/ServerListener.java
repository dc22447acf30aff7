package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * Callback methods implemented by the view to render incoming data.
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
	 * Called when the connection has been lost.
	 */
	void onDisconnect();

	/**
	 * Called when the connection has been restored.
	 */
	void onReconnect();
	
	/**
	 * Called when a system message arrives.
	 */
	void showSystemMessage(byte styleFlags, String html);

	/**
	 * Called when a notice arrives.
	 */
	void showNotice(byte styleFlags, String html);

	/**
	 * Called when a message whose arrival time should be displayed arrives.
	 */
	void showTimedMessage(byte type, String userDIV, String fromName,
			String toName, String userFileItemName,
			String filename, String html, String arrivalTime, Calendar c);

	/**
	 * Called when a user's online status is changed.
	 */
	void setUserOnline(String x, boolean online);

	/**
	 * Called when a private chat message arrives.
	 */
	void showPrivateMessage(String lcName, String ignoreFontSize,
			String urlPath, String origin, String displayName,
			String arrivalTime, String html, Calendar arrivalDate,
			String recentReplyHTML, String visited);

	/**
	 * Called when the user joins a new room.
	 */
	void onUserJoined(String name);

	/**
	 * Called when the user mode arrives.
	 */
	void setMode(byte usernameColour);

	/**
	 * Asks the view whether the named action may run for the given server URL.
	 */
	boolean isAllowed(String action, String privateServerURL);

	/**
	 * Called to clear the whole chat history on screen.
	 */
	void clearHistory();

	/**
	 * Called when a user leaves.
	 */
	void removeUser(String name);

	/**
	 * Called when a user's name is changed.
	 */
	void renameUser(String alias, String newName);
	
	/**
	 * Called when the view needs to reset data.
	 */
	void onRefresh();

	/**
	 * Reports a failure of the named action to the user.
	 */
	void showError(String action);

	/**
	 * Request to save a file locally.
	 */
	public void saveFile(String mime, String fileName, byte[] data);

	/**
	 * May throw IOException, so callers must handle a failed upload rather than assume the
	 * transfer started.
	 */
	public void uploadFile(String host, String port, String sessionID) throws IOException;

	/**
	 * Sets the muted flag on the user.
	 */
	void setMuted(boolean muted);

	/**
	 * Sets locked flag on the current view.
	 */
	void setLocked(boolean locked);
	
	/**
	 * Called when the user wants to hide this view.
	 */
	void onHide();
	
	/**
	 * Called when the user goes back to this view.
	 */
	void onShow();
	
	/**
	 * Prepare for display.
	 */
	void resetView();
	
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
	 * The methods below form the rest of the rendering contract; every listener must implement
	 * them even when a view has nothing to show.
	 */
	void showTitle(String title);
	void setReadOnly(boolean readOnly);
	void showStatus(String status);
	void addEntry(String name, String value);
	void showTransfer(String localFile, String remoteUrl, long length, boolean sending);
	void showDialog(String title, String text, String command1, String text2);
	void setSelected(String str, String text, boolean selected);
	/**
	 * newMessageCount is a plain int, so the view decides how to render zero or large counts.
	 */
	void updateRoster(String str, boolean adminView, String text,
			String displayName, boolean narrowScreen, String tabRequest,
			String callUrl, String recentMessageTime, String tabStatus,
			int newMessageCount);
	void setTitleText(String title, String labelText);
	
	void showPrompt(String command1, String text, String command2);

	/**
	 * The view receives the open stream together with its declared size and mime type.
	 */
	void receiveStream(String mediaItemName, String documentName, String mime, int size, InputStream is);

	void showWarning(String string);

	/**
	 * onResume and onPause mirror the application lifecycle, separate from onShow and onHide,
	 * which follow user navigation.
	 */
	void onResume();
	void onPause();
}
