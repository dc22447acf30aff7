package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import app.gui.ItMobile;

/**
 * One connection to the server over socket://host:port. The wire is UTF-8 text, one XML
 * element with single-quoted attributes a line, in both directions (the stand-in server in
 * stubs/server describes every element). On connect the client sends
 * &lt;hello version='MIDlet-Version' header='true|false'/&gt; and the server answers
 * &lt;welcome/&gt;; the thread then reads the server's lines until the connection ends.
 * 
 * The reader thread hands the sign-in elements (loginOk, loginError, contact, rosterEnd,
 * presence) to AccountStore, keeps loginOk's session id (SettingsStore "Session") and hands
 * command and newVersion to UploadService, which shows them as alerts 24 and 21/22, and the
 * chat elements (message, joined, fileOffer) to AccountStore and fileData to ChatService. A
 * connection that ends without close() is lost: UploadService asks whether to reconnect. The
 * requests of later issues have empty bodies: they send nothing yet.
 */
public final class ServerConnection implements ServerListener, Runnable
{
	private final UploadService service;
	private final String host;
	private final int port;
	private final boolean headerMode;
	
	private StreamConnection socket = null;
	private OutputStream out = null;
	private boolean closed = false;
	/** A login was sent and its answer has not arrived yet. */
	private boolean loginPending = false;
	/** The last login was cancelled (cancelPending): its answers are dropped. */
	private boolean cancelled = false;
	
	ServerConnection(UploadService service, String host, int port, boolean headerMode)
	{
		this.service = service;
		this.host = host;
		this.port = port;
		this.headerMode = headerMode;
	}
	
