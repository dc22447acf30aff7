package app.gui;

import unnamed.MailHeader;
import unnamed.MailMessage;

/**
 * The mail screen: folders, the mail list, reading and composing (with drafts and attachments).
 * Only its mode and state are kept so far; the mail issue builds the rest.
 */
public final class MailScreen implements ScreenListener2, BackNavigable {

	// Modes (setMode/isMode)
	public static final int MODE_EDITING = 1;
	public static final int MODE_FILE_RECEIVED = 2;
	public static final int MODE_ATTACHING = 3;
	public static final int MODE_NO_ATTACHMENT = 4;

	// States (setState/isInState)
	public static final int STATE_MAIL_LIST = 1;
	public static final int STATE_COMPOSE = 2;
	public static final int STATE_ADD_CONTACT = 3;
	public static final int STATE_MODIFY_CONTACT = 4;

	// Views (showView)
	public static final int VIEW_INBOX = 0;

	/** The state before the last setState. */
	public short previousState;
	/** The draft was changed since it was last saved. */
	public boolean draftChanged;
	/** A draft waits to be saved. */
	public boolean draftPending;
	public String draftRecipients;
	public String draftText;
	/** Id of the folder shown (see Attribute for the special ones). */
	public String currentFolderId = "";
	/** A file a contact sent has been received. */
	public boolean transferDone;

	private short mode;
	private short state;

	public MailScreen() {
	}

	public final void show() {
	}

	public final void onEvent(byte state) {
	}

	// === Mode and state

	public final boolean isMode(short mode) {
		return this.mode == mode;
	}

	public final void setMode(short mode) {
		this.mode = mode;
	}

	public final boolean isInState(short state) {
		return this.state == state;
	}

	public final void setState(short state) {
		this.previousState = this.state;
		this.state = state;
	}

	// === Session

	/** True once the mail account can be used. */
	public final boolean isMailAvailable() {
		return false;
	}

	/** Registers this screen again for the session's events after the session was reset. */
	public final void attachListener() {
	}

	/** Signs in to mail again; forced even when a session seems alive. */
	public final void relogin(boolean forced) {
	}

	/** Sent mails are kept in the Sent folder (the settings' "save sent mail"). */
	public boolean saveSent = true;

	/** Whether sent mails are kept in the Sent folder. */
	public final void setSaveSent(boolean saveSent) {
		this.saveSent = saveSent;
	}

	// === Folders and list

	/** Deletes the mail with that id, or the selected ones when null; toTrash moves them to the trash. */
	public final void deleteMessages(String id, boolean toTrash) {
	}

	public final void closeFolder(String folderId, boolean refresh) {
	}

	/** Adds a new mail to the list. */
	public final void addMessage(MailHeader header, boolean isNew) {
	}

	public final void refreshList(boolean keepSelection) {
	}

	public final void saveSelection() {
	}

	public final void restoreSelection() {
	}

	/** Shows the mail list with the mail chosen in it. */
	public final void onMailListSelect() {
	}

	public final void showMessageList(boolean refresh) {
	}

	public final void showView(int view) {
	}

	// === Compose

	/** Lays the screen out again if the display size changed. */
	public final void checkScreenResize() {
	}

	public final void refreshCompose() {
	}

	public final void composeNewFromSelection() {
	}

	public final void showModifyContact() {
	}

	public final void showAttachMenu() {
	}

	/** Opens a new mail to the address. */
	public final void sendMail(String toAddress) {
	}

	/** Saves the draft (null: the one being composed) of the service. */
	public final void saveDraft(MailMessage draft, byte service) {
	}

	/** The item (e.g. an attachment) waiting to be added; null drops it. */
	public final void setPendingItem(Object item) {
	}

	// === File browser (attachments)

	public final void onFileSelected(String path, int fileSize) {
	}

	public final void onResult(String folderPath, Object userData) {
	}

	public final void onCancel(Object userData) {
	}
}
