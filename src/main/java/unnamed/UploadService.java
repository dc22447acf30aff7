package unnamed;

import javax.microedition.lcdui.AlertType;

import app.gui.AlertQueue;
import app.gui.ItMobile;
import app.gui.MainScreen;

/**
 * The connection service: opens the server connection and hands the screens its request API.
 * A failed connection moves on to the next server of the JAD's Servers list, up to the number
 * of servers plus 2 attempts, and then shows the connection error and the reconnect question.
 *
 * The connection's server events that need the user become alerts here: a connection lost
 * while signed in asks whether to reconnect (23), a server command signs in again (24), a new
 * version not offered before is offered (21 mandatory, 22 optional), a request to add the user
 * is answered (1), an offer taken or rejected (3, 12, 13), suggested contacts added (15).
 */
public final class UploadService
{
	/**
	 * Created on the first getInstance call and kept for the life of the MIDlet.
	 */
	private static UploadService instance = null;
	
	private ServerConnection connection = null;
	/**
	 * Failed attempts since the last connection that succeeded.
	 */
	private int failures = 0;
	
	/**
	 * True once the current connection's server has answered.
	 */
	private boolean connected = false;
	
	/**
	 * True from a reconnect (resumeSession) until its connection is welcomed: that connection
	 * resumes the session instead of showing the first screen.
	 */
	private boolean resuming = false;
	
	/**
	 * Synchronized so that screens and connection threads calling at once still share one
	 * instance.
	 */
	public static synchronized UploadService getInstance() {
		if (instance == null) {
			instance = new UploadService();
		}
		return instance;
	}
	
	private UploadService() {
	}
	
	/**
	 * Opens the connection on its own thread and returns at once; a previous connection is
	 * closed first.
	 */
	public final void open(String host, int port, boolean headerMode)
	{
		open(host, port, headerMode, false);
	}
	
	/** Opens a new connection to the server of a lost one; once welcomed it resumes the session. */
	final void reopen(String host, int port, boolean headerMode)
	{
		open(host, port, headerMode, true);
	}
	
	private void open(String host, int port, boolean headerMode, boolean resume)
	{
		// Built outside the lock. Swapping it in under the lock makes it current, so later
		// connected, lost and failed calls from the old connection fail the c != connection check
		// and are dropped.
		ServerConnection c = new ServerConnection(this, host, port, headerMode);
		ServerConnection old;
		synchronized (this) {
			old = connection;
			connection = c;
			// The new connection has not been answered yet.
			connected = false;
			// Only ever set here. It is cleared when a connection is welcomed or the attempts run
			// out, so the retries that failed opens through setServer still resume.
			if (resume) resuming = true;
		}
		// Closed outside the lock, after the swap, so nothing from the old connection is taken as
		// current.
		if (old != null) old.close();
		// The connection runs on its own thread, so open returns before the server answers.
		new Thread(c).start();
	}
	
	/**
	 * The request API of the current connection, null before the first open.
	 */
	public final synchronized ServerListener getServerListener() {
		return connection;
	}
	
	public final synchronized boolean isConnected() {
		return connected;
	}
	
	// Called by the connection's thread once the server has answered the hello: the splash
	// gives way to the first screen
	final void connected(ServerConnection c)
	{
		boolean resume;
		synchronized (this) {
			// A connection replaced by a later open is ignored.
			if (c != connection) return;
			failures = 0;
			connected = true;
			// Read and cleared under the same lock, so only one welcomed connection resumes.
			resume = resuming;
			resuming = false;
		}
		// May be null; both branches below check for it.
		MainScreen session = ItMobile.getInstance().session;
		if (resume) {
			// After a lost connection: the saved session, or else the login form's fields
			String saved = SettingsStore.getSession();
			// An empty saved session counts as none.
			if (saved != null && saved.length() > 0) {
				c.resume(saved);
			} else if (session != null) {
				session.login((byte)0);
			}
			return;
		}
		if (session != null) session.showMain();
	}
	
	// Called by the connection's thread when a welcomed connection ends without close(). While
	// signed in it asks whether to reconnect (alert 23: yes resumes the session, no ends the
	// MIDlet); before sign-in nothing changes.
	final void lost(ServerConnection c)
	{
		synchronized (this) {
			if (c != connection) return;
			connected = false;
		}
		// Without account 0 (before sign-in), the loss only clears connected and asks nothing.
		if (AccountStore.getInstance().getAccount((byte)0) == null) return;
		askReconnect();
	}
	
	// The reconnect question (alert 23)
	private static void askReconnect()
	{
		AlertQueue.getInstance().enqueueAlert(StringTable.get("ConnectionLost"), 
				StringTable.get("ReconnectQuestion"), AlertType.WARNING, StringTable.get("Yes"), 
				StringTable.get("No"), null, (byte)23, null, ItMobile.getInstance().session, (byte)-1);
	}
	
	// A server command (the server ended the session): alert 24 with the code, whose Ok signs
	// in again ("gologin", "1002") or shows the login form
	final void command(String code)
	{
		AlertQueue.getInstance().enqueueAlert(StringTable.get("Messenger"), 
				StringTable.get("SessionEndedByServer"), AlertType.INFO, StringTable.get("Ok"), 
				null, null, (byte)24, code, ItMobile.getInstance().session, (byte)-1);
	}
	
