package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;

import app.gui.ContactEditForm;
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
 * command and newVersion to UploadService, which shows them as alerts 24 and 21/22. The
 * contact elements (profile, contactAdded) go to AccountStore too, and the requests (request,
 * offer, suggest) to UploadService, which asks the user with alerts 1, 3/12/13 and 15; the own
 * profile's elements (profileChanged, ownPicture, pictureError), the picture upload's, the
 * subscription's and the space's elements go to AccountStore as well (which tells
 * SpacesUploadScreen through DisplayCallback), and content to CacheRegistry.instance; the
 * chat elements (message, joined, fileOffer) go to AccountStore and fileData to ChatService. A
 * connection that ends without close() is lost: UploadService asks whether to reconnect. The
 * requests with empty bodies send nothing.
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
	/** The mail being read: from &lt;mail&gt; until &lt;mailEnd&gt;, which hands it on. */
	private MailMessage openMail = null;
	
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
			// The socket is stored and the closed check is made under one lock. A close() that ran
			// during Connector.open still ends it, because the IOException here leads to close(),
			// which now sees this socket.
			synchronized (this) {
				socket = s;
				if (closed) throw new IOException("closed");
				out = s.openOutputStream();
			}
			InputStream is = s.openInputStream();
			in = new InputStreamReader(is, "UTF-8");
			
			String version = ItMobile.getInstance().getAppProperty("MIDlet-Version");
			send("<hello version='" + escape(text(version)) 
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
		// Only reached after the welcome line, so failed() and connected() are never both called
		// for one connection.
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
		// Read before close(), which always sets closed. Read after it, every ending would look
		// requested and no reconnect would be offered.
		boolean lost;
		synchronized (this) {
			lost = !closed;
		}
		close();
		if (lost) service.lost(this);
	}
	
	/**
	 * Hands one server element to AccountStore. Unknown elements are ignored.
	 */
	final void dispatch(String line)
	{
		String name = elementName(line);
		AccountStore store = AccountStore.getInstance();
		if (name.equals("loginOk")) {
			if (!takeLoginAnswer()) return;
			String session = attribute(line, "session");
			// The session id is saved before loggedIn so a reconnect can resume it. A loginOk
			// without a session keeps the previous one.
			if (session != null) SettingsStore.saveSession(session);
			store.loggedIn(attribute(line, "user"), attribute(line, "name"));
			// The upload screen's space, subscription and content entry
			send("<spaceInfo/>");
		} else if (name.equals("loginError")) {
			if (!takeLoginAnswer()) return;
			store.loginFailed(attribute(line, "code"), attribute(line, "description"));
		} else if (name.equals("pictureError")) {
			store.pictureFailed();
		} else if (name.equals("subscriptionCancelled")) {
			store.subscriptionCancelled(attribute(line, "code"));
		} else if (name.equals("uploadProgress")) {
			try {
				// A missing or non-numeric percent is ignored, since Integer.parseInt(null) also
				// throws NumberFormatException.
				store.uploadProgress(Integer.parseInt(attribute(line, "percent")));
			} catch (NumberFormatException e) {
			}
		} else if (name.equals("uploadOk")) {
			store.uploadFinished(attribute(line, "id"));
		} else if (name.equals("uploadError")) {
			store.uploadFailed(uploadName, attribute(line, "description"));
		} else if (isCancelled()) {
			// The elements above are answers to requests of their own; the rest belong to the
			// session, and a cancelled login's are dropped
		} else if (name.equals("contact")) {
			store.setContact(attribute(line, "id"), attribute(line, "name"), 
					parseStatus(attribute(line, "status")), attribute(line, "message"));
		} else if (name.equals("rosterEnd")) {
			store.rosterDone();
		} else if (name.equals("presence")) {
			store.presenceChanged(attribute(line, "id"), parseStatus(attribute(line, "status")));
		} else if (name.equals("command")) {
			// The server ended the session: the client signs in again as the code says
			SettingsStore.clearSession();
			store.loggedOut();
			service.command(attribute(line, "code"));
		} else if (name.equals("newVersion")) {
			service.newVersion(attribute(line, "url"), attribute(line, "message"), 
					"true".equals(attribute(line, "mandatory")));
		} else if (name.equals("profile")) {
			store.profileLoaded(attribute(line, "id"), attribute(line, "first"), attribute(line, "last"), 
					attribute(line, "location"), parseDate(attribute(line, "birthday")), 
					attribute(line, "phone"), attribute(line, "email"), null, attribute(line, "space"), 
					"true".equals(attribute(line, "picture")));
		} else if (name.equals("contactAdded")) {
			store.contactAdded(attribute(line, "id"), attribute(line, "name"), 
					parseStatus(attribute(line, "status")), attribute(line, "message"));
		} else if (name.equals("request")) {
			service.request(attribute(line, "id"), attribute(line, "name"));
		} else if (name.equals("offer")) {
			service.offer(attribute(line, "parent"), attribute(line, "id"), attribute(line, "text"), 
					attribute(line, "answer"));
		} else if (name.equals("suggest")) {
			service.suggest(attribute(line, "ids"));
		} else if (name.equals("profileChanged")) {
			store.profileChanged(attribute(line, "id"), attribute(line, "name"), attribute(line, "message"));
		} else if (name.equals("ownPicture")) {
			byte[] picture = data(line);
			// Data that is not base64 counts as a failed picture.
			if (picture == null) store.pictureFailed();
			else store.pictureReceived(picture);
		} else if (name.equals("space")) {
			store.spaceChanged(attribute(line, "url"));
		} else if (name.equals("subscription")) {
			store.subscriptionChanged("true".equals(attribute(line, "active")), true);
		} else if (name.equals("subscriptionUpdate")) {
			store.subscriptionChanged("true".equals(attribute(line, "active")), false);
		} else if (name.equals("content")) {
			String type = attribute(line, "type");
			// A type of "1" or "2" maps to 1 or 2, and anything else to 0.
			CacheRegistry.instance.setEntry((byte)("1".equals(type) ? 1 : "2".equals(type) ? 2 : 0), attribute(line, "text"), 
					attribute(line, "link"), attribute(line, "id"));
		} else if (name.equals("message")) {
			store.messageReceived(attribute(line, "chat"), attribute(line, "from"), 
					attribute(line, "name"), attribute(line, "text"), attribute(line, "with"));
		} else if (name.equals("joined")) {
			store.joined(attribute(line, "chat"), attribute(line, "user"), attribute(line, "name"), 
					attribute(line, "with"));
		} else if (name.equals("fileOffer")) {
			store.fileOffered(attribute(line, "chat"), attribute(line, "from"), attribute(line, "name"), 
					attribute(line, "size"), attribute(line, "id"));
		} else if (name.equals("fileData")) {
			// Data that is not base64 reaches saveTransfer as null.
			ChatService.instance.saveTransfer(attribute(line, "id"), data(line));
		} else {
			dispatchMail(name, line, store.getMailListener());
		}
	}
	
	// The bytes of the line's data attribute (base64; absent counts as empty), null when it is
	// not base64
	private static byte[] data(String line)
	{
		try {
			return Base64.decode(text(attribute(line, "data")));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	// True when the last login was cancelled (cancelPending)
	private synchronized boolean isCancelled()
	{
		return cancelled;
	}
	
	// Hands a mail element to the mail listener (none: dropped)
	private void dispatchMail(String name, String line, CommandSink mail)
	{
		// With no mail listener, every mail element is dropped, including mail and mailEnd, so
		// openMail is not touched.
		if (mail == null) return;
		if (name.equals("folder")) {
			Attribute folder = new Attribute(attribute(line, "id"), attribute(line, "name"), 
					parseInt(attribute(line, "total")), parseInt(attribute(line, "unread")));
			// Folders are numbered 0, 1, 2 in listing order. The count restarts only at mailHeader
			// or mailListEnd.
			mail.onFolder(folder, folderIndex++);
		} else if (name.equals("mailHeader")) {
			folderIndex = 0;
			mail.onMailHeader(parseHeader(line));
		} else if (name.equals("mailListEnd")) {
			folderIndex = 0;
			mail.onListEnd(attribute(line, "folder"));
		} else if (name.equals("newMail")) {
			mail.onNewMail(parseHeader(line));
		} else if (name.equals("mail")) {
			MailMessage m = new MailMessage();
			m.id = attribute(line, "id");
			m.folder = attribute(line, "folder");
			m.from = attribute(line, "from");
			m.to = attribute(line, "to");
			m.cc = attribute(line, "cc");
			m.subject = attribute(line, "subject");
			m.body = attribute(line, "body");
			m.read = "true".equals(attribute(line, "read"));
			m.synced = true;
			Calendar date = Calendar.getInstance();
			date.setTime(new java.util.Date(parseLong(attribute(line, "date"))));
			m.date = date;
			m.size = parseInt(attribute(line, "size"));
			// A second mail before mailEnd replaces the open one, and its attachments are lost.
			openMail = m;
		} else if (name.equals("attachment")) {
			// An attachment with no open mail is ignored.
			if (openMail != null) {
				// Slot [3]: the size in bytes
				openMail.addAttachment(null, attribute(line, "name"), null, null);
				((Object[]) openMail.attachments.lastElement())[3] = new Integer(parseInt(attribute(line, "size")));
			}
		} else if (name.equals("mailEnd")) {
			MailMessage m = openMail;
			// Cleared before the callback, so the listener can start reading another mail.
			openMail = null;
			if (m != null) mail.onMailLoaded(m, m.size);
		} else if (name.equals("mailMarked")) {
			mail.onMailMarked(attribute(line, "id"));
		} else if (name.equals("mailSent")) {
			mail.onMailSent(attribute(line, "id"));
		} else if (name.equals("mailMoved")) {
			mail.onMailMoved(attribute(line, "id"), attribute(line, "folder"));
		} else if (name.equals("mailDeleted")) {
			mail.onMailDeleted(attribute(line, "id"));
		} else if (name.equals("folderDeleted")) {
			mail.onFolderDeleted(attribute(line, "id"));
		} else if (name.equals("mailError")) {
			mail.onMailError(attribute(line, "description"));
		}
	}
	
	/** The position of the next &lt;folder&gt; in the listing being read. */
	private int folderIndex = 0;
	
	private static MailHeader parseHeader(String line)
	{
		MailHeader h = new MailHeader();
		h.id = attribute(line, "id");
		h.folder = attribute(line, "folder");
		h.from = attribute(line, "from");
		h.to = attribute(line, "to");
		h.subject = attribute(line, "subject");
		h.date = parseLong(attribute(line, "date"));
		h.read = "true".equals(attribute(line, "read"));
		h.attachments = parseInt(attribute(line, "attachments"));
		return h;
	}
	
	private static int parseInt(String s)
	{
		try {
			// An absent or malformed number reads as 0.
			return s == null ? 0 : Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	private static long parseLong(String s)
	{
		try {
			// An absent or malformed date reads as 0, which is the epoch in the Calendar built for
			// a mail.
			return s == null ? 0 : Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	// True when the login answer is for a login still wanted; a cancelled login's answer
	// (and its contact list) is dropped
	private synchronized boolean takeLoginAnswer()
	{
		// A login answer is taken once. A second loginOk or loginError with no login pending is
		// dropped, as is one after stopSession or cancelPending.
		if (!loginPending) return false;
		loginPending = false;
		return !cancelled;
	}
	
	private static byte parseStatus(String s)
	{
		try {
			// An absent or non-numeric status becomes 6.
			return s == null ? (byte)6 : Byte.parseByte(s);
		} catch (NumberFormatException e) {
			return (byte)6;
		}
	}
	
	/**
	 * A date of the wire, dd/mm/yyyy, as a Calendar; null when empty or not a date.
	 */
	static Calendar parseDate(String s)
	{
		// Validator must accept the string first, because the three parts go straight to
		// Integer.parseInt.
		if (s == null || !Validator.isValidDate(s)) return null;
		String[] parts = RepaintRegion.split(s, '/');
		Calendar c = Calendar.getInstance();
		// The month is zero-based: "05/03/2001" gives YEAR 2001, MONTH 2 and DAY_OF_MONTH 5. The
		// time-of-day fields keep the current time from getInstance().
		c.set(Calendar.YEAR, Integer.parseInt(parts[2]));
		c.set(Calendar.MONTH, Integer.parseInt(parts[1]) - 1);
		c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[0]));
		return c;
	}
	
	/**
	 * The element name of a line such as &lt;loginOk .../&gt;, or "".
	 */
	static String elementName(String line)
	{
		// Example: "<loginOk session='s'/>" gives "loginOk" and "<rosterEnd/>" gives "rosterEnd".
		// A line without '<' gives "", which matches no element and ends in dispatchMail
		// unhandled.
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
			// A match counts only when a space or tab comes before it. Example: for "id" in
			// "<contact xid='1' id='2'/>" the "xid='" hit is skipped and "2" is returned.
			int i = line.indexOf(key, from);
			if (i < 0) return null;
			char before = i > 0 ? line.charAt(i - 1) : 'x';
			if (before == ' ' || before == '\t') {
				int start = i + key.length();
				// The value ends at the next quote. escape() writes quotes as &apos;, so values
				// never hold a raw one.
				int end = line.indexOf('\'', start);
				if (end < 0) return null;
				return unescape(line.substring(start, end));
			}
			from = i + 1;
		}
	}
	
	static String unescape(String s)
	{
		// Values without '&' are returned as they are.
		if (s.indexOf('&') < 0) return s;
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			// Decoding is one pass, so "a&amp;lt;b" becomes "a&lt;b", not "a<b". An unknown entity
			// such as "&quot;" is kept literally.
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
		// The closed flag and the cleared fields stop any later send() and make a connect in
		// progress fail. The streams are closed after the lock is released, and a second call
		// finds nulls and does nothing.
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
			// A '\r' is dropped, so CRLF and LF line ends both work.
			if (c != '\r') sb.append((char) c);
		}
		// A last line without '\n' is still returned. An empty stream end gives null, which ends
		// the read loop.
		return sb.length() > 0 ? sb.toString() : null;
	}
	
	// Escapes an attribute value for single quotes
	static String escape(String s)
	{
		// Must stay the inverse of unescape(). Double quotes are left alone because only single
		// quotes delimit values.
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
			// The flags are set before the line is sent, so an answer that arrives at once still
			// finds loginPending true.
			loginPending = true;
			cancelled = false;
		}
		send("<login user='" + escape(text(user)) + "' password='" 
				+ escape(text(password)) + "' service='" + service + "'/>");
	}
	
	/**
	 * Signs in again under the saved session id after a lost connection (UploadService, once
	 * the new connection is welcomed): &lt;resume session='..'/&gt;, answered as a login.
	 */
	final void resume(String session)
	{
		synchronized (this) {
			// Set before sending, as in login(), so the resume's loginOk or loginError is taken as
			// a login answer.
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
			// Clearing loginPending and setting cancelled drops both the login answer and the
			// roster that would follow it.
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
		// Closing first sets closed, so the reader thread's end is not reported as a lost
		// connection.
		close();
		ItMobile.getInstance().notifyDestroyed();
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
	
	//=== Contacts: profiles, details, adding, requests
	
	/** Answers a request to add the user (alert 1): &lt;accept id='..'/&gt;. */
	public void acceptRequest(String id)
	{
		send("<accept id='" + escape(id) + "'/>");
	}
	
	/** &lt;decline id='..'/&gt;. */
	public void declineRequest(String id)
	{
		send("<decline id='" + escape(id) + "'/>");
	}
	
	/** Takes an offer (alerts 3, 12): &lt;acceptItem parent='..' id='..'/&gt;. */
	public void acceptItem(String parentId, String id)
	{
		send("<acceptItem parent='" + escape(parentId) + "' id='" + escape(id) + "'/>");
	}
	
	/** Rejects an offer (alerts 12, 13): &lt;rejectItem parent='..' id='..'/&gt;. */
	public void rejectItem(String parentId, String id)
	{
		send("<rejectItem parent='" + escape(parentId) + "' id='" + escape(id) + "'/>");
	}
	
	//=== Own profile
	public void updateProfile(String displayName, String personalMessage)
	{
		// Nothing is sent when both are null. Otherwise only the attributes that are given are
		// sent.
		if (displayName == null && personalMessage == null) return;
		send("<setProfile" + (displayName == null ? "" : " name='" + escape(displayName) + "'")
				+ (personalMessage == null ? "" : " message='" + escape(personalMessage) + "'") + "/>");
	}
	
	public void setPresence(byte status)
	{
		send("<status status='" + status + "'/>");
	}
	
	public void uploadPicture(String fileUrl) throws IOException
	{
		// The loader sends through this connection.
		Loader loader = new Loader(this);
		ProfilePictureSource source = new ProfilePictureSource(loader, fileUrl);
		// A source without input is disposed of, and the call throws before anything is uploaded.
		if (source.input == null) {
			source.dispose();
			throw new IOException("no such file: " + fileUrl);
		}
		loader.upload(source);
	}
	
	//=== Mail
	public void listMail(String folderId)
	{
		send("<mailList folder='" + escape(folderId) + "'/>");
	}
	
	public void readMail(String id)
	{
		send("<mailRead id='" + escape(id) + "'/>");
	}
	
	public void markRead(String id)
	{
		send("<mailMarkRead id='" + escape(id) + "'/>");
	}
	
	/**
	 * &lt;mailSend .. attachments='N'/&gt; and one &lt;mailAttach name='..' data='BASE64'/&gt; per
	 * attachment (slot [1] the name, [2] the bytes), in one go so no other request comes between.
	 */
	public synchronized void sendMail(MailMessage mail, boolean saveSent)
	{
		send("<mailSend to='" + escape(text(mail.to)) + "' cc='" + escape(text(mail.cc)) 
				+ "' subject='" + escape(text(mail.subject)) + "' body='" + escape(text(mail.body)) 
				+ "' saveSent='" + saveSent + "' attachments='" + mail.attachments.size() + "'/>");
		for (int i = 0; i < mail.attachments.size(); i++) {
			Object[] a = (Object[]) mail.attachments.elementAt(i);
			// An attachment without a byte[] in slot [2] is sent with empty data.
			byte[] data = a[2] instanceof byte[] ? (byte[]) a[2] : new byte[0];
			send("<mailAttach name='" + escape(text((String) a[1])) + "' data='" + Base64.encode(data) + "'/>");
		}
	}
	
	public void moveMail(String id, String folderId)
	{
		send("<mailMove id='" + escape(id) + "' folder='" + escape(folderId) + "'/>");
	}
	
	public void deleteMail(String id)
	{
		send("<mailDelete id='" + escape(id) + "'/>");
	}
	
	public void deleteFolder(String folderId)
	{
		send("<folderDelete id='" + escape(folderId) + "'/>");
	}
	
	private static String text(String s)
	{
		return s == null ? "" : s;
	}
	
	//=== Picture upload and the automatic subscription (SpacesUploadScreen)
	
	/** Bytes of the picture a line of &lt;uploadData/&gt; carries. */
	private static final int UPLOAD_CHUNK = 12 * 1024;
	/** The name of the picture being uploaded, for the failure's text. */
	private String uploadName;
	
	/**
	 * Cancels the automatic subscription: &lt;cancelSubscription/&gt;, answered by
	 * &lt;subscriptionCancelled code='..'/&gt; (AccountStore.subscriptionCancelled).
	 */
	public void cancelSubscription()
	{
		send("<cancelSubscription/>");
	}
	
	/**
	 * Reads the file (JSR-75) and uploads its bytes as uploadData does; a file that can't be
	 * opened or read throws here, before anything is sent.
	 */
	public void uploadFile(String caption, String fileName, String fileUrl) throws IOException
	{
		// The whole file is read into memory before the upload thread starts. Both the stream and
		// the file are closed even when a read fails.
		FileConnection file = (FileConnection) Connector.open(fileUrl, Connector.READ);
		byte[] data;
		try {
			InputStream in = file.openInputStream();
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
				data = bytes.toByteArray();
			} finally {
				in.close();
			}
		} finally {
			file.close();
		}
		uploadData(caption, fileName, data);
	}
	
	/**
	 * Uploads the picture on a thread of its own: &lt;upload caption='..' name='..' size='..'/&gt;,
	 * then the bytes in base64, UPLOAD_CHUNK bytes a line (&lt;uploadData data='..'/&gt;), then
	 * &lt;uploadEnd/&gt;. The server answers each line with &lt;uploadProgress percent='..'/&gt; and
	 * the end with &lt;uploadOk id='..'/&gt; or &lt;uploadError code='..' description='..'/&gt;.
	 */
	public void uploadData(final String caption, final String fileName, final byte[] data)
	{
		// Set before the thread starts. uploadError reports this name, so a second upload replaces
		// it.
		uploadName = fileName;
		new Thread() {
			public void run() {
				int size = data == null ? 0 : data.length;
				send("<upload caption='" + escape(text(caption)) + "' name='" 
						+ escape(text(fileName)) + "' size='" + size + "'/>");
				// Example: 30720 bytes gives three lines of 12288, 12288 and 6144 bytes. Each full
				// chunk is 16384 base64 characters. Null or empty data sends upload with size 0
				// and then uploadEnd at once.
				for (int off = 0; off < size; off += UPLOAD_CHUNK) {
					int len = Math.min(UPLOAD_CHUNK, size - off);
					byte[] chunk = new byte[len];
					System.arraycopy(data, off, chunk, 0, len);
					send("<uploadData data='" + Base64.encode(chunk) + "'/>");
				}
				send("<uploadEnd/>");
			}
		}.start();
	}
	
	//=== Chat
	public void sendMessage(String chatId, String with, String text)
	{
		send("<message chat='" + escape(chatId) + "' with='" + escape(text(with)) 
				+ "' text='" + escape(text) + "'/>");
	}
	
	public void invite(String chatId, String user, String with)
	{
		send("<invite chat='" + escape(chatId) + "' user='" + escape(user) + "' with='" 
				+ escape(text(with)) + "'/>");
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
	 * &lt;addContact id='..' service='..'/&gt; with the address given as email, else as
	 * contactId; the contact arrives as contactAdded once the other side accepts.
	 */
	public void addContact(byte service, String email, String fromName, String toName,
			String userFileItemName, String contactId, String html, String arrivalTime, Calendar c)
	{
		// The email is preferred. When both are null nothing is sent.
		String id = (email != null)? email : contactId;
		if (id == null) return;
		send("<addContact id='" + escape(id) + "' service='" + service + "'/>");
	}
	
	/**
	 * &lt;updateContact id='..' .../&gt; with an attribute per changed detail (first, last, phone,
	 * location, birthday as dd/mm/yyyy); the server answers with the new profile.
	 */
	public void updateContact(String contactId, String ignoreFontSize, String firstName,
			String lastName, String phone, String location, String html, Calendar birthday,
			String recentReplyHTML, String visited)
	{
		StringBuffer sb = new StringBuffer("<updateContact id='").append(escape(contactId)).append('\'');
		appendAttribute(sb, "first", firstName);
		appendAttribute(sb, "last", lastName);
		appendAttribute(sb, "phone", phone);
		appendAttribute(sb, "location", location);
		// Left out when null, so the server keeps the stored birthday.
		if (birthday != null) appendAttribute(sb, "birthday", ContactEditForm.formatDate(birthday, false));
		send(sb.append("/>").toString());
	}
	
	// Appends name='value' when the value is not null
	private static void appendAttribute(StringBuffer sb, String name, String value)
	{
		if (value == null) return;
		sb.append(' ').append(name).append("='").append(escape(value)).append('\'');
	}
	
	/** Asks for a contact's profile: &lt;profile id='..'/&gt;, answered by a profile element. */
	public void requestProfile(String contactId)
	{
		send("<profile id='" + escape(contactId) + "'/>");
	}
	
	//=== Notification settings
	public void setTurnOnNotifications(boolean on) {
		sendSetting("turnOnNotifications", on);
	}
	public void setNotifyEmailSms(boolean on) {
		sendSetting("notifyEmailSms", on);
	}
	public void setNotifyImSms(boolean on) {
		sendSetting("notifyImSms", on);
	}
	/** A notification setting of the account: &lt;setting name='..' value='true|false'/&gt;. */
	private void sendSetting(String name, boolean on) {
		send("<setting name='" + name + "' value='" + on + "'/>");
	}
	
	//=== ServerListener's other members, which nothing calls; setNetworkAccount is NetworkSetupForm's
	public void onOpen() {}
	public void showRoomInfo(byte roomType, String iconName, String roomName, byte userCount,
			boolean nameShown, String urlPrefix, boolean kickShown, boolean roomTypeShown,
			boolean topicShown, String emotePrefix, String emoteDefs) {}
	public void showSystemMessage(byte styleFlags, String html) {}
	public void showNotice(byte styleFlags, String html) {}
	public void setUserOnline(String user, boolean online) {}
	public boolean isAllowed(String action, String privateServerURL) { return false; }
	public void showError(String action) {}
	public void onShow() {}
	public void setTopic(String text) {}
	public void clearInput() {}
	public void showTransfer(String localFile, String remoteUrl, long length, boolean sending) {}
	public void showDialog(String title, String text, String firstCommand, String secondCommand) {}
	public void setNetworkAccount(byte network, String user, String password, boolean enabled) {
		send("<network id='" + network + "' user='" + escape(text(user)) + "' password='"
				+ escape(text(password)) + "' enabled='" + enabled + "'/>");
	}
	public void updateRoster(String str, boolean adminView, String text, String displayName,
			boolean narrowScreen, String tabRequest, String callUrl, String recentMessageTime,
			String tabStatus, int newMessageCount) {}
	public void showPrompt(String firstCommand, String text, String secondCommand) {}
	public void receiveStream(String mediaItemName, String documentName, String mime, int size,
			InputStream is) {}
	public void showWarning(String text) {}
	public void onResume() {}
	public void onPause() {}
}