	/**
	 * Connects, says hello, waits for the welcome and then reads the server's lines. A
	 * connection that fails or ends before the welcome counts as failed.
	 */
	public final void run()
	{
		Reader in;
		try {
			StreamConnection s = (StreamConnection) Connector.open("socket://" + host + ":" + port);
			synchronized (this) {
				socket = s;
				if (closed) throw new IOException("closed");
				out = s.openOutputStream();
			}
			InputStream is = s.openInputStream();
			in = new InputStreamReader(is, "UTF-8");
			
			String version = ItMobile.getInstance().getAppProperty("MIDlet-Version");
			send("<hello version='" + escape(version == null ? "" : version) 
					+ "' header='" + headerMode + "'/>");
			String line = readLine(in);
			if (line == null || !line.startsWith("<welcome")) throw new IOException("no welcome");
		} catch (Exception e) {
			// IOException, or SecurityException/IllegalArgumentException from Connector.open
			e.printStackTrace();
			close();
			service.failed(this);
			return;
		}
		service.connected(this);
		
		try {
			String line;
			while ((line = readLine(in)) != null) {
				try {
					dispatch(line);
				} catch (RuntimeException e) {
					// A bad line or a failing screen must not end the connection
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
		}
		boolean lost;
		synchronized (this) {
			lost = !closed;
		}
		close();
		if (lost) service.lost(this);
	}
	
	/**
	 * Hands one server element to AccountStore. Elements of later issues are ignored.
	 */
	final void dispatch(String line)
	{
		String name = elementName(line);
		AccountStore store = AccountStore.getInstance();
		if (name.equals("loginOk")) {
			if (!takeLoginAnswer()) return;
			String session = attribute(line, "session");
			if (session != null) SettingsStore.saveSession(session);
			store.loggedIn(attribute(line, "user"), attribute(line, "name"));
		} else if (name.equals("loginError")) {
			if (!takeLoginAnswer()) return;
			store.loginFailed(attribute(line, "code"), attribute(line, "description"));
		} else if (name.equals("contact")) {
			if (cancelled) return;
			store.setContact(attribute(line, "id"), attribute(line, "name"), 
					parseStatus(attribute(line, "status")), attribute(line, "message"));
		} else if (name.equals("rosterEnd")) {
			if (cancelled) return;
			store.rosterDone();
		} else if (name.equals("presence")) {
			if (cancelled) return;
			store.presenceChanged(attribute(line, "id"), parseStatus(attribute(line, "status")));
		} else if (name.equals("command")) {
			// The server ended the session: the client signs in again as the code says
			if (cancelled) return;
			SettingsStore.clearSession();
			store.loggedOut();
			service.command(attribute(line, "code"));
		} else if (name.equals("newVersion")) {
			if (cancelled) return;
			service.newVersion(attribute(line, "url"), attribute(line, "message"), 
					"true".equals(attribute(line, "mandatory")));
		} else if (name.equals("message")) {
			if (cancelled) return;
			store.messageReceived(attribute(line, "chat"), attribute(line, "from"), 
					attribute(line, "name"), attribute(line, "text"), attribute(line, "with"));
		} else if (name.equals("joined")) {
			if (cancelled) return;
			store.joined(attribute(line, "chat"), attribute(line, "user"), attribute(line, "name"), 
					attribute(line, "with"));
		} else if (name.equals("fileOffer")) {
			if (cancelled) return;
			store.fileOffered(attribute(line, "chat"), attribute(line, "from"), attribute(line, "name"), 
					attribute(line, "size"), attribute(line, "id"));
		} else if (name.equals("fileData")) {
			if (cancelled) return;
			ChatService.instance.saveTransfer(attribute(line, "id"), fromHex(attribute(line, "data")));
		}
	}
	
	// True when the login answer is for a login still wanted; a cancelled login's answer
	// (and its contact list) is dropped
	private synchronized boolean takeLoginAnswer()
	{
		if (!loginPending) return false;
		loginPending = false;
		return !cancelled;
	}
	
	private static byte parseStatus(String s)
	{
		try {
			return s == null ? (byte)6 : Byte.parseByte(s);
		} catch (NumberFormatException e) {
			return (byte)6;
		}
	}
	
	/**
	 * The element name of a line such as &lt;loginOk .../&gt;, or "".
	 */
	static String elementName(String line)
	{
		int i = line.indexOf('<');
		if (i < 0) return "";
		int j = i + 1;
		while (j < line.length() && " \t/>".indexOf(line.charAt(j)) < 0) j++;
		return line.substring(i + 1, j);
	}
	
	/**
	 * The unescaped value of the single-quoted attribute, or null when absent.
	 */
	static String attribute(String line, String name)
	{
		String key = name + "='";
		int from = 0;
		while (true) {
			int i = line.indexOf(key, from);
			if (i < 0) return null;
			char before = i > 0 ? line.charAt(i - 1) : 'x';
			if (before == ' ' || before == '\t') {
				int start = i + key.length();
				int end = line.indexOf('\'', start);
				if (end < 0) return null;
				return unescape(line.substring(start, end));
			}
			from = i + 1;
		}
	}
	
	static String unescape(String s)
	{
		if (s.indexOf('&') < 0) return s;
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '&') {
				if (s.startsWith("&amp;", i)) { sb.append('&'); i += 5; continue; }
				if (s.startsWith("&lt;", i)) { sb.append('<'); i += 4; continue; }
				if (s.startsWith("&gt;", i)) { sb.append('>'); i += 4; continue; }
				if (s.startsWith("&apos;", i)) { sb.append('\''); i += 6; continue; }
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
	
	/**
	 * Writes one element as one line; dropped when the connection is not open.
	 */
	public final synchronized void send(String element)
	{
		if (out == null) return;
		try {
			out.write((element + "\n").getBytes("UTF-8"));
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	final void close()
	{
		StreamConnection s;
		OutputStream o;
		synchronized (this) {
			closed = true;
			s = socket;
			o = out;
			socket = null;
			out = null;
		}
		try {
			if (o != null) o.close();
		} catch (IOException e) {
		}
		try {
			if (s != null) s.close();
		} catch (IOException e) {
		}
	}
	
	// Returns the next line without its end, or null at the end of the stream
	private static String readLine(Reader in) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') return sb.toString();
			if (c != '\r') sb.append((char) c);
		}
		return sb.length() > 0 ? sb.toString() : null;
	}
	
	// Escapes an attribute value for single quotes
	static String escape(String s)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') sb.append("&amp;");
			else if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '\'') sb.append("&apos;");
			else sb.append(c);
		}
		return sb.toString();
	}
	
	//=== Sign-in and sign-out
	public void login(String user, String password, byte service)
	{
		synchronized (this) {
			loginPending = true;
			cancelled = false;
		}
		send("<login user='" + escape(user == null ? "" : user) + "' password='" 
				+ escape(password == null ? "" : password) + "' service='" + service + "'/>");
	}
	
	/**
	 * Signs in again under the saved session id after a lost connection (UploadService, once
	 * the new connection is welcomed): &lt;resume session='..'/&gt;, answered as a login.
	 */
	final void resume(String session)
	{
		synchronized (this) {
			loginPending = true;
			cancelled = false;
		}
		send("<resume session='" + escape(session) + "'/>");
	}
	
	public void stopSession()
	{
		synchronized (this) {
			loginPending = false;
		}
		SettingsStore.clearSession();
		send("<logout/>");
		AccountStore.getInstance().loggedOut();
	}
	
