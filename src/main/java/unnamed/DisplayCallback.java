package unnamed;

/**
 * The events of the picture-upload screen (SpacesUploadScreen): the upload's progress and
 * outcome, the automatic subscription, a new version to download and the account's space and
 * session. Screens that implement it and register with AccountStore.addListener are told them
 * by AccountStore, on the connection's reader thread.
 */
public interface DisplayCallback {
	/** Percent (0-100) of the picture the server has received. */
	void onUploadProgress(int percent);

	/** The server stored the picture under the id. */
	void onUploadFinished(String spacesId);

	/**
	 * The upload failed: description (or null) is the server's text, with {0} standing for
	 * state, the picture's name.
	 */
	void onUploadFailed(String state, String description);

	/** The answer to cancelling the automatic subscription: "0" cancelled, else the error code. */
	void onSubscriptionCancelled(String code);

	/** Whether the automatic subscription is active, as checked at sign-in. */
	void onSubscriptionChecked(boolean active);

	/** The automatic subscription changed while signed in. */
	void onSubscriptionUpdated(boolean active);

	/** The server announced a new version of the client to download. */
	void onDownloadStarted();

	/** The account's Spaces URL, null or empty when it has no space. */
	void updateAccountState(String accountId);

	/** Signed in: the session can be ended. */
	void showDisconnectItem();

	/** Signed out. */
	void hideDisconnectItem();
}
