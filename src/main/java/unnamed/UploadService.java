package unnamed;

import javax.microedition.lcdui.AlertType;

import app.gui.AlertQueue;
import app.gui.ItMobile;
import app.gui.MainScreen;

/**
 * The connection service: opens the server connection and hands the screens its request API.
 * A failed connection moves on to the next server of the JAD's Servers list, up to the number
 * of servers plus 2 attempts, and then shows the connection error.
 */
public final class UploadService
{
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
		ServerConnection c = new ServerConnection(this, host, port, headerMode);
		ServerConnection old;
		synchronized (this) {
			old = connection;
			connection = c;
			connected = false;
		}
		if (old != null) old.close();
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
		synchronized (this) {
			if (c != connection) return;
			failures = 0;
			connected = true;
		}
		MainScreen session = ItMobile.getInstance().session;
		if (session != null) session.showMain();
	}
	
	// Called by the connection's thread when the connection could not be opened
	final void failed(ServerConnection c)
	{
		boolean retry;
		synchronized (this) {
			if (c != connection) return;
			failures++;
			retry = failures < maxAttempts();
			if (!retry) failures = 0;
		}
		if (retry) {
			// Moves through the Servers list as connectServer does and opens the next one
			ItMobile.getInstance().setServer();
		} else {
			AlertQueue.getInstance().enqueueAlert(StringTable.get("ConnectionLost"), 
					StringTable.get("ConnectionNotFound"), AlertType.ERROR, StringTable.get("Ok"), 
					null, null, (byte)0, null, ItMobile.getInstance().session, (byte)-1);
		}
	}
	
	// The number of servers in the JAD plus 2
	private static int maxAttempts()
	{
		String servers = ItMobile.getInstance().getAppProperty("Servers");
		int n = (servers == null)? 1 : RepaintRegion.split(servers, ';').length;
		return n + 2;
	}
}