	public void cancelPending()
	{
		synchronized (this) {
			loginPending = false;
			cancelled = true;
		}
		SettingsStore.clearSession();
		send("<cancel/>");
		AccountStore.getInstance().loggedOut();
	}
	
	/** Closes the connection and ends the MIDlet; stopSession has signed out before. */
	public void finish()
	{
		close();
		ItMobile.getInstance().notifyDestroyed();
	}
	
	/** As finish; the caller (AlertQueue) clears the saved credentials and cache. */
	public void finishAndClear()
	{
		finish();
	}
	
	/**
	 * Reconnect after a lost connection (alert 23): opens a new connection to the same server,
	 * which resumes the saved session; without a saved session it signs in with the login
	 * form's fields.
	 */
	public void resumeSession()
	{
		service.reopen(host, port, headerMode);
	}
	
	//=== Chat (issue 5)
	public void sendMessage(String chatId, String with, String text)
	{
		send("<message chat='" + escape(chatId) + "' with='" + escape(with == null ? "" : with) 
				+ "' text='" + escape(text) + "'/>");
	}
	
	public void invite(String chatId, String user, String with)
	{
		send("<invite chat='" + escape(chatId) + "' user='" + escape(user) + "' with='" 
				+ escape(with == null ? "" : with) + "'/>");
	}
	
	public void leaveChat(String chatId)
	{
		send("<leave chat='" + escape(chatId) + "'/>");
	}
	
	public void acceptFile(String id)
	{
		send("<acceptFile id='" + escape(id) + "'/>");
	}
	
	public void declineFile(String id)
	{
		send("<declineFile id='" + escape(id) + "'/>");
	}
	
	/**
	 * The bytes of a hex string (two digits a byte, as fileData carries a file); null for null
	 * or a malformed string.
	 */
	static byte[] fromHex(String hex)
	{
		if (hex == null || hex.length() % 2 != 0) return null;
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) return null;
			data[i] = (byte) ((hi << 4) | lo);
		}
		return data;
	}
	
	//=== Requests of later issues: nothing is sent yet
	public void retry() {}
	public void acceptRequest(String id) {}
	public void declineRequest(String id) {}
	public void acceptItem(String parentId, String id) {}
	public void rejectItem(String parentId, String id) {}
	public void addContact(byte service, String email, String fromName, String toName,
			String userFileItemName, String contactId, String html, String arrivalTime, Calendar c) {}
	public void showPrivateMessage(String contactId, String ignoreFontSize, String firstName,
			String lastName, String phone, String location, String html, Calendar birthday,
			String recentReplyHTML, String visited) {}
	public void updateProfile(String displayName, String personalMessage) {}
	public void uploadPicture(String fileUrl) throws IOException {}
	public void leave(String contactId) {}
	public void setTurnOnNotifications(boolean on) {}
	public void setNotifyEmailSms(boolean on) {}
	public void setNotifyImSms(boolean on) {}
	public void uploadFile(String caption, String fileName, String fileUrl) throws IOException {}
	public void uploadData(String caption, String fileName, byte[] data) {}
	
	//=== Other declarations of the request API, for later issues
	public void onOpen() {}
	public void showRoomInfo(byte roomType, String iconName, String roomName, byte userCount,
			boolean nameShown, String urlPrefix, boolean kickShown, boolean roomTypeShown,
			boolean topicShown, String emotePrefix, String emoteDefs) {}
	public void showSystemMessage(byte styleFlags, String html) {}
	public void showNotice(byte styleFlags, String html) {}
	public void setUserOnline(String x, boolean online) {}
	public void setMode(byte usernameColour) {}
	public boolean isAllowed(String action, String privateServerURL) { return false; }
	public void showError(String action) {}
	public void onShow() {}
	public void setTopic(String text) {}
	public void clearInput() {}
	public void showTransfer(String localFile, String remoteUrl, long length, boolean sending) {}
	public void showDialog(String title, String text, String command1, String text2) {}
	public void setSelected(String str, String text, boolean selected) {}
	public void updateRoster(String str, boolean adminView, String text, String displayName,
			boolean narrowScreen, String tabRequest, String callUrl, String recentMessageTime,
			String tabStatus, int newMessageCount) {}
	public void showPrompt(String command1, String text, String command2) {}
	public void receiveStream(String mediaItemName, String documentName, String mime, int size,
			InputStream is) {}
	public void showWarning(String string) {}
	public void onResume() {}
	public void onPause() {}
}
