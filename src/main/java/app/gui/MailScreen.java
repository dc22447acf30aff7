package app.gui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import unnamed.Account;
import unnamed.AccountStore;
import unnamed.Attribute;
import unnamed.CacheRegistry;
import unnamed.CaptionField;
import unnamed.Color;
import unnamed.CommandItem;
import unnamed.CommandListener;
import unnamed.CommandSink;
import unnamed.ContactItem;
import unnamed.ContactVisitor;
import unnamed.ContainerForm;
import unnamed.FontCatalog;
import unnamed.GameScreen;
import unnamed.HeaderPanel;
import unnamed.ItemListener;
import unnamed.LabelItem;
import unnamed.ListItem;
import unnamed.MailHeader;
import unnamed.MailMessage;
import unnamed.MenuList;
import unnamed.ScreenState;
import unnamed.SectionedList;
import unnamed.SelectionListener;
import unnamed.SettingsStore;
import unnamed.SoundPlayer;
import unnamed.SpacerItem;
import unnamed.StringTable;
import unnamed.UiWidget;
import unnamed.UploadService;
import unnamed.Validator;
import unnamed.WrappedTextItem;

/**
 * The mail screen: the folders, the mail list of a folder, reading, composing (with drafts and an
 * attachment) and the address book. It is the handler of the server's mail events (CommandSink),
 * which come on the connection's thread. Drafts are kept on the phone (SettingsStore's saved
 * mails) and make up the Drafts folder; the other folders come from the server.
 */