	// A new version: offered once per URL (SettingsStore's build-update records), and kept in
	// the upload screen's menu. Mandatory
	// (21): download (browser, alert 47) or exit; optional (22): download or later.
	final void newVersion(String url, String message, boolean mandatory)
	{
		// Without a URL there is nothing to offer or keep.
		if (url == null || url.length() == 0) return;
		// The upload screen offers the download in its menu (onDownloadStarted)
		AccountStore.getInstance().newVersion(url);
		// Already offered for this URL: no alert.
		if (SettingsStore.containsBuildUpdate(url)) return;
		// An empty or null message falls back to the standard text.
		String text = (message == null || message.length() == 0)? StringTable.get("NewVersionAvailable") : message;
		AlertQueue.getInstance().enqueueAlert(StringTable.get("NewVersion"), text, AlertType.INFO, 
				StringTable.get(mandatory ? "Exit" : "Later"), StringTable.get("Download"), null, 
				(byte)(mandatory ? 21 : 22), new String[] {url, text}, ItMobile.getInstance().session, 
				(byte)-1);
	}
	
	// A request to add the user (alert 1, data the requester's id): Yes accepts, No declines
	final void request(String id, String name)
	{
		// Without an id there is nothing to answer.
		if (id == null) return;
		AlertQueue.getInstance().enqueueAlert(StringTable.get("AddContact"), 
				StringTable.format("ContactRequest", new String[] {(name == null)? id : name, id}), 
				AlertType.CONFIRMATION, StringTable.get("Yes"), StringTable.get("No"), null, (byte)1, 
				id, ItMobile.getInstance().session, (byte)-1);
	}
	
	// An offer (data a MessageItem with its ids): answer "accept" can only be taken (alert 3),
	// "reject" only rejected (alert 13), anything else taken, blocked or rejected (alert 12)
	final void offer(String parentId, String id, String text, String answer)
	{
		MessageItem item = new MessageItem(text, 0, "0", false, false, null);
		item.setIds(parentId, id);
		// A null text shows as an empty message.
		String message = (text == null)? "" : text;
		if ("accept".equals(answer)) {
			AlertQueue.getInstance().enqueueAlert(StringTable.get("Invitation"), message, 
					AlertType.CONFIRMATION, StringTable.get("Accept"), StringTable.get("Close"), null, 
					(byte)3, item, ItMobile.getInstance().session, (byte)-1);
		} else if ("reject".equals(answer)) {
			AlertQueue.getInstance().enqueueAlert(StringTable.get("Invitation"), message, 
					AlertType.CONFIRMATION, StringTable.get("Reject"), StringTable.get("Close"), null, 
					(byte)13, item, ItMobile.getInstance().session, (byte)-1);
		} else {
			AlertQueue.getInstance().enqueueAlert(StringTable.get("Invitation"), message, 
					AlertType.CONFIRMATION, StringTable.get("Accept"), StringTable.get("Block"), 
					StringTable.get("Reject"), (byte)12, item, ItMobile.getInstance().session, (byte)-1);
		}
	}
	
	// Addresses to add (alert 15, data the comma-separated ids): Yes adds each
	final void suggest(String ids)
	{
		// Nothing to suggest for a null or empty list.
		if (ids == null || ids.length() == 0) return;
		AlertQueue.getInstance().enqueueAlert(StringTable.get("AddContact"), 
				StringTable.format("AddContactsQuestion", new String[] {ids}), AlertType.CONFIRMATION, 
				StringTable.get("Yes"), StringTable.get("No"), null, (byte)15, ids, 
				ItMobile.getInstance().session, (byte)-1);
	}
	
	// Called by the connection's thread when the connection could not be opened
	final void failed(ServerConnection c)
	{
		boolean retry;
		synchronized (this) {
			if (c != connection) return;
			// With 3 servers, maxAttempts is 5. Failures 1 to 4 move to the next server, and the
			// 5th shows the error.
			failures++;
			retry = failures < maxAttempts();
			if (!retry) {
				// Reset so that a reconnect from the question starts a fresh count and opens
				// without resuming.
				failures = 0;
				resuming = false;
			}
		}
		if (retry) {
			// Moves through the Servers list as connectServer does and opens the next one
			ItMobile.getInstance().setServer();
		} else {
			// Its Ok leads to the reconnect question (23): yes connects again, no exits
			AlertQueue.getInstance().enqueueAlert(StringTable.get("ConnectionLost"), 
					StringTable.get("ConnectionNotFound"), AlertType.ERROR, StringTable.get("Ok"), 
					null, null, (byte)0, null, null, (byte)-1);
			askReconnect();
		}
	}
	
	// The number of servers in the JAD plus 2
	private static int maxAttempts()
	{
		String servers = ItMobile.getInstance().getAppProperty("Servers");
		// A missing Servers entry counts as one server (3 attempts). "a:1;b:2" splits into 2 (4
		// attempts).
		int n = (servers == null)? 1 : RepaintRegion.split(servers, ';').length;
		return n + 2;
	}
}