public final class MailScreen implements FileBrowserCallback, BackNavigable, CommandSink, CommandListener,
		ItemListener, ScreenListener, SelectionListener {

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

	/** Largest attachment, in bytes. */
	private static final int MAX_ATTACHMENT = 1048576;

	// Commands of the soft menus
	private static final byte CMD_OPEN = 1;
	private static final byte CMD_NEW = 2;
	private static final byte CMD_REPLY = 3;
	private static final byte CMD_MARK = 4;
	private static final byte CMD_DELETE = 5;
	private static final byte CMD_DELETE_MARKED = 6;
	private static final byte CMD_FOLDERS = 7;
	private static final byte CMD_BOOK = 8;
	private static final byte CMD_BACK = 9;
	private static final byte CMD_SEND = 10;
	private static final byte CMD_ADD_ADDRESS = 11;
	private static final byte CMD_ATTACH = 12;
	private static final byte CMD_SAVE_DRAFT = 13;
	private static final byte CMD_DELETE_FOLDER = 14;
	private static final byte CMD_BOOK_ADD = 15;
	private static final byte CMD_BOOK_CHANGE = 16;
	private static final byte CMD_BOOK_REMOVE = 17;
	private static final byte CMD_BOOK_USE = 18;
	private static final byte CMD_ADDRESS_SAVE = 19;

	/** The state before the last setState. */
	public short previousState;
	/** The draft was changed since it was last saved. */
	public boolean draftChanged;
	/** A draft waits to be saved. */
	public boolean draftPending;
	public String draftRecipients;
	public String draftText;
	/** Id of the folder shown (see Attribute for the special ones). */
	public String currentFolderId = Attribute.INBOX_FOLDER;
	/** A file a contact sent has been received. */
	public boolean transferDone;

	private short mode;
	private short state;
	public boolean saveSent = true;

	private GameScreen canvas;
	/** The view on the canvas and its soft menu. */
	private UiWidget currentView;
	private MenuList currentMenu;

	/** The folders of the last listing, of Attribute, in the server's order. */
	private Vector folders = new Vector();
	/** The mails of the current folder, of MailHeader, newest first. */
	private Vector headers = new Vector();
	/** Ids of the marked mails. */
	private Hashtable marked = new Hashtable();
	/** The row of the list selected before an alert (saveSelection). */
	private int savedSelection = -1;

	private HeaderPanel listPanel;
	private SectionedList mailList;
	private MenuList listMenu;
	/**
	 * The index of "Delete folder" in listMenu, kept so refreshList can show or hide that entry.
	 */
	private int deleteFolderItem;

	private HeaderPanel folderPanel;
	private SectionedList folderList;
	private MenuList folderMenu;

	private HeaderPanel readPanel;
	private MenuList readMenu;
	/** The mail open in the read view. */
	private MailMessage openMail;

	private HeaderPanel composePanel;
	private MenuList composeMenu;
	/**
	 * The index of "Attach file" in composeMenu, which showAttachMenu selects.
	 */
	private int attachItem;
	private CaptionField toField, ccField, subjectField, bodyField;
	private LabelItem attachmentLabel;
	private ContainerForm composeForm;
	/** The attachment to send: {null, name, bytes, null, null}, or null. */
	private Object[] attachment;
	/** Id of the saved draft being edited, or null. */
	private String draftId;

	private HeaderPanel bookPanel;
	private SectionedList bookList;
	private MenuList bookMenu;
	/** The book's entries, of Object[]{Integer record id, name, address, String[] groups, local id}. */
	private Vector book = new Vector();
	/** The book was opened from compose: choosing an address puts it into To. */
	private boolean bookPicking;

	private HeaderPanel addressPanel;
	private MenuList addressMenu;
	private CaptionField nameField, addressField;
	/** The entry being changed (STATE_MODIFY_CONTACT), or null for a new one. */
	private Object[] editedEntry;

	public MailScreen() {
		this.canvas = ItMobile.getCanvas();
		attachListener();
	}

	/** Shows the current mail view (the inbox the first time). */
	public final void show() {
		// Every showing of this screen puts the application into mail mode, and onNewMail reads
		// that mode.
		ItMobile.getInstance().mode = ScreenMode.MAIL;
		if (currentView == null) {
			showView(VIEW_INBOX);
			return;
		}
		// The view and menu that display or a handler last stored are the ones shown.
		ItMobile.getInstance().showOnCanvas(currentView, currentMenu);
	}

	public final void onEvent(byte state) {
	}

	private void display(UiWidget view, MenuList menu, int screenState) {
		currentView = view;
		currentMenu = menu;
		// The screen state is set before show, so the canvas sees the new state along with the new
		// view.
		ScreenState.getInstance().state = (byte) screenState;
		show();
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
		// The previous state is recorded even when the state does not change.
		this.previousState = this.state;
		this.state = state;
	}

	// === Session

	/** True once the mail account can be used: signed in. */
	public final boolean isMailAvailable() {
		return AccountStore.getInstance().getAccount((byte) 0) != null;
	}

	/** Registers this screen again for the session's mail events after the session was reset. */
	public final void attachListener() {
		AccountStore.getInstance().setMailListener(this);
	}

	/** Asks the server again for the folder shown; forced also drops what is shown. */
	public final void relogin(boolean forced) {
		attachListener();
		if (forced) {
			// Drops the rows and marks first, so a stale list is not kept while the new listing
			// comes.
			headers.removeAllElements();
			marked.clear();
		}
		if (isMailAvailable()) {
			requestFolder();
		}
	}

	/** Whether sent mails are kept in the Sent folder. */
	public final void setSaveSent(boolean saveSent) {
		this.saveSent = saveSent;
	}

	/** The signed-in address, under which the drafts are saved ("" when signed out). */
	static String owner() {
		Account account = AccountStore.getInstance().getAccount((byte) 0);
		return account == null ? "" : account.getUserName();
	}

	// === Folders and list

	/**
	 * Deletes the mail with that id, or the marked ones when null. toTrash moves them to the trash,
	 * except in spam and trash, where they are deleted for good; drafts are deleted on the phone.
	 */
	public final void deleteMessages(String id, boolean toTrash) {
		Vector ids = new Vector();
		if (id != null) {
			ids.addElement(id);
		} else {
			// Only marked ids that are still rows of the list are taken, in list order.
			for (int i = 0; i < headers.size(); i++) {
				String m = ((MailHeader) headers.elementAt(i)).id;
				if (marked.containsKey(m)) {
					ids.addElement(m);
				}
			}
		}
		// Mails in spam or trash are deleted for good even when toTrash is set.
		boolean move = toTrash && !currentFolderId.equals(Attribute.SPAM_FOLDER)
				&& !currentFolderId.equals(Attribute.TRASH_FOLDER);
		for (int i = 0; i < ids.size(); i++) {
			String m = (String) ids.elementAt(i);
			// The mark goes at once. For a server folder the row stays until onMailMoved or
			// onMailDeleted removes it.
			marked.remove(m);
			if (currentFolderId.equals(Attribute.DRAFTS_FOLDER)) {
				// Drafts live only on the phone: the record and the row go at once, and the server
				// is not asked.
				SettingsStore.deleteMail(m);
				removeHeader(m);
			} else if (move) {
				UploadService.getInstance().getServerListener().moveMail(m, Attribute.TRASH_FOLDER);
			} else {
				UploadService.getInstance().getServerListener().deleteMail(m);
			}
		}
		// Makes sure listPanel and mailList exist before refreshList and before they become the
		// current view.
		buildList();
		if (currentFolderId.equals(Attribute.DRAFTS_FOLDER)) {
			// Only the Drafts folder changes here. Server folders repaint when their events come.
			refreshList(true);
		}
		// The list becomes the current view without being shown. The alert that asked for the
		// deletion shows it afterwards.
		currentView = listPanel;
		currentMenu = listMenu;
	}

	/** The folder is gone: the inbox takes its place, shown at once when show is true. */
	public final void closeFolder(String folderId, boolean show) {
		// Walks backwards so that removing an element does not skip the one after it.
		for (int i = folders.size() - 1; i >= 0; i--) {
			if (((Attribute) folders.elementAt(i)).id.equals(folderId)) {
				folders.removeElementAt(i);
			}
		}
		if (currentFolderId.equals(folderId)) {
			// The shown folder is gone: the inbox is emptied and repainted before its listing is
			// asked for.
			currentFolderId = Attribute.INBOX_FOLDER;
			headers.removeAllElements();
			marked.clear();
			refreshList(false);
			requestFolder();
		}
		currentView = listPanel;
		currentMenu = listMenu;
		if (show) {
			show();
		}
	}

	/** Counts a new mail in its folder; adds it to the top of the list when it is the folder shown. */
	public final void addMessage(MailHeader header, boolean isNew) {
		// A mail already in the list changes neither the list nor the counts.
		if (indexOf(header.id) >= 0) {
			return;
		}
		if (currentFolderId.equals(header.folder)) {
			// Inserted at index 0 to keep the list newest first.
			headers.insertElementAt(header, 0);
		}
		Attribute folder = folder(header.folder);
		// Counts change only for a new mail in a folder of the last listing.
		if (folder != null && isNew) {
			folder.total++;
			if (!header.read) {
				folder.unread++;
			}
		}
	}

	/** Builds the rows of the mail list again; keepSelection keeps the selected row. */
	public final void refreshList(boolean keepSelection) {
		// refreshList can run before the list was ever shown (for example from a server event), so
		// the list is built first.
		buildList();
		// The selection is read before clearAll empties the list.
		int selected = keepSelection ? mailList.getSelectedIndex() : -1;
		// exitBusy is in finally, so an exception cannot leave the canvas busy.
		canvas.enterBusy();
		try {
			mailList.clearAll();
			mailList.appendSection("", "", false);
			for (int i = 0; i < headers.size(); i++) {
				mailList.addItem("", new MailRow((MailHeader) headers.elementAt(i), marked));
			}
			if (headers.size() > 0) {
				mailList.showCurrent();
				// Clamped to the last row. For example, row 5 of a list that now has 3 rows
				// becomes row 2. Row 0 and -1 are not passed on.
				if (selected > 0) {
					mailList.setItemSelected("", selected < headers.size() ? selected : headers.size() - 1);
				}
			}
			Attribute folder = folder(currentFolderId);
			// A folder missing from the listing shows its id as the label and no counts.
			listPanel.setLabel(folder != null ? folder.name : currentFolderId);
			listPanel.setValue(folder != null ? " (" + folder.unread + "/" + folder.total + ")" : null);
			// Only a folder that is not a standard one can be deleted, so only then is the menu
			// entry offered.
			if (folder != null && !folder.isStandard()) {
				listMenu.showItem(deleteFolderItem);
			} else {
				listMenu.hideItem(deleteFolderItem);
			}
			listPanel.invalidate();
		} finally {
			canvas.exitBusy();
		}
		// Repaints only when the list is on screen.
		if (currentView == listPanel) {
			canvas.release();
		}
	}

	/** Keeps the selected row of the list (before an alert). */
	public final void saveSelection() {
		if (mailList != null) {
			savedSelection = mailList.getSelectedIndex();
		}
	}

	/** Selects the row saveSelection kept. */
	public final void restoreSelection() {
		// A saved row past the end of the list (after deletions) is ignored.
		if (mailList != null && savedSelection >= 0 && savedSelection < headers.size()) {
			mailList.setItemSelected("", savedSelection);
			canvas.release();
		}
	}

	/** Shows the mail list of the folder as it is (e.g. back from an alert). */
	public final void onMailListSelect() {
		showMessageList(false);
	}

	/** Shows the mail list of the current folder; refresh asks the server for it again. */
	public final void showMessageList(boolean refresh) {
		buildList();
		setState((short) STATE_MAIL_LIST);
		if (refresh) {
			requestFolder();
		}
		// Every list view (mail list, folders, book, read view, address form) uses screen state
		// 18.
		display(listPanel, listMenu, 18);
	}

	/** Opens a folder's list; VIEW_INBOX: the inbox. */
	public final void showView(int view) {
		if (view == VIEW_INBOX) {
			openFolder(Attribute.INBOX_FOLDER);
		}
	}

	private void openFolder(String folderId) {
		// Switching folders drops the old rows and marks. Reopening the same folder keeps them
		// until its listing arrives.
		if (!folderId.equals(currentFolderId)) {
			headers.removeAllElements();
			marked.clear();
		}
		currentFolderId = folderId;
		// Repaints before the request, so the rows of the previous folder are not shown under the
		// new folder.
		refreshList(false);
		showMessageList(true);
	}

	/**
	 * Asks for the current folder: the server lists its mails (and all folders); the drafts are
	 * read from the phone, and the folders asked from the server.
	 */
	private void requestFolder() {
		if (currentFolderId.equals(Attribute.DRAFTS_FOLDER)) {
			// Drafts come from the phone. The server is still asked so that the folders and their
			// counts are listed, and onListEnd ignores its Drafts mails.
			loadDrafts();
			UploadService.getInstance().getServerListener().listMail(Attribute.DRAFTS_FOLDER);
		} else {
			UploadService.getInstance().getServerListener().listMail(currentFolderId);
		}
	}

	/** The drafts saved on the phone become the list, newest first. */
	private void loadDrafts() {
		Vector saved = SettingsStore.loadSavedMails(owner(), (byte) 0, owner());
		headers.removeAllElements();
		for (int i = 0; i < saved.size(); i++) {
			MailMessage m = (MailMessage) saved.elementAt(i);
			if (!Attribute.DRAFTS_FOLDER.equals(m.folder)) {
				continue;
			}
			MailHeader h = new MailHeader();
			h.id = m.id;
			h.folder = m.folder;
			h.from = m.from;
			h.to = m.to;
			h.subject = m.subject;
			// MailHeader dates are milliseconds, as MailRow reads them back through new Date.
			h.date = m.date.getTime().getTime();
			// Drafts always count as read, so they never show the unread image.
			h.read = true;
			h.attachments = m.attachments.size();
			int at = 0;
			// Insertion keeping the newest first. A draft whose date equals another's goes after
			// it. For example, dates 300, 100 and a new 200 give 300, 200, 100.
			while (at < headers.size() && ((MailHeader) headers.elementAt(at)).date >= h.date) {
				at++;
			}
			headers.insertElementAt(h, at);
		}
		refreshList(false);
	}

	private void buildList() {
		// Built once. Later calls only return.
		if (listPanel != null) {
			return;
		}
		canvas.enterBusy();
		mailList = new SectionedList(null, null, true);
		mailList.appendSection("", "", false);
		mailList.setListener(this);
		listPanel = panel(StringTable.get("Inbox"), mailList);
		listMenu = new MenuList(this);
		listMenu.leftCommand = new CommandItem(null, StringTable.get("Open"), null, null, (byte) -1, CMD_OPEN);
		listMenu.addItem(null, StringTable.get("Open"), null, null, (byte) -1, CMD_OPEN);
		listMenu.addItem(null, StringTable.get("NewMail"), null, null, (byte) -1, CMD_NEW);
		listMenu.addItem(null, StringTable.get("Reply"), null, null, (byte) -1, CMD_REPLY);
		listMenu.addItem(null, StringTable.get("Mark"), null, null, (byte) -1, CMD_MARK);
		listMenu.addItem(null, StringTable.get("Delete"), null, null, (byte) -1, CMD_DELETE);
		listMenu.addItem(null, StringTable.get("DeleteMarked"), null, null, (byte) -1, CMD_DELETE_MARKED);
		listMenu.addItem(null, StringTable.get("Folders"), null, null, (byte) -1, CMD_FOLDERS);
		deleteFolderItem = listMenu.addItem(null, StringTable.get("DeleteFolder"), null, null, (byte) -1,
				CMD_DELETE_FOLDER);
		listMenu.addItem(null, StringTable.get("AddressBook"), null, null, (byte) -1, CMD_BOOK);
		listMenu.addItem(null, StringTable.get("Back"), null, null, (byte) -1, CMD_BACK);
		// Hidden until refreshList finds that the folder shown is an own folder.
		listMenu.hideItem(deleteFolderItem);
		canvas.exitBusy();
	}

	/** A view of the mail look: the header strip over a form holding the widget. */
	private HeaderPanel panel(String label, UiWidget content) {
		HeaderPanel panel = new HeaderPanel();
		ItMobile.applyMailTheme(panel);
		panel.setLabel(label);
		ContainerForm form = new ContainerForm(null, false, true, (byte) 1, true);
		form.add(new SpacerItem(2), true, false, 0, 0);
		form.add(content, true, true, 0, 0);
		form.layout();
		panel.setChild(form);
		return panel;
	}

	private void showFolders() {
		if (folderPanel == null) {
			canvas.enterBusy();
			folderList = new SectionedList(null, null, true);
			folderList.setListener(this);
			folderPanel = panel(StringTable.get("Folders"), folderList);
			folderMenu = new MenuList(this);
			folderMenu.leftCommand = new CommandItem(null, StringTable.get("Open"), null, null, (byte) -1, CMD_OPEN);
			folderMenu.rightCommand = new CommandItem(null, StringTable.get("Back"), null, null, (byte) -1, CMD_BACK);
			canvas.exitBusy();
		}
		// The rows are rebuilt on every showing, so the counts are current.
		refreshFolders();
		setState((short) STATE_MAIL_LIST);
		display(folderPanel, folderMenu, 18);
	}

	public final void refreshFolders() {
		// Before the first showFolders there is no list to fill.
		if (folderList == null) {
			return;
		}
		Vector rows = new Vector();
		for (int i = 0; i < folders.size(); i++) {
			Attribute f = (Attribute) folders.elementAt(i);
			Vector lines = new Vector();
			// For example, a folder "Work" with 2 unread of 7 mails gives "Work (2/7)".
			lines.addElement(f.name + " (" + f.unread + "/" + f.total + ")");
			rows.addElement(lines);
		}
		fillList(folderList, folderPanel, rows);
	}

	/** Fills a one-section list with a row per element of rows, each a Vector of its lines. */
	private void fillList(SectionedList list, HeaderPanel panel, Vector rows) {
		canvas.enterBusy();
		try {
			list.clearAll();
			list.appendSection("", "", false);
			for (int i = 0; i < rows.size(); i++) {
				Vector lines = (Vector) rows.elementAt(i);
				ListItem row = new ListItem(null, false, lines.size());
				row.entries = lines;
				list.addItem("", row);
			}
			if (rows.size() > 0) {
				list.showCurrent();
			}
		} finally {
			canvas.exitBusy();
		}
		// Repaints only when that panel is on screen.
		if (currentView == panel) {
			canvas.release();
		}
	}

	private Attribute folder(String id) {
		for (int i = 0; i < folders.size(); i++) {
			Attribute f = (Attribute) folders.elementAt(i);
			if (f.id.equals(id)) {
				return f;
			}
		}
		return null;
	}

	private int indexOf(String id) {
		for (int i = 0; i < headers.size(); i++) {
			if (((MailHeader) headers.elementAt(i)).id.equals(id)) {
				return i;
			}
		}
		return -1;
	}

	private void removeHeader(String id) {
		int i = indexOf(id);
		if (i < 0) {
			return;
		}
		// The folder counts follow the removal: the total always drops, and unread drops only when
		// the mail was unread.
		MailHeader h = (MailHeader) headers.elementAt(i);
		headers.removeElementAt(i);
		marked.remove(id);
		Attribute f = folder(h.folder);
		if (f != null) {
			f.total--;
			if (!h.read) {
				f.unread--;
			}
		}
	}

	/** The header of the selected row, or null. */
	private MailHeader selectedHeader() {
		if (mailList == null) {
			return null;
		}
		Object row = mailList.getSelectedItem();
		// A row that is not a MailRow (or no selection) gives null.
		return row instanceof MailRow ? ((MailRow) row).header : null;
	}

	// === Reading

	private void openMail(MailHeader header) {
		if (Attribute.DRAFTS_FOLDER.equals(currentFolderId)) {
			// A draft is read from the phone into the compose fields, not from the server.
			openDraft(header.id);
		} else {
			UploadService.getInstance().getServerListener().readMail(header.id);
		}
	}

	private void showMail(MailMessage mail) {
		openMail = mail;
		canvas.enterBusy();
		try {
			ContainerForm form = new ContainerForm(null, false, true, (byte) 1, true);
			Integer font = FontCatalog.defaultFont;
			form.add(new SpacerItem(2), true, false, 0, 0);
			form.add(new LabelItem(StringTable.get("From") + " " + text(mail.from), 0, -1, font, false), true, false, 0, 0);
			form.add(new LabelItem(StringTable.get("To") + " " + text(mail.to), 0, -1, font, false), true, false, 0, 0);
			if (mail.cc != null && mail.cc.length() > 0) {
				form.add(new LabelItem(StringTable.get("Cc") + " " + mail.cc, 0, -1, font, false), true, false, 0, 0);
			}
			form.add(new LabelItem(StringTable.get("Subject") + " " + text(mail.subject), 0, -1, font, false), true, false, 0, 0);
			form.add(new LabelItem(StringTable.get("Date") + " " + formatDate(mail.date), 0, -1, font, false), true, false, 0, 0);
			form.add(new SpacerItem(4), true, false, 0, 0);
			Vector body = new Vector();
			body.addElement(text(mail.body));
			Color black = new Color(0, 0, 0);
			Color white = new Color(255, 255, 255);
			form.add(new WrappedTextItem(null, body, black, white, white, white), true, true, 0, 0);
			if (mail.attachments.size() > 0) {
				form.add(new SpacerItem(4), true, false, 0, 0);
				form.add(new LabelItem(StringTable.get("Attachments"), 0, -1, font, false), true, false, 0, 0);
				for (int i = 0; i < mail.attachments.size(); i++) {
					Object[] a = (Object[]) mail.attachments.elementAt(i);
					// a[1] is the attachment's name. a[3], when set, is shown as its size in
					// bytes.
					form.add(new LabelItem(a[1] + (a[3] != null ? " (" + a[3] + " B)" : ""), 0, -1, font, false),
							true, false, 0, 0);
				}
			}
			form.layout();
			if (readPanel == null) {
				readPanel = new HeaderPanel();
				ItMobile.applyMailTheme(readPanel);
				readMenu = new MenuList(this);
				readMenu.leftCommand = new CommandItem(null, StringTable.get("Reply"), null, null, (byte) -1, CMD_REPLY);
				readMenu.addItem(null, StringTable.get("Reply"), null, null, (byte) -1, CMD_REPLY);
				readMenu.addItem(null, StringTable.get("Delete"), null, null, (byte) -1, CMD_DELETE);
				readMenu.addItem(null, StringTable.get("Back"), null, null, (byte) -1, CMD_BACK);
			}
			readPanel.setLabel(text(mail.subject));
			readPanel.setChild(form);
			readPanel.invalidate();
		} finally {
			canvas.exitBusy();
		}
		display(readPanel, readMenu, 18);
	}

	private static String formatDate(Calendar c) {
		if (c == null) {
			return "";
		}
		// Calendar.MONTH starts at 0, hence the + 1. two pads to two digits, for example 9:05
		// gives 09:05.
		return c.get(Calendar.YEAR) + "-" + two(c.get(Calendar.MONTH) + 1) + "-" + two(c.get(Calendar.DAY_OF_MONTH))
				+ " " + two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE));
	}

	private static String two(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	// === Compose

	/** Lays the current view out again if the display size changed. */
	public final void checkScreenResize() {
		// A width that differs from the canvas side width means the display size changed, so the
		// view is laid out again.
		if (currentView != null && currentView.getWidth() != canvas.getSideWidth()) {
			currentView.invalidate();
		}
	}

	/** Shows the mail being written again (after the symbol picker or an alert). */
	public final void refreshCompose() {
		if (composePanel == null) {
			// Nothing was ever composed: this opens an empty new mail instead.
			compose(null, null, null, null);
			return;
		}
		showCompose();
	}

	/** Shows the form of a new address of the book again, with what was typed. */
	public final void composeNewFromSelection() {
		showAddressForm();
	}

	/** Shows the form of the address being changed again, with what was typed. */
	public final void showModifyContact() {
		showAddressForm();
	}

	/** Shows the mail being written with its menu open at "Attach file". */
	public final void showAttachMenu() {
		showCompose();
		canvas.enterBusy();
		// Opens the menu with the attach entry selected, sized to the whole canvas.
		composeMenu.setState(1);
		composeMenu.selectItem(attachItem);
		composeMenu.areaWidth = canvas.getCanvasWidth();
		composeMenu.areaHeight = canvas.getCanvasHeight();
		canvas.exitBusy();
		canvas.setCurrent(composeMenu);
	}

	/**
	 * Opens a new mail to the address: an empty draft to it, in the compose state.
	 */
	public final void sendMail(String toAddress) {
		ItMobile.getInstance().mode = ScreenMode.MAIL;
		compose(toAddress, null, null, null);
	}

	/**
	 * Saves the draft (null: the one being composed) on the phone, in the Drafts folder of the
	 * signed-in account, under the service's records.
	 */
	public final void saveDraft(MailMessage draft, byte service) {
		if (draft == null) {
			if (composePanel == null) {
				return;
			}
			draft = composed();
			if (draftId == null) {
				// The id is made once per draft ("d" and the time in ms). Later saves of the same
				// mail reuse it.
				draftId = "d" + System.currentTimeMillis();
			}
			draft.id = draftId;
		}
		// Whatever the draft had, it is stored as a read mail in Drafts, from the signed-in
		// address.
		draft.folder = Attribute.DRAFTS_FOLDER;
		draft.from = owner();
		draft.read = true;
		// Null bcc and replyTo are stored as "".
		if (draft.bcc == null) {
			draft.bcc = "";
		}
		if (draft.replyTo == null) {
			draft.replyTo = "";
		}
		SettingsStore.saveMail(owner(), draft, service);
		draftPending = false;
		draftChanged = false;
		draftRecipients = null;
		draftText = null;
		// After a save nothing is pending, so a later back from compose does not ask again unless
		// the mail is edited again.
		mode = 0;
		// The Drafts count is set before the list and folders are repainted.
		countDrafts();
		if (Attribute.DRAFTS_FOLDER.equals(currentFolderId)) {
			loadDrafts();
		}
		refreshFolders();
	}

	/** The item (the attachment) waiting to be added; null drops it. */
	public final void setPendingItem(Object item) {
		// The item must be an Object[] laid out as the attachment field describes, or null.
		attachment = (Object[]) item;
		updateAttachmentLabel();
	}

	/** Opens compose with the fields given (null: empty), as a new mail. */
	private void compose(String to, String cc, String subject, String body) {
		buildCompose();
		toField.setText(to);
		ccField.setText(cc);
		subjectField.setText(subject);
		bodyField.setText(body);
		attachment = null;
		// A new mail has no draft id. openDraft sets the id after this call because this call
		// clears it.
		draftId = null;
		draftChanged = false;
		mode = 0;
		updateAttachmentLabel();
		showCompose();
	}

	private void openDraft(String id) {
		Vector saved = SettingsStore.loadSavedMails(owner(), (byte) 0, owner());
		for (int i = 0; i < saved.size(); i++) {
			MailMessage m = (MailMessage) saved.elementAt(i);
			if (m.id.equals(id)) {
				compose(m.to, m.cc, m.subject, m.body);
				draftId = id;
				return;
			}
		}
	}

	private void showCompose() {
		setState((short) STATE_COMPOSE);
		// Compose uses screen state 13. The list views use 18.
		display(composePanel, composeMenu, 13);
	}

	private void buildCompose() {
		if (composePanel != null) {
			return;
		}
		int width = canvas.getSideWidth();
		Integer font = FontCatalog.defaultFont;
		canvas.enterBusy();
		composeForm = new ContainerForm(null, false, true, (byte) 1, true);
		toField = field(width);
		ccField = field(width);
		subjectField = field(width);
		bodyField = field(width);
		attachmentLabel = new LabelItem("", 0, -1, font, false);
		composeForm.add(new LabelItem(StringTable.get("To"), 0, -1, font, false), true, false, 0, 0, 1);
		composeForm.add(toField, true, true, 0, 0);
		composeForm.add(new LabelItem(StringTable.get("Cc"), 0, -1, font, false), true, false, 0, 0, 1);
		composeForm.add(ccField, true, true, 0, 0);
		composeForm.add(new LabelItem(StringTable.get("Subject"), 0, -1, font, false), true, false, 0, 0, 1);
		composeForm.add(subjectField, true, true, 0, 0);
		composeForm.add(new LabelItem(StringTable.get("Body"), 0, -1, font, false), true, false, 0, 0, 1);
		composeForm.add(bodyField, true, true, 0, 0);
		// The attachment label must stay the last item, since updateAttachmentLabel replaces the
		// last item.
		composeForm.add(attachmentLabel, true, false, 0, 0);
		composeForm.layout();
		composePanel = new HeaderPanel();
		ItMobile.applyMailTheme(composePanel);
		composePanel.setLabel(StringTable.get("NewMail"));
		composePanel.setChild(composeForm);
		composeMenu = new MenuList(this);
		composeMenu.leftCommand = new CommandItem(null, StringTable.get("Send"), null, null, (byte) -1, CMD_SEND);
		composeMenu.addItem(null, StringTable.get("Send"), null, null, (byte) -1, CMD_SEND);
		composeMenu.addItem(null, StringTable.get("AddAddress"), null, null, (byte) -1, CMD_ADD_ADDRESS);
		attachItem = composeMenu.addItem(null, StringTable.get("AttachFile"), null, null, (byte) -1, CMD_ATTACH);
		composeMenu.addItem(null, StringTable.get("SaveMail"), null, null, (byte) -1, CMD_SAVE_DRAFT);
		composeMenu.addItem(null, StringTable.get("Back"), null, null, (byte) -1, CMD_BACK);
		canvas.exitBusy();
	}

	private CaptionField field(int width) {
		CaptionField f = new CaptionField(null, 0, width, ItemListScreen.getInstance());
		f.setListener(this);
		return f;
	}

	private void updateAttachmentLabel() {
		if (attachmentLabel == null) {
			return;
		}
		String name = attachment == null ? "" : StringTable.get("Attachments") + " " + attachment[1];
		int at = composeForm.getItemCount() - 1;
		// The label is replaced with a new item, and the field points at the item the form now
		// holds.
		composeForm.setItem(at, new LabelItem(name, 0, -1, FontCatalog.defaultFont, false), true, false, 0, 0, 0);
		attachmentLabel = (LabelItem) composeForm.getItemAt(at);
		composeForm.layout();
	}

	/** The mail in the compose fields. */
	private MailMessage composed() {
		MailMessage m = new MailMessage();
		m.to = toField.getText();
		m.cc = ccField.getText();
		m.subject = subjectField.getText();
		m.body = bodyField.getText();
		Calendar now = Calendar.getInstance();
		now.setTime(new Date());
		m.date = now;
		if (attachment != null) {
			m.attachments.addElement(attachment);
			// The mail's size is the attachment's byte count.
			m.size = ((byte[]) attachment[2]).length;
		}
		return m;
	}

	private void send() {
		MailMessage m = composed();
		// A To of only blanks is refused with alert 33. Nothing is sent and the fields stay as
		// typed.
		if (m.to.trim().length() == 0) {
			AlertQueue.getInstance().enqueueAlert(StringTable.get("InputError"), StringTable.get("NoRecipient"),
					AlertType.WARNING, StringTable.get("Ok"), null, null, (byte) 33, null, this, (byte) -1);
			return;
		}
		UploadService.getInstance().getServerListener().sendMail(m, saveSent);
		if (draftId != null) {
			// A sent draft is removed from the phone once the send is handed to the server.
			SettingsStore.deleteMail(draftId);
		}
		leaveCompose();
		showMessageList(true);
	}

	/** The compose fields are left: nothing is pending any more. */
	private void leaveCompose() {
		draftChanged = false;
		draftPending = false;
		draftRecipients = null;
		draftText = null;
		mode = 0;
		attachment = null;
		draftId = null;
	}

	/** Back from compose: an edited mail asks whether to keep it as a draft (alert 26). */
	private void backFromCompose() {
		// Commits the field being edited, so the texts read below include it.
		CaptionField.commit();
		boolean edited = draftChanged;
		if (edited) {
			draftPending = true;
			// The recipients and text are kept for the handler of alert 26.
			draftRecipients = toField.getText();
			draftText = bodyField.getText();
		}
		setState((short) STATE_MAIL_LIST);
		buildList();
		currentView = listPanel;
		currentMenu = listMenu;
		// The list becomes the current view without showing it. Alert 26 is shown first when
		// asked.
		ScreenState.getInstance().state = 18;
		if (edited) {
			AlertQueue.getInstance().enqueueAlert(StringTable.get("SaveMail"), StringTable.get("AskSaveDraft"),
					AlertType.WARNING, StringTable.get("Yes"), StringTable.get("No"), null, (byte) 26, null, this,
					(byte) -1);
		} else {
			// An unedited mail is left at once: nothing stays pending.
			leaveCompose();
			show();
		}
	}

	/** Attach: the file browser (alert 46), unless the mail has its attachment already. */
	private void attach() {
		// The payload of alert 46 is TRUE when a file may be chosen, and FALSE when the mail
		// already has its attachment.
		boolean free = attachment == null;
		// State 14 holds the alert queue while the browser is open, and no save-draft question
		// comes after this alert.
		ScreenState.getInstance().state = 14;
		AlertQueue.getInstance().enqueueAlert(StringTable.get("AttachFile"),
				StringTable.get(free ? "AttachChoose" : "AttachOnlyOne"), AlertType.INFO, StringTable.get("Ok"), null,
				null, (byte) 46, free ? Boolean.TRUE : Boolean.FALSE, this, (byte) -1);
	}

	// === File browser (attachments)

	/** The browser's file: read into the attachment (too large: alert 40). */
	public final void onFileSelected(String path, int fileSize) {
		mode = 0;
		// Back from the browser, compose becomes the current view again.
		ScreenState.getInstance().state = 13;
		currentView = composePanel;
		currentMenu = composeMenu;
		// MAX_ATTACHMENT is 1 MiB: a 1048576-byte file passes, and a 1048577-byte file gets alert
		// 40 and is not read.
		if (fileSize > MAX_ATTACHMENT) {
			ScreenState.getInstance().state = 18;
			AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubFileSizeTooLarge"),
					StringTable.get("FileSizeTooLarge"), AlertType.WARNING, StringTable.get("Ok"), null, null,
					(byte) 40, null, this, (byte) -1);
			return;
		}
		try {
			byte[] data = readFile(path);
			// The name is what follows the last '/'. A path with no '/' is kept whole.
			String name = path.substring(path.lastIndexOf('/') + 1);
			setPendingItem(new Object[] {null, name, data, null, null});
			// A new attachment makes the mail a draft to keep.
			draftChanged = true;
		} catch (IOException e) {
			ScreenState.getInstance().state = 18;
			AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubAccessDenied"), e.toString(),
					AlertType.ERROR, StringTable.get("Ok"), null, null, (byte) 33, null, null, (byte) -1);
		}
	}

	private static byte[] readFile(String path) throws IOException {
		FileConnection fc = (FileConnection) Connector.open(path, Connector.READ);
		try {
			InputStream in = fc.openInputStream();
			try {
				// The buffer is sized by the file's size when it is opened.
				byte[] data = new byte[(int) fc.fileSize()];
				int n = 0;
				while (n < data.length) {
					int r = in.read(data, n, data.length - n);
					// If the stream ends early, the array is still returned at full length with
					// the unread bytes left at 0.
					if (r < 0) {
						break;
					}
					n += r;
				}
				return data;
			} finally {
				// The stream is closed before its connection, and each close runs even when a read
				// fails.
				in.close();
			}
		} finally {
			fc.close();
		}
	}

	public final void onResult(String folderPath, Object userData) {
	}

	/** The browser was cancelled: back to the mail being written. */
	public final void onCancel(Object userData) {
		mode = 0;
		// As in onFileSelected, a cancel puts compose back as the current view.
		ScreenState.getInstance().state = 13;
		currentView = composePanel;
		currentMenu = composeMenu;
	}

	// === Address book

	private void showBook(boolean picking) {
		bookPicking = picking;
		if (bookPanel == null) {
			canvas.enterBusy();
			bookList = new SectionedList(null, null, true);
			bookList.setListener(this);
			bookPanel = panel(StringTable.get("AddressBook"), bookList);
			bookMenu = new MenuList(this);
			bookMenu.leftCommand = new CommandItem(null, StringTable.get("Add"), null, null, (byte) -1, CMD_BOOK_ADD);
			bookMenu.addItem(null, StringTable.get("Select"), null, null, (byte) -1, CMD_BOOK_USE);
			bookMenu.addItem(null, StringTable.get("Add"), null, null, (byte) -1, CMD_BOOK_ADD);
			bookMenu.addItem(null, StringTable.get("Modify"), null, null, (byte) -1, CMD_BOOK_CHANGE);
			bookMenu.addItem(null, StringTable.get("Remove"), null, null, (byte) -1, CMD_BOOK_REMOVE);
			bookMenu.addItem(null, StringTable.get("Back"), null, null, (byte) -1, CMD_BACK);
			canvas.exitBusy();
		}
		if (picking) {
			// Item 0 is "Select", which is offered only when the book was opened from compose.
			bookMenu.showItem(0);
		} else {
			bookMenu.hideItem(0);
		}
		loadBook();
		display(bookPanel, bookMenu, 18);
	}

	/** Reads the book from the phone (SettingsStore's Contacts records) into the list. */
	private void loadBook() {
		book.removeAllElements();
		SettingsStore.loadContacts(new ContactVisitor() {
			public void visitGroup(int recordId, String name, String localId) {
			}

			public void visitContact(int recordId, String firstName, String contact, String email,
					String[] membership, String localId, String remoteId, boolean synced, boolean saved,
					boolean deleted, String notes) {
				// Deleted contacts are skipped, so book index i is list row i, which selectedEntry
				// relies on.
				if (!deleted) {
					book.addElement(new Object[] {new Integer(recordId), firstName, email, membership, localId});
				}
			}
		});
		Vector rows = new Vector();
		for (int i = 0; i < book.size(); i++) {
			Object[] e = (Object[]) book.elementAt(i);
			Vector lines = new Vector();
			lines.addElement(e[1]);
			lines.addElement(e[2]);
			rows.addElement(lines);
		}
		fillList(bookList, bookPanel, rows);
	}

	private Object[] selectedEntry() {
		// An empty book or a selection outside it gives null.
		if (bookList == null || book.size() == 0) {
			return null;
		}
		int i = bookList.getSelectedIndex();
		return i >= 0 && i < book.size() ? (Object[]) book.elementAt(i) : null;
	}

	/** Puts the address into To of the mail being written and goes back to it. */
	private void useAddress(Object[] entry) {
		String to = toField.getText().trim();
		// Appended with a comma. For example, "a@x" and then "b@y" give "a@x,b@y".
		toField.setText(to.length() == 0 ? (String) entry[2] : to + "," + entry[2]);
		draftChanged = true;
		showCompose();
	}

	/** The address form: a new entry (STATE_ADD_CONTACT) or the one given changed (STATE_MODIFY_CONTACT). */
	private void editAddress(Object[] entry) {
		if (addressPanel == null) {
			int width = canvas.getSideWidth();
			Integer font = FontCatalog.defaultFont;
			canvas.enterBusy();
			ContainerForm form = new ContainerForm(null, false, true, (byte) 1, true);
			nameField = field(width);
			addressField = field(width);
			form.add(new LabelItem(StringTable.get("FirstName"), 0, -1, font, false), true, false, 0, 0, 1);
			form.add(nameField, true, true, 0, 0);
			form.add(new LabelItem(StringTable.get("EMail"), 0, -1, font, false), true, false, 0, 0, 1);
			form.add(addressField, true, true, 0, 0);
			form.layout();
			addressPanel = new HeaderPanel();
			ItMobile.applyMailTheme(addressPanel);
			addressPanel.setChild(form);
			addressMenu = new MenuList(this);
			addressMenu.leftCommand = new CommandItem(null, StringTable.get("Ok"), null, null, (byte) -1,
					CMD_ADDRESS_SAVE);
			addressMenu.rightCommand = new CommandItem(null, StringTable.get("Cancel"), null, null, (byte) -1,
					CMD_BACK);
			canvas.exitBusy();
		}
		editedEntry = entry;
		// A new entry starts with empty fields. A changed one starts with its name and address.
		nameField.setText(entry == null ? "" : (String) entry[1]);
		addressField.setText(entry == null ? "" : (String) entry[2]);
		addressPanel.setLabel(StringTable.get(entry == null ? "AddContact" : "ModifyContact"));
		setState((short) (entry == null ? STATE_ADD_CONTACT : STATE_MODIFY_CONTACT));
		showAddressForm();
	}

	private void showAddressForm() {
		if (addressPanel == null) {
			// With no form yet it is built as a new entry.
			editAddress(null);
			return;
		}
		display(addressPanel, addressMenu, 18);
	}

	/** Saves the form's address in the book (a valid address is needed). */
	private void saveAddress() {
		// Commits the field being edited before the texts are read.
		CaptionField.commit();
		String name = nameField.getText().trim();
		String address = addressField.getText().trim();
		// The address is checked before the name defaults to it. An invalid address gets alert 25
		// and nothing is saved.
		if (!Validator.isValidEmail((byte) 0, address)) {
			alert(StringTable.get("InputError"), StringTable.get("CONTACTS_BAD_EMAIL_ARGUMENT"));
			return;
		}
		if (name.length() == 0) {
			// An empty name is stored as the address.
			name = address;
		}
		if (editedEntry == null) {
			// A new entry gets the local id "a" and the time in ms, and no groups.
			SettingsStore.addContact(name, "", address, new String[0], "a" + System.currentTimeMillis(), false,
					true, false, "");
		} else {
			// A changed entry keeps its record id, groups and local id.
			SettingsStore.updateContact(name, "", address, (String[]) editedEntry[3],
					((Integer) editedEntry[0]).intValue(), (String) editedEntry[4], false, "");
		}
		setState((short) STATE_MAIL_LIST);
		showBook(bookPicking);
	}

	private void alert(String title, String text) {
		AlertQueue.getInstance().enqueueAlert(title, text, AlertType.WARNING, StringTable.get("Ok"), null, null,
				(byte) 25, null, this, (byte) -1);
	}

	// === Commands and widgets

	public final void onCommand(MenuList menu, byte command) {
		if (menu == composeMenu) {
			// Commits the compose field being edited before any command reads the fields.
			CaptionField.commit();
		}
		if (command == CMD_OPEN) {
			// "Open" is shared by the folder list and the mail list, and the current view decides
			// which one acts.
			if (currentView == folderPanel) {
				int i = folderList.getSelectedIndex();
				if (i >= 0 && i < folders.size()) {
					openFolder(((Attribute) folders.elementAt(i)).id);
				}
			} else {
				MailHeader h = selectedHeader();
				if (h != null) {
					openMail(h);
				}
			}
		} else if (command == CMD_NEW) {
			compose(null, null, null, null);
		} else if (command == CMD_REPLY) {
			reply();
		} else if (command == CMD_MARK) {
			MailHeader h = selectedHeader();
			if (h != null) {
				if (marked.containsKey(h.id)) {
					marked.remove(h.id);
				} else {
					marked.put(h.id, h);
				}
				canvas.release();
			}
		} else if (command == CMD_DELETE) {
			// In the read view the open mail is deleted. Elsewhere the selected row is deleted.
			String id = currentView == readPanel && openMail != null ? openMail.id : null;
			if (id == null && selectedHeader() != null) {
				id = selectedHeader().id;
			}
			if (id != null) {
				saveSelection();
				// Alert 18 carries the mail's id as its payload.
				AlertQueue.getInstance().enqueueAlert(StringTable.get("Delete"), StringTable.get("AskDeleteMail"),
						AlertType.WARNING, StringTable.get("Yes"), StringTable.get("No"), null, (byte) 18, id, this,
						(byte) -1);
			}
		} else if (command == CMD_DELETE_MARKED) {
			// Alert 17 is asked only when some mail is marked.
			if (!marked.isEmpty()) {
				saveSelection();
				AlertQueue.getInstance().enqueueAlert(StringTable.get("DeleteMarked"),
						StringTable.get("AskDeleteMarked"), AlertType.WARNING, StringTable.get("Yes"),
						StringTable.get("No"), null, (byte) 17, null, this, (byte) -1);
			}
		} else if (command == CMD_FOLDERS) {
			showFolders();
		} else if (command == CMD_DELETE_FOLDER) {
			Attribute f = folder(currentFolderId);
			if (f != null && !f.isStandard()) {
				UploadService.getInstance().getServerListener().deleteFolder(f.id);
			}
		} else if (command == CMD_BOOK) {
			showBook(false);
		} else if (command == CMD_SEND) {
			send();
		} else if (command == CMD_ADD_ADDRESS) {
			showBook(true);
		} else if (command == CMD_ATTACH) {
			attach();
		} else if (command == CMD_SAVE_DRAFT) {
			saveDraft(null, (byte) 0);
			// Saving keeps the mail on screen, and later saves use the same draft id.
			showCompose();
		} else if (command == CMD_BOOK_USE) {
			Object[] e = selectedEntry();
			if (e != null) {
				useAddress(e);
			}
		} else if (command == CMD_BOOK_ADD) {
			editAddress(null);
		} else if (command == CMD_BOOK_CHANGE) {
			Object[] e = selectedEntry();
			if (e != null) {
				editAddress(e);
			}
		} else if (command == CMD_BOOK_REMOVE) {
			Object[] e = selectedEntry();
			if (e != null) {
				SettingsStore.removeContact(((Integer) e[0]).intValue());
				loadBook();
			}
		} else if (command == CMD_ADDRESS_SAVE) {
			saveAddress();
		} else if (command == CMD_BACK) {
			back();
		}
	}

	private void back() {
		// Compose first, because leaving it may ask about the draft.
		if (currentView == composePanel) {
			backFromCompose();
		} else if (currentView == addressPanel) {
			setState((short) STATE_MAIL_LIST);
			showBook(bookPicking);
		} else if (currentView == bookPanel && bookPicking) {
			// A book opened from compose goes back to compose.
			showCompose();
		} else if (currentView == listPanel) {
			// Out of mail: the messenger's contact list
			ItMobile.getInstance().mode = 0;
			ItMobile.getInstance().session.showContactsScreen();
		} else {
			onMailListSelect();
		}
	}

	/** A reply to the mail open (or selected): to its sender, "Re: " before the subject. */
	private void reply() {
		String from = null;
		String subject = null;
		if (currentView == readPanel && openMail != null) {
			from = openMail.from;
			subject = openMail.subject;
		} else if (selectedHeader() != null) {
			from = selectedHeader().from;
			subject = selectedHeader().subject;
		}
		if (from == null) {
			return;
		}
		subject = text(subject);
		// "Re: " is not added twice. For example, "Re: Hi" stays "Re: Hi".
		compose(from, null, subject.startsWith("Re: ") ? subject : "Re: " + subject, null);
	}

	/** FIRE on a row: the mail opens, the folder opens, or the address goes into the mail. */
	public final void onItemChanged(Object item) {
		// A mail row opens its mail whatever view asked. Other rows act by view.
		if (item instanceof MailRow) {
			openMail(((MailRow) item).header);
		} else if (currentView == folderPanel) {
			onCommand(folderMenu, CMD_OPEN);
		} else if (currentView == bookPanel && bookPicking) {
			onCommand(bookMenu, CMD_BOOK_USE);
		}
	}

	public final void onChanged() {
		canvas.release();
	}

	/** FIRE on a field: it is edited in the phone's text box. */
	public final void onItemSelected(UiWidget item) {
		// To, Cc and the address field take the e-mail constraint. The other fields take any text.
		int constraints = item == toField || item == ccField || item == addressField ? TextField.EMAILADDR
				: TextField.ANY;
		CaptionField field = (CaptionField) item;
		// The text box allows at most 1000 characters.
		TextInputScreen input = new TextInputScreen("", field, constraints, 1000, canvas, this, null);
		ItMobile.getInstance().showScreen(input.getDisplayable());
	}

	public final void onStateChanged(CaptionField field, boolean editing) {
		// The end of an edit on compose counts as a change.
		if (!editing && currentView == composePanel) {
			draftChanged = true;
			mode = MODE_EDITING;
		}
	}

	public final void onItemToggled(UiWidget item, boolean selected) {
	}

	/** A field was edited in the text box: a changed mail is a draft to keep. */
	public final void onCaptionChanged(CaptionField field, boolean changed) {
		if (changed && currentView == composePanel) {
			draftChanged = true;
			mode = MODE_EDITING;
		}
	}

	public final void redraw() {
		canvas.release();
	}

	// === Mail events of the server (the connection's thread)

	/** A listing starts with the folders (index 0 first), then the mails of the folder asked. */
	public final void onFolder(Attribute folder, int index) {
		// Index 0 starts a new listing: the folders are rebuilt and the headers collected afresh.
		if (index == 0) {
			folders.removeAllElements();
			listed = new Vector();
		}
		folders.addElement(folder);
	}

	public final void onMailHeader(MailHeader header) {
		// A header that comes outside a listing (listed null) is dropped.
		if (listed != null) {
			listed.addElement(header);
		}
	}

	/** The mails of the listing being read, newest first; taken at its end. */
	private Vector listed;

	/** The listing ended: its mails become the list when it is the folder shown. */
	public final void onListEnd(String folderId) {
		// The listing is taken and cleared before anything else, so a later listing starts clean.
		Vector mails = listed;
		listed = null;
		// The server's Drafts count is replaced by the count on the phone.
		countDrafts();
		// A listing of another folder, or of Drafts, leaves the list as it is.
		if (mails != null && currentFolderId.equals(folderId) && !currentFolderId.equals(Attribute.DRAFTS_FOLDER)) {
			headers = mails;
			Vector gone = new Vector();
			// Ids are collected first and removed afterwards, so the Hashtable is not changed
			// while it is enumerated.
			for (java.util.Enumeration e = marked.keys(); e.hasMoreElements();) {
				String id = (String) e.nextElement();
				if (indexOf(id) < 0) {
					gone.addElement(id);
				}
			}
			for (int i = 0; i < gone.size(); i++) {
				marked.remove(gone.elementAt(i));
			}
		}
		// Repaints even when the listing was not used, since the folder counts may have changed.
		refreshList(true);
		refreshFolders();
	}

	/** The Drafts folder counts the drafts on the phone (the server's Drafts holds none). */
	private void countDrafts() {
		Attribute f = folder(Attribute.DRAFTS_FOLDER);
		if (f == null) {
			return;
		}
		Vector saved = SettingsStore.loadSavedMails(owner(), (byte) 0, owner());
		int total = 0;
		for (int i = 0; i < saved.size(); i++) {
			if (Attribute.DRAFTS_FOLDER.equals(((MailMessage) saved.elementAt(i)).folder)) {
				total++;
			}
		}
		// Drafts never count as unread.
		f.total = total;
		f.unread = 0;
	}

	/** New mail (alert 16): added to the list on Ok, with the new-mail sound. */
	public final void onNewMail(MailHeader header) {
		Vector mails = new Vector();
		mails.addElement(header);
		SoundPlayer.instance.playNewEmail();
		// The alert returns to this screen in mail mode, and to the session otherwise.
		BackNavigable back = ItMobile.getInstance().mode == ScreenMode.MAIL ? (BackNavigable) this
				: (BackNavigable) ItMobile.getInstance().session;
		AlertQueue.getInstance().enqueueAlert(StringTable.get("NewMail"),
				StringTable.format("NewMailFrom", new String[] {text(header.from), text(header.subject)}),
				AlertType.INFO, StringTable.get("Ok"), StringTable.get("Cancel"), null, (byte) 16, mails, back,
				(byte) -1);
	}

	/** The mail arrived: it is shown, then marked read on the server. */
	public final void onMailLoaded(MailMessage mail, int size) {
		mail.size = size;
		mail.account = owner();
		showMail(mail);
		// Only an unread mail is marked read on the server.
		if (!mail.read) {
			UploadService.getInstance().getServerListener().markRead(mail.id);
		}
	}

	public final void onMailMarked(String id) {
		int i = indexOf(id);
		if (i >= 0) {
			MailHeader h = (MailHeader) headers.elementAt(i);
			// Unread is counted down once, even if the mark arrives twice.
			if (!h.read) {
				h.read = true;
				Attribute f = folder(h.folder);
				if (f != null) {
					f.unread--;
				}
			}
			refreshList(true);
		}
		if (openMail != null && id.equals(openMail.id)) {
			openMail.read = true;
		}
	}

	public final void onMailSent(String id) {
		if (Attribute.SENT_FOLDER.equals(currentFolderId)) {
			requestFolder();
		}
	}

	public final void onMailMoved(String id, String folderId) {
		removeHeader(id);
		// The target folder gains a mail. Its unread count is not changed.
		Attribute f = folder(folderId);
		if (f != null) {
			f.total++;
		}
		refreshList(true);
		refreshFolders();
	}

	public final void onMailDeleted(String id) {
		removeHeader(id);
		refreshList(true);
		refreshFolders();
	}

	/** An own folder was deleted (alert 42 closes it when it is shown). */
	public final void onFolderDeleted(String folderId) {
		// The current folder is listed again, so the folders come without the deleted one.
		UploadService.getInstance().getServerListener().listMail(currentFolderId);
		AlertQueue.getInstance().enqueueAlert(StringTable.get("DeleteFolder"), StringTable.get("FolderDeleted"),
				AlertType.INFO, StringTable.get("Ok"), null, null, (byte) 42, folderId, this, (byte) -1);
	}

	public final void onMailError(String description) {
		AlertQueue.getInstance().enqueueAlert(StringTable.get("Error"), text(description), AlertType.ERROR,
				StringTable.get("Ok"), null, null, (byte) 33, null, this, (byte) -1);
	}

	// No event of the protocol comes under these names (CommandSink)

	public final void onPairSet(String fromAddress, String payload) {
	}

	public final void onTripleSet(String jid, String host, String username) {
	}

	public final void onKeyValue(String key, String value) {
	}

	public final void onKeyValueTriple(String outboundPort, String inboundPort, String separator) {
	}

	public final void onPairUpdated(String key, String value) {
	}

	public final void onEntryDetailed(String jid, String id, String name, int expiry) {
	}

	public final void onEntryRemoved(String key, String value) {
	}

	public final void onEntryReplaced(String id, String name) {
	}

	/**
	 * A row of the mail list: sender, subject and date; an unread mail shows the unread-mail
	 * image, a marked one a tick box.
	 */
	static final class MailRow extends ContactItem {
		final MailHeader header;
		private final Hashtable marked;

		MailRow(MailHeader header, Hashtable marked) {
			// Three lines: sender, subject, and date.
			super(null, false, 3);
			this.header = header;
			this.marked = marked;
			Vector lines = new Vector();
			lines.addElement(text(header.from));
			lines.addElement(text(header.subject));
			Calendar c = Calendar.getInstance();
			c.setTime(new Date(header.date));
			// The attachment count follows the date. For example, 2 attachments give " +2".
			lines.addElement(formatDate(c) + (header.attachments > 0 ? " +" + header.attachments : ""));
			setTextLines(lines);
			setImage(header.read ? null : CacheRegistry.shared.cache.unreadMailImage);
		}

		protected int textLeft() {
			// The text starts after a 14-pixel column that holds the unread image or the tick box.
			return PAD + 1 + 14;
		}

		public void paint(Graphics g) {
			super.paint(g);
			int h = computeHeight();
			if (image != null) {
				// The image is centred on the row's height.
				g.drawImage(image, PAD + 1, (h - image.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
			}
			if (marked.containsKey(header.id)) {
				g.setColor(0x5994C4);
				// A 10 by 10 box 2 pixels above the bottom edge, with the tick drawn in two
				// strokes.
				g.drawRect(PAD + 1, h - 12, 10, 10);
				g.drawLine(PAD + 3, h - 7, PAD + 5, h - 4);
				g.drawLine(PAD + 5, h - 4, PAD + 9, h - 10);
			}
		}
	}
}
