package app.gui;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import unnamed.Account;
import unnamed.AccountStore;
import unnamed.ActionCommand;
import unnamed.Actions;
import unnamed.CacheRegistry;
import unnamed.ChatService;
import unnamed.CaptionField;
import unnamed.CheckBoxItem;
import unnamed.CommandItem;
import unnamed.CommandListener;
import unnamed.Contact;
import unnamed.ContactItem;
import unnamed.ContactRow;
import unnamed.ContainerForm;
import unnamed.Conversation;
import unnamed.DropDownList;
import unnamed.FontCatalog;
import unnamed.GameScreen;
import unnamed.ImageItem;
import unnamed.ItemGrid;
import unnamed.ItemListener;
import unnamed.LabelItem;
import unnamed.MenuList;
import unnamed.MessageItem;
import unnamed.Navigator;
import unnamed.PendingUpload;
import unnamed.ProgressItem;
import unnamed.RepaintRegion;
import unnamed.ResourceLoader;
import unnamed.ScreenState;
import unnamed.Settings;
import unnamed.SettingsStore;
import unnamed.SoundPlayer;
import unnamed.SpacerItem;
import unnamed.StateListener;
import unnamed.StringTable;
import unnamed.TabScreen;
import unnamed.Theme;
import unnamed.UiWidget;
import unnamed.UploadService;
import unnamed.Validator;

/**
 * The messenger's main screen: the login form first, then the contact list and the open
 * conversations, one tab each after the contacts (a ChatPage: the messages and the input).
 */
public final class MainScreen implements CommandListener, ItemListener, ScreenListener,
		FileBrowserCallback, BackNavigable, Navigator, StateListener {

	/** Soft key of the login form: asks whether to exit. */
	private static final byte CMD_EXIT = 1;
	/** Soft key of the login form: signs in. */
	private static final byte CMD_LOGIN = 2;
	/** Soft key of the signing-in view: asks whether to stop (alert 27). */
	private static final byte CMD_CANCEL_LOGIN = 3;
	/** Main menu: exit question (alert 19). */
	private static final byte CMD_MAIN_EXIT = 4;
	/** Main menu: sign out, back to the login form. */
	private static final byte CMD_SIGN_OUT = 5;
	/** Main menu: the own profile (ProfileEditor). */
	private static final byte CMD_PROFILE = 6;
	/** Disconnect, as mainMenu callers name it. */
	private static final byte CMD_DISCONNECT = 15;
	/** Contact menu: the chosen contact's profile (showProfile). */
	private static final byte CMD_VIEW_INFO = 36;
	/** Contact menu: edit the chosen contact's details (ContactEditForm). */
	private static final byte CMD_EDIT_CONTACT = 37;
	/** Contact menu: add a contact (AddContactScreen). */
	private static final byte CMD_ADD_CONTACT = 38;

	/** Main menu: the mail screen (MailScreen). */
	private static final byte CMD_MAIL = 7;

	/** Main menu: the picture upload (SpacesUploadScreen). */
	private static final byte CMD_SPACES = 8;
	/** Download the new version the server announced (SpacesUploadScreen, menu null). */
	private static final byte CMD_DOWNLOAD = 43;

	/** Main menu: the settings (ConfigurationScreen). */
	private static final byte CMD_SETTINGS = 9;
	/** Main menu: the network accounts (NetworkSetupForm). */
	private static final byte CMD_NETWORKS = 10;

	/** Conversation: sends the input. */
	private static final byte CMD_SEND = 20;
	/** Conversation menu: the emoticon picker. */
	private static final byte CMD_EMOTICONS = 21;
	/** Conversation menu: invite contacts (ParticipantsForm). */
	private static final byte CMD_INVITE = 22;
	/** Conversation menu: the participants. */
	private static final byte CMD_PARTICIPANTS = 23;
	/** Conversation menu: delete the conversation (alert 14). */
	private static final byte CMD_DELETE_CHAT = 24;
	/** Conversation menu: back to the contact list. */
	private static final byte CMD_CONTACTS = 25;

	/** The string keys of the presence states 0 Online .. 6 Offline. */
	private static final String[] STATUS_KEYS = {"Status_Online", "Status_Busy", "Status_BeRightBack",
			"Status_Away", "Status_OnThePhone", "Status_OutToLunch", "Status_Offline"};

	/** Flags the settings turn on, bit per flag number (see isFlagSet). */
	private static int flags = 0;

	/** Header mode of the connection, from the JAD (Header-Number, Header-Phone). */
	public boolean headerMode = false;
	/** There is a screen to go back to (onBack). */
	public boolean hasPreviousScreen = false;
	/** The screen must be painted again once it is shown. */
	public boolean needsRepaint = false;

	/** The tabs: the contact list, then one per open conversation. */
	public TabScreen contactList;
	/** Number of leading tabs of contactList that are not conversations. */
	public int listOffset = 1;
	/** The open conversations, of Conversation, in tab order after listOffset. */
	public Vector conversations = new Vector();
	/** Soft menu of the contact list. */
	public MenuList contactMenu;
	/** Soft menu of the main view (Disconnect is command 15). */
	public MenuList mainMenu;
	/** Soft menu of a conversation. */
	public MenuList sessionMenu;
	/** What to do once signed in, or null. */
	public Object pendingAction;
	/** The contacts page (tab 0 of contactList): one ContactItem per contact. */
	public ContainerForm contactsPage;
	/** True from sending the login until the server answers or it is cancelled. */
	public boolean signingIn;

	/** Login field per service; [0] is Messenger. */
	public CaptionField[] loginFields;
	/** Password field per service; [0] is Messenger. */
	public CaptionField[] passwordFields;
	/** Domain suffix added to a login without "@" (getSelectedItem() is the suffix String). */
	public DropDownList domainChoice;
	/**
	 * Checked when the password is to be saved. Automatic login is saved only together with it
	 * (see saveCredentials).
	 */
	public CheckBoxItem savePasswordBox;
	public CheckBoxItem autoLoginBox;
	/** A sign-in (automatic or by hand) has been made in this run: no automatic one follows. */
	private boolean autoLoginDone;

	private String appVersion;
	/** The first screen has been shown (showMain). */
	private boolean mainShown = false;
	private GameScreen canvas;
	private Theme loginScreen;
	private ContainerForm loginForm;
	private MenuList loginMenu;
	private Theme signingInScreen;
	private MenuList signingInMenu;
	/** The contact of each row of contactsPage (ContactItem -> Contact). */
	private Hashtable contactRows = new Hashtable();
	/** The open emoticon picker over a conversation, or null; its grid. */
	private SymbolPicker emoticonPicker;
	private ItemGrid emoticonGrid;
	/** Numbers the chats and messages this client starts. */
	private int chatCount = 0;
	/** The view on the canvas now, and its soft menu. */
	private UiWidget currentView;
	private MenuList currentMenu;
	/** Soft keys while a field is edited in place: Ok (55) and Symbols (54). */
	private MenuList editMenu;

	public MainScreen(String appVersion) {
		this.appVersion = appVersion;
		this.canvas = ItMobile.getCanvas();
		// AccountStore calls back into this screen for sign-in and message events.
		AccountStore.getInstance().register(this);
		// Made here, on the start thread: its lazy creation is not synchronized, and the
		// connection's thread shows alerts too.
		AlertQueue.getInstance();
	}

	/** True when settings flag number flag is on; 6 lets live contact updates through. */
	public static boolean isFlagSet(byte flag) {
		// Java uses only the low five bits of an int shift count, so flag 33 tests the same bit as
		// flag 1. Flag 6 tests mask 64.
		return (flags & (1 << flag)) != 0;
	}

	/**
	 * The content of a list row: the icons given (or none), then the text; the row wraps the text
	 * to its width.
	 */
	public static Vector wrapLines(String text, Vector icons) {
		// The icons come first, then the text. With both null the result is empty.
		Vector lines = new Vector();
		if (icons != null) {
			for (int i = 0; i < icons.size(); i++) {
				lines.addElement(icons.elementAt(i));
			}
		}
		if (text != null) {
			lines.addElement(text);
		}
		return lines;
	}

	// === Showing

	/**
	 * Shows the first screen once the server has answered; until then the splash stays, and
	 * UploadService calls this again when the connection is up.
	 */
	public final void showMain() {
		if (!UploadService.getInstance().isConnected()) {
			return;
		}
		boolean first;
		synchronized (this) {
			// startApp and the connection's thread may both get here: the login form (and an
			// automatic login) comes once; the later call puts the current view back over the
			// splash that startApp shows in between
			first = !mainShown;
			mainShown = true;
		}
		if (first) {
			showLoginScreen();
		} else if (currentView != null) {
			show();
		}
	}

	public final void show() {
		if (contactList != null && currentView == contactList) {
			// The contacts tab has the contacts' menu, a conversation the conversation's
			currentMenu = contactList.getSelectedIndex() >= listOffset ? sessionMenu : contactMenu;
		}
		ItMobile.getInstance().showOnCanvas(currentView, CaptionField.editingInPlace() ? editMenu : currentMenu);
	}

	/**
	 * changeStatus (the profile editor): the own presence changes at once, and the server tells the
	 * contacts.
	 */
	public final void onEvent(byte state) {
		// Out-of-range states are dropped here because showOwnEntry indexes STATUS_KEYS with the
		// stored state. The 7 keys allow only 0 to 6.
		if (state < 0 || state >= STATUS_KEYS.length || AccountStore.getInstance().getAccount((byte) 0) == null) {
			return;
		}
		// The state is stored before the server is told and before the refresh, because
		// showOwnEntry reads it back through getState.
		AccountStore.getInstance().setState(state);
		UploadService.getInstance().getServerListener().setPresence(state);
		refreshContacts(-1);
	}

	/** Goes back to the previous screen: the contact list once signed in, else the login form. */
	public final void onBack() {
		if (contactList != null && AccountStore.getInstance().getAccount((byte) 0) != null) {
			showContactsScreen();
		} else {
			showLogin(false);
		}
	}

	/** Puts this screen back on the display, e.g. after the browser. */
	public final void restoreDisplay() {
		show();
	}

	/**
	 * Shows the login form filled from the saved credentials; with automatic login saved (and a
	 * password) it signs in at once, unless this run has signed in before, so a cancelled sign-in
	 * stays cancelled.
	 */
	public final void showLoginScreen() {
		showLogin(false);
		fillLoginForm();
		// Automatic sign-in needs the saved flag and both a login and a password in the form.
		if (!autoLoginDone && autoLoginBox.isChecked() && passwordFields[0].getText().length() > 0
				&& loginFields[0].getText().length() > 0) {
			login((byte) 0);
		}
	}

	/**
	 * Shows the login form, built (and filled from the saved credentials) on first use. again:
	 * shown after a failed or ended session; the form keeps what was typed.
	 */
	public final void showLogin(boolean again) {
		// Any sign-in still pending stops counting, so a late onLoggedIn finds signingIn false and
		// ends that session.
		signingIn = false;
		if (loginScreen == null) {
			buildLoginForm();
		}
		ScreenState.getInstance().state = 0;
		currentView = loginScreen;
		currentMenu = loginMenu;
		show();
	}

	/** The saved login of Messenger fills the form (a whole address, whatever the domain list says). */
	private void fillLoginForm() {
		StringBuffer user = new StringBuffer();
		StringBuffer pass = new StringBuffer();
		StringBuffer auto = new StringBuffer();
		SettingsStore.loadUserCredentials((byte) 0, user, pass, auto);
		// When nothing is saved, the form keeps what it already shows.
		if (user.length() == 0) {
			return;
		}
		loginFields[0].setText(user.toString());
		passwordFields[0].setText(pass.toString());
		// "Save password" shows as checked only when a password was stored.
		savePasswordBox.setChecked(pass.length() > 0);
		autoLoginBox.setChecked(SettingsStore.flagToBoolean(auto.toString()));
	}

	/** Builds the login form and its soft keys, filled from the saved credentials. */
	private void buildLoginForm() {
		int width = canvas.getSideWidth();
		Integer font = FontCatalog.defaultFont;
		canvas.enterBusy();

		loginForm = new ContainerForm(null, false, true, (byte) 1, true);

		// These are one-element arrays whose index 0 is Messenger, the only service this form
		// signs in to.
		loginFields = new CaptionField[] {new CaptionField(null, 0, width, ItemListScreen.getInstance())};
		passwordFields = new CaptionField[] {new CaptionField(null, 0, width, ItemListScreen.getInstance())};
		loginFields[0].setListener(this);
		passwordFields[0].setListener(this);
		passwordFields[0].password = true;

		domainChoice = new DropDownList(0, width, false, font);
		// The second value is the suffix that loginAddress appends to a name without "@".
		domainChoice.addItem("hotmail.com", "@hotmail.com");
		domainChoice.addItem("msn.com", "@msn.com");
		domainChoice.addItem("live.com", "@live.com");
		// "Other": the login is a full address, nothing is added.
		domainChoice.addItem(StringTable.get("Other"), "");
		domainChoice.setListener(this);

		savePasswordBox = new CheckBoxItem(StringTable.get("SavePassword"), 0, width, font);
		savePasswordBox.backgroundColor = 0xFFFFFF;
		autoLoginBox = new CheckBoxItem(StringTable.get("AutomaticLogin"), 0, width, font);
		autoLoginBox.backgroundColor = 0xFFFFFF;

		loginForm.add(new SpacerItem(), true, false, 0, 0);
		// Without the logo, the spacer that follows it is left out too.
		Image logo = ResourceLoader.loadImage("/wlBig.png");
		if (logo != null) {
			loginForm.add(new ImageItem(null, logo, 0, false, false), true, false, 0, 0);
			loginForm.add(new SpacerItem(), true, false, 0, 0);
		}
		loginForm.add(new LabelItem(StringTable.get("Username"), 0, -1, font, false), true, false, 0, 0, 1);
		loginForm.add(loginFields[0], true, true, 0, 0);
		loginForm.add(new LabelItem(StringTable.get("Domain"), 0, -1, font, false), true, false, 0, 0, 1);
		loginForm.add(domainChoice, true, true, 0, 0);
		loginForm.add(new LabelItem(StringTable.get("Password"), 0, -1, font, false), true, false, 0, 0, 1);
		loginForm.add(passwordFields[0], true, true, 0, 0);
		loginForm.add(new SpacerItem(), true, false, 0, 0);
		loginForm.add(savePasswordBox, true, true, 0, 0);
		loginForm.add(autoLoginBox, true, true, 0, 0);
		loginForm.layout();

		loginMenu = new MenuList(this);
		loginMenu.leftCommand = new CommandItem(null, StringTable.get("Exit"), null, null, (byte) -1, CMD_EXIT);
		loginMenu.rightCommand = new CommandItem(null, StringTable.get("Login"), null, null, (byte) -1, CMD_LOGIN);

		loginScreen = new Theme(StringTable.get("Login"), null, loginForm);
		canvas.exitBusy();
		// The form is filled from the saved credentials as soon as it exists.
		fillLoginForm();
	}

	// === Commands

	/**
	 * The soft keys and menus of this screen. Login form: CMD_EXIT, CMD_LOGIN. Other callers:
	 * 15 Disconnect (mainMenu), 43 DownloadNewVersion (menu null).
	 */
	public final void onCommand(MenuList menu, byte command) {
		if (command == CMD_EXIT) {
			// Before sign-in the exit question has two buttons, as on the splash screen; Cancel
			// comes back here.
			AlertQueue.getInstance().enqueueAlert(StringTable.get("Exit"), StringTable.get("ExitApplicationLogin"),
					AlertType.INFO, StringTable.get("Cancel"), StringTable.get("Ok"), null, (byte) 20, null, this,
					(byte) 17);
		} else if (command == CMD_LOGIN) {
			login((byte) 0);
		} else if (command == CMD_CANCEL_LOGIN) {
			// Left (action 1) stops the sign-in, right (action 2) exits.
			AlertQueue.getInstance().enqueueAlert(StringTable.get("Login"), StringTable.get("CancelLoginQuestion"),
					AlertType.INFO, StringTable.get("Exit"), StringTable.get("StopSignIn"), null, (byte) 27, null,
					this, (byte) -1);
		} else if (command == CMD_MAIN_EXIT) {
			// After sign-in the exit question has three choices, as on the splash screen.
			AlertQueue.getInstance().enqueueAlert(StringTable.get("Exit"), StringTable.get("ExitApplication"),
					AlertType.INFO, StringTable.get("Cancel"), StringTable.get("ExitApplicationMenu1"),
					StringTable.get("ExitApplicationMenu2"), (byte) 19, null, this, (byte) -1);
		} else if (command == CMD_PROFILE) {
			showOwnProfile();
		} else if (command == CMD_VIEW_INFO) {
			showProfile(selectedContact(), false);
		} else if (command == CMD_EDIT_CONTACT) {
			editContact(selectedContact());
		} else if (command == CMD_ADD_CONTACT) {
			new AddContactScreen(this);
		} else if (command == CMD_MAIL) {
			ItMobile.getInstance().mode = ScreenMode.MAIL;
			ItMobile.getInstance().mailScreen.showView(MailScreen.VIEW_INBOX);
		} else if (command == CMD_SETTINGS) {
			// Opened from the contact list, on the chat tab; Save and Back come back here.
			new ConfigurationScreen(this, 1).show();
		} else if (command == CMD_NETWORKS) {
			showNetworkSetup();
		} else if (command == 55) {
			// The edit menu's Ok: the field edited in place keeps its text.
			CaptionField.commit();
		} else if (command == 54) {
			CaptionField.showSymbols();
		} else if (command == CMD_SIGN_OUT || command == CMD_DISCONNECT) {
			UploadService.getInstance().getServerListener().stopSession();
			resetSession();
			showLogin(true);
		} else if (command == CMD_SPACES) {
			ItMobile.getInstance().uploadScreen.show();
		} else if (command == CMD_DOWNLOAD) {
			// openLink ignores a null or empty address.
			openLink(AccountStore.getInstance().getNewVersionUrl());
		} else if (command == CMD_SEND) {
			sendInput();
		} else if (command == CMD_EMOTICONS) {
			showEmoticons();
		} else if (command == CMD_INVITE && selectedConversation() != null) {
			new ParticipantsForm(this, selectedConversation());
		} else if (command == CMD_PARTICIPANTS && selectedConversation() != null) {
			new ParticipantsForm(this, participants(selectedConversation()));
		} else if (command == CMD_DELETE_CHAT && selectedConversation() != null) {
			AlertQueue.getInstance().enqueueAlert(StringTable.get("DeleteConversation"),
					StringTable.get("DeleteConversationQuestion"), AlertType.WARNING, StringTable.get("Yes"),
					StringTable.get("No"), null, (byte) 14, selectedConversation(), this, (byte) -1);
		} else if (command == CMD_CONTACTS) {
			showContactsScreen();
		}
	}

	/**
	 * The network accounts (0 MSN .. 3 Google Talk), filled from each network's saved User record,
	 * 4 + the network: apart from the sign-in's record 0.
	 */
	private void showNetworkSetup() {
		// Networks 0 to 3 are read from records 4 to 7, e.g. network 2 comes from record 6.
		String[] users = new String[4];
		String[] passwords = new String[4];
		boolean[] enabled = new boolean[4];
		for (byte i = 0; i < 4; i++) {
			StringBuffer user = new StringBuffer();
			StringBuffer pass = new StringBuffer();
			StringBuffer on = new StringBuffer();
			SettingsStore.loadUserCredentials((byte) (i + 4), user, pass, on);
			users[i] = user.toString();
			passwords[i] = pass.toString();
			enabled[i] = SettingsStore.flagToBoolean(on.toString());
		}
		new NetworkSetupForm(this, users, passwords, enabled).show();
	}

	// === Login form fields

	/** FIRE on a text field: it is edited in the phone's text box. */
	public final void onItemSelected(UiWidget item) {
		if (item == loginFields[0]) {
			editField(StringTable.get("Username"), loginFields[0], TextField.EMAILADDR);
		} else if (item == passwordFields[0]) {
			editField(StringTable.get("Password"), passwordFields[0], TextField.PASSWORD);
		} else if (contactRows.get(item) != null) {
			openConversation((Contact) contactRows.get(item), this, true);
		} else if (selectedConversation() != null && item == ((ChatPage) selectedConversation().reference).input) {
			editField(StringTable.get("Send"), (CaptionField) item, TextField.ANY);
		}
	}

	private void editField(String title, CaptionField field, int constraints) {
		TextInputScreen input = new TextInputScreen(title, field, constraints, 113, canvas, this, null);
		ItMobile.getInstance().showScreen(input.getDisplayable());
	}

	/** A field starts (editing true) or ends its edit in place: the edit menu stands in for the form's. */
	public final void onStateChanged(CaptionField field, boolean editing) {
		if (editing) {
			// The edit menu is made on first use and reused for every field.
			if (editMenu == null) {
				editMenu = CaptionField.createEditMenu(this);
			}
			canvas.softMenu = editMenu;
		} else if (canvas.softMenu == editMenu) {
			canvas.softMenu = currentMenu;
		}
		canvas.release();
	}

	public final void onItemToggled(UiWidget item, boolean selected) {
	}

	public final void onCaptionChanged(CaptionField field, boolean changed) {
	}

	public final void redraw() {
		canvas.release();
	}

	// === Sign-in

	/**
	 * Signs in to the service with the login form's fields: a user name without "@" gets the
	 * chosen domain. An empty or malformed address is refused before anything is sent.
	 */
	public final void login(byte service) {
		// Any sign-in, by hand too, takes the place of this start's automatic one
		autoLoginDone = true;
		if (loginScreen == null) {
			buildLoginForm();
		}
		String user = loginAddress();
		String password = passwordFields[0].getText();
		if (!Validator.isValidEmail((byte) 0, user)) {
			// The form comes back before the alert is queued, so the alert sits over the login
			// form rather than the previous view.
			showLogin(true);
			AlertQueue.getInstance().enqueueAlert(StringTable.get("InputError"),
					StringTable.get("CONTACTS_BAD_EMAIL_ARGUMENT"), AlertType.WARNING, StringTable.get("Ok"), null,
					null, (byte) 0, null, this, (byte) -1);
			return;
		}
		// The view changes first and signingIn is set before the login request goes out. The
		// server's answer can reach onLoggedIn on the connection's thread, and it must find
		// signingIn already true or it ends the session as cancelled.
		showSigningIn();
		signingIn = true;
		// A null password is sent as an empty one.
		UploadService.getInstance().getServerListener().login(user, password == null ? "" : password, (byte) 0);
	}

	/** The address typed in the form: the user name, plus the chosen domain when it has no "@". */
	private String loginAddress() {
		String user = loginFields[0].getText();
		// A null name becomes "". An empty name gets no suffix and fails the address check in
		// login.
		user = user == null ? "" : user.trim();
		if (user.length() > 0 && user.indexOf('@') < 0 && domainChoice.size() > 0) {
			Object suffix = domainChoice.getSelectedItem();
			if (suffix != null) {
				user = user + suffix;
			}
		}
		return user;
	}

	/** The signing-in view: a progress line and Cancel (alert 27). */
	private void showSigningIn() {
		// The signing-in view is built once and reused for every sign-in.
		if (signingInScreen == null) {
			canvas.enterBusy();
			ContainerForm form = new ContainerForm(null, false, true, (byte) 2, true);
			form.add(new SpacerItem(), true, false, 0, 0);
			ProgressItem progress = new ProgressItem(ResourceLoader.getLoadingFont());
			progress.setCaption(StringTable.get("SigningIn"), 0x5994C4);
			form.add(progress, true, false, 0, 0);
			form.add(new SpacerItem(), true, true, 0, 0);
			signingInScreen = new Theme(StringTable.get("Login"), null, form);
			signingInMenu = new MenuList(this);
			signingInMenu.leftCommand = new CommandItem(null, StringTable.get("Cancel"), null, null, (byte) -1,
					CMD_CANCEL_LOGIN);
			canvas.exitBusy();
		}
		currentView = signingInScreen;
		currentMenu = signingInMenu;
		show();
	}

	/** Starts the sign-in from the beginning: the login form, signing in at once when saved so. */
	public final void startLogin() {
		resetSession();
		// resetSession leaves autoLoginDone as it is, so this signs in automatically only if no
		// sign-in has been made in this run.
		showLoginScreen();
	}

	/**
	 * Stops the sign-in in progress (alerts 27 and 48): a late answer of the server is ignored and
	 * the login form comes back.
	 */
	public final void cancelLogin() {
		// The server is asked to drop the pending request only while a sign-in is in progress. The
		// login form comes back either way.
		if (signingIn) {
			signingIn = false;
			UploadService.getInstance().getServerListener().cancelPending();
		}
		showLogin(true);
	}

	/** Forgets the session, e.g. after the server ended it: the main screen is built anew. */
	public final void resetSession() {
		signingIn = false;
		// The login form and autoLoginDone are kept, so the form still holds what was typed.
		contactList = null;
		contactsPage = null;
		contactMenu = null;
		mainMenu = null;
		sessionMenu = null;
		conversations.removeAllElements();
		listOffset = 1;
	}

	/**
	 * The server accepted the login (AccountStore): the credentials are saved as the boxes say and
	 * the main screen is shown.
	 */
	public final void onLoggedIn() {
		// A late answer after a cancel ends the new session only while no main screen is built.
		if (!signingIn) {
			// Cancelled meanwhile: the server's session is ended.
			if (contactList == null) {
				UploadService.getInstance().getServerListener().stopSession();
			}
			return;
		}
		// signingIn is cleared before building, so a second accepted answer takes the branch above
		// and is treated as late.
		signingIn = false;
		saveCredentials();
		ItMobile.setupTabs();
		buildMainScreen();
		// This must come after buildMainScreen: refreshContacts does nothing while contactsPage is
		// null.
		refreshContacts(-1);
		// The saved service (ConfigurationScreen) 3 is Spaces: the picture upload comes first;
		// 2 is Hotmail: the mail inbox, as the main menu's mail item opens it.
		if (SettingsStore.getService() == 3) {
			ItMobile.getInstance().uploadScreen.show();
		} else if (SettingsStore.getService() == 2) {
			ItMobile.getInstance().mode = ScreenMode.MAIL;
			ItMobile.getInstance().mailScreen.showView(MailScreen.VIEW_INBOX);
		} else {
			showContactsScreen();
		}
	}

	/** Saves the form's login: the password only with "save password". */
	private void saveCredentials() {
		String pass = savePasswordBox.isChecked() ? passwordFields[0].getText() : "";
		// Automatic login is saved only together with the password. With "save password"
		// unchecked, both the password and the auto flag are stored as empty or false.
		SettingsStore.saveUserCredentials((byte) 0, autoLoginBox.isChecked() && savePasswordBox.isChecked(),
				loginAddress(), pass == null ? "" : pass);
	}

	/** The server refused the login: its description as an alert, then the login form. */
	public final void onLoginFailed(String description) {
		signingIn = false;
		showLogin(true);
		AlertQueue.getInstance().enqueueAlert(StringTable.get("Error"), description == null ? "" : description,
				AlertType.ERROR, StringTable.get("Ok"), null, null, (byte) 0, null, this, (byte) -1);
	}

	private void buildMainScreen() {
		canvas.enterBusy();
		contactList = new TabScreen(false);
		ItMobile.applyMainTheme(contactList);
		contactList.setTitle(StringTable.get("Messenger"));
		contactsPage = new ContainerForm(null, false, true, (byte) 1, true);
		contactList.addTab(0, StringTable.get("Contacts"), null, contactsPage, false);
		// Conversations follow the leading tabs that are not conversations.
		listOffset = 1;

		mainMenu = new MenuList(this);
		mainMenu.addItem(null, StringTable.get("ViewEditProfile"), null, null, (byte) -1, CMD_PROFILE);
		mainMenu.addItem(null, StringTable.get("ViewInfo"), null, null, (byte) -1, CMD_VIEW_INFO);
		mainMenu.addItem(null, StringTable.get("ModifyContact"), null, null, (byte) -1, CMD_EDIT_CONTACT);
		mainMenu.addItem(null, StringTable.get("AddContact"), null, null, (byte) -1, CMD_ADD_CONTACT);
		mainMenu.addItem(null, StringTable.get("Correo"), null, null, (byte) -1, CMD_MAIL);
		mainMenu.addItem(null, StringTable.get("Spaces_UploadPictureTitle"), null, null, (byte) -1, CMD_SPACES);
		mainMenu.addItem(null, StringTable.get("Configuration"), null, null, (byte) -1, CMD_SETTINGS);
		mainMenu.addItem(null, StringTable.get("NetowkrSetup"), null, null, (byte) -1, CMD_NETWORKS);
		mainMenu.addItem(null, StringTable.get("Disconnect"), null, null, (byte) -1, CMD_SIGN_OUT);
		mainMenu.addItem(null, StringTable.get("Exit"), null, null, (byte) -1, CMD_MAIN_EXIT);
		mainMenu.leftCommand = new CommandItem(null, StringTable.get("Exit"), null, null, (byte) -1, CMD_MAIN_EXIT);
		// The contacts tab's menu is the main menu itself, not a copy.
		contactMenu = mainMenu;
		sessionMenu = new MenuList(this);
		// Send is both the left soft key and the first menu entry of a conversation.
		sessionMenu.leftCommand = new CommandItem(null, StringTable.get("Send"), null, null, (byte) -1,
				CMD_SEND);
		sessionMenu.addItem(null, StringTable.get("Send"), null, null, (byte) -1, CMD_SEND);
		sessionMenu.addItem(null, StringTable.get("Emoticons"), null, null, (byte) -1, CMD_EMOTICONS);
		sessionMenu.addItem(null, StringTable.get("IniviteContacts"), null, null, (byte) -1, CMD_INVITE);
		sessionMenu.addItem(null, StringTable.get("ViewParticipants"), null, null, (byte) -1, CMD_PARTICIPANTS);
		sessionMenu.addItem(null, StringTable.get("DeleteConversation"), null, null, (byte) -1, CMD_DELETE_CHAT);
		sessionMenu.addItem(null, StringTable.get("Contacts"), null, null, (byte) -1, CMD_CONTACTS);
		sessionMenu.addItem(null, StringTable.get("Exit"), null, null, (byte) -1, CMD_MAIN_EXIT);
		contactList.setListener(this);
		canvas.exitBusy();
	}

	// === Contacts

	/** Shows the contact list (the login form while not signed in). */
	public final void showContactsScreen() {
		if (contactList == null) {
			showLogin(true);
			return;
		}
		// This is the same state 11 that onScrollEnd sets on the contacts tab.
		ScreenState.getInstance().setState((byte) 11);
		contactList.selectTab(0);
		currentView = contactList;
		currentMenu = contactMenu;
		show();
	}

	/** Rebuilds the contact rows (presence or names changed); -1 keeps the selection. The connection's thread and the event thread both call it. */
	public final synchronized void refreshContacts(int index) {
		if (contactsPage == null) {
			return;
		}
		canvas.enterBusy();
		try {
			// The header title is refreshed together with the rows.
			showOwnEntry();
			// Items are removed from the end until the page is empty.
			while (contactsPage.getItemCount() > 0) {
				contactsPage.removeAt(contactsPage.getItemCount() - 1);
			}
			Vector contacts = AccountStore.getInstance().getContactList((byte) 0).getContacts();
			// The old rows are forgotten with the old items, so no removed row still maps to a
			// contact in onItemSelected.
			contactRows.clear();
			for (int i = 0; i < contacts.size(); i++) {
				Contact contact = (Contact) contacts.elementAt(i);
				ContactItem row = new ContactRow(false, 2);
				row.setListener(this);
				contactRows.put(row, contact);
				row.icon = ResourceLoader.statusIcon(contact.getStatus());
				row.setTextLines(wrapLines(contact.getDisplayName(), null));
				contactsPage.add(row, true, true, 0, 0);
			}
			contactsPage.layout();
		} finally {
			canvas.exitBusy();
		}
		// The canvas is released only while the contact list is the view shown.
		if (currentView == contactList) {
			canvas.release();
		}
	}

	/**
	 * The contact list's own entry, in its header: the own display name, presence and personal
	 * message.
	 */
	private void showOwnEntry() {
		Account account = AccountStore.getInstance().getAccount((byte) 0);
		if (contactList == null || account == null) {
			return;
		}
		byte state = AccountStore.getInstance().getState();
		// The state indexes STATUS_KEYS, so it has to be 0 to 6.
		String title = account.getDisplayName() + " (" + StringTable.get(STATUS_KEYS[state]) + ")";
		// The " - " part is left out when the personal message is blank, e.g. "Name (Busy)"
		// instead of "Name (Busy) - at work".
		if (account.getPersonalMessage().trim().length() > 0) {
			title = title + " - " + account.getPersonalMessage();
		}
		contactList.setTitle(title);
	}

	// === Own profile

	/** Opens the profile editor with the account's values; it comes back here. */
	public final void showOwnProfile() {
		AccountStore store = AccountStore.getInstance();
		Account account = store.getAccount((byte) 0);
		if (account == null) {
			return;
		}
		new ProfileEditor(this, account.getUserName(), account.getDisplayName(), account.getPersonalMessage(),
				store.getPicture(), store.getState()).show();
	}

	// === Chat

	/** Opens (or creates) the conversation with the contact alone; back goes to parent. */
	public final void openConversation(Contact contact, BackNavigable parent, boolean fromList) {
		if (contactList == null || contact == null) {
			return;
		}
		Conversation conversation = null;
		// Only one-to-one conversations are reused. A group chat that includes the contact does
		// not count, and a new conversation is made.
		for (int i = 0; i < conversations.size() && conversation == null; i++) {
			Conversation c = (Conversation) conversations.elementAt(i);
			if (c.getParticipantCount() == 1 && c.matches(contact)) {
				conversation = c;
			}
		}
		if (conversation == null) {
			// The id is the owner, "/", the time in milliseconds, "-" and the counter, e.g.
			// owner/1200000000000-3. chatCount also numbers messages, so each call moves it on.
			conversation = addConversation(MailScreen.owner() + "/" + System.currentTimeMillis() + "-" + (++chatCount),
					contact.getDisplayName());
			conversation.addParticipant(contact.getId());
		}
		openConversation(tabOf(conversation));
	}

	/** Opens the conversation at that tab: the new-message mark goes, the input has the keys. */
	public final void openConversation(int index) {
		// The valid tabs are listOffset up to listOffset + conversations.size() - 1. With
		// listOffset 1 and 2 conversations, those are tabs 1 and 2.
		if (contactList == null || index < listOffset || index - listOffset >= conversations.size()) {
			return;
		}
		Conversation conversation = (Conversation) conversations.elementAt(index - listOffset);
		canvas.enterBusy();
		conversation.unread = false;
		contactList.setTabIcon(index, null, false);
		contactList.selectTab(index);
		canvas.exitBusy();
		CacheRegistry.instance.setSelection((byte) 0, index);
		ScreenState.getInstance().setState((byte) 4);
		currentView = contactList;
		show();
	}

	/** The conversation of the selected tab, or null on the contacts tab. */
	private Conversation selectedConversation() {
		if (contactList == null) {
			return null;
		}
		int i = contactList.getSelectedIndex() - listOffset;
		return i >= 0 && i < conversations.size() ? (Conversation) conversations.elementAt(i) : null;
	}

	/** The tab of the conversation in contactList. */
	private int tabOf(Conversation conversation) {
		// If the conversation is not in the list, indexOf gives -1 and this yields listOffset - 1,
		// the contacts tab. openConversation(int) rejects that index, so nothing opens.
		return listOffset + conversations.indexOf(conversation);
	}

	/** The conversation with the chat id, or null. */
	private Conversation findConversation(String id) {
		for (int i = 0; i < conversations.size(); i++) {
			Conversation c = (Conversation) conversations.elementAt(i);
			if (c.getId().equals(id)) {
				return c;
			}
		}
		return null;
	}

	/** A new conversation with its tab (after the others), titled title; not selected. */
	private Conversation addConversation(String id, String title) {
		Conversation conversation = new Conversation(id);
		canvas.enterBusy();
		try {
			ChatPage page = new ChatPage(this, canvas.getSideWidth());
			conversation.reference = page;
			conversations.addElement(conversation);
			// After the add, listOffset + size - 1 is the new conversation's index in tab order,
			// so its tab is placed last.
			contactList.addTab(listOffset + conversations.size() - 1, title, null, page.page, false);
		} finally {
			canvas.exitBusy();
		}
		return conversation;
	}

	/** The display name of the user from the contact list, else the user id. */
	private static String displayName(String user) {
		Contact c = AccountStore.getInstance().getContactList((byte) 0).getContact(user);
		return c != null ? c.getDisplayName() : user;
	}

	/** The conversation's participants as contacts (those not in the list as bare ones). */
	private static Contact[] participants(Conversation conversation) {
		String list = conversation.getParticipantList();
		// An empty participant list gives no contacts. Otherwise the ids are split on ",".
		String[] users = list.length() == 0 ? new String[0] : RepaintRegion.split(list, ',');
		Contact[] contacts = new Contact[users.length];
		for (int i = 0; i < users.length; i++) {
			Contact c = AccountStore.getInstance().getContactList((byte) 0).getContact(users[i]);
			// An id that is not in the contact list becomes a new Contact with that id.
			contacts[i] = c != null ? c : new Contact(users[i], (byte) 0);
		}
		return contacts;
	}

	/** Sends the selected conversation's input and shows it as the user's own message. */
	private void sendInput() {
		Conversation conversation = selectedConversation();
		if (conversation == null) {
			return;
		}
		// The in-place edit is committed first, so text still being typed is part of what getText
		// returns.
		CaptionField.commit();
		CaptionField input = ((ChatPage) conversation.reference).input;
		String text = input.getText();
		// A blank input is not sent and stays in the field.
		if (text == null || text.trim().length() == 0) {
			return;
		}
		// The input is cleared only after the message has been sent and shown.
		UploadService.getInstance().getServerListener().sendMessage(conversation.getId(),
				conversation.getParticipantList(), text);
		Account account = AccountStore.getInstance().getAccount((byte) 0);
		addMessage(conversation, account == null ? "" : account.getDisplayName(), text);
		input.setText("");
	}

	/** Stores the message (conversation and account) and shows it in the conversation's page. */
	private void addMessage(Conversation conversation, String sender, String text) {
		MessageItem message = new MessageItem(text, canvas.getSideWidth(), "0", false, false, null);
		// The message id is the chat id, "#" and the shared counter, e.g. "x#4". This counter is
		// the same one that numbers new chats.
		message.setIds(conversation.getId(), conversation.getId() + "#" + (++chatCount));
		conversation.addMessage(message);
		Account account = AccountStore.getInstance().getAccount((byte) 0);
		// Without an account, the message is kept in the conversation only.
		if (account != null) {
			account.addMessage(message);
		}
		showLine((ChatPage) conversation.reference, sender, text);
	}

	/** Adds a line to the conversation's page (sender null: a line of the application). */
	private void showLine(ChatPage page, String sender, String text) {
		canvas.enterBusy();
		try {
			page.addLine(sender, text);
		} finally {
			canvas.exitBusy();
		}
		// The canvas is released after the busy state ends.
		canvas.release();
	}

	/**
	 * Marks a conversation that is not on screen with the new-message image on its tab; its
	 * tab blinks until opened.
	 */
	private void markUnread(Conversation conversation) {
		int index = tabOf(conversation);
		// No mark is set when this conversation is the selected tab of the view on screen and the
		// canvas is the last screen shown.
		if (currentView == contactList && contactList.getSelectedIndex() == index
				&& canvas == ItMobile.getInstance().getLastScreen()) {
			return;
		}
		conversation.unread = true;
		canvas.enterBusy();
		contactList.setTabIcon(index, CacheRegistry.shared.cache.newMessageImage, true);
		canvas.exitBusy();
		canvas.release();
	}

	/**
	 * A message of another account (AccountStore, reader thread): shown in its conversation,
	 * which is opened (not selected) when there is none; the notification sounds.
	 */
	public final void onMessageReceived(String chat, String from, String name, String text, String with) {
		if (contactList == null) {
			return;
		}
		Conversation conversation = findConversation(chat);
		if (conversation == null) {
			// Without a name, the title is the contact list's name for the sender, else the
			// sender's id.
			conversation = addConversation(chat, name != null ? name : displayName(from));
		}
		conversation.addParticipant(from);
		conversation.addParticipants(with, MailScreen.owner());
		addMessage(conversation, name != null ? name : displayName(from), text);
		markUnread(conversation);
		SoundPlayer.instance.playMessage();
	}

	/** The user joined the chat (an invitation): the conversation says so. */
	public final void onSessionJoined(String chat, String user, String name, String with) {
		if (contactList == null) {
			return;
		}
		Conversation conversation = findConversation(chat);
		if (conversation == null) {
			// The title is the name of the first other participant, else the joining user's name.
			String[] others = with == null || with.length() == 0 ? new String[0] : RepaintRegion.split(with, ',');
			conversation = addConversation(chat, others.length > 0 ? displayName(others[0]) : name);
		}
		conversation.addParticipants(with, MailScreen.owner());
		// The own user is not added as a participant.
		if (!MailScreen.owner().equals(user)) {
			conversation.addParticipant(user);
		}
		addSystemMessage(conversation, StringTable.format("JoinedChat", new String[] {name == null ? user : name}),
				false, false, false, false);
		markUnread(conversation);
	}

	/**
	 * A contact offers a file in the chat: alert 9 asks whether to accept it (AlertQueue picks
	 * the folder with FileBrowser, or declines).
	 */
	public final void onFileOffer(String chat, String from, String fileName, String size, String id) {
		if (contactList == null) {
			return;
		}
		Conversation conversation = findConversation(chat);
		if (conversation == null) {
			conversation = addConversation(chat, displayName(from));
		}
		conversation.addParticipant(from);
		// A size that is not a number, null included, parses as 0. Integer.parseInt throws
		// NumberFormatException for both.
		int bytes = 0;
		try {
			bytes = Integer.parseInt(size);
		} catch (NumberFormatException e) {
		}
		PendingUpload upload = new PendingUpload(fileName, bytes, null, null);
		upload.id = id;
		upload.from = from;
		AlertQueue.getInstance().enqueueAlert(StringTable.get("IncomingFile"),
				StringTable.format("FileOffer", new String[] {displayName(from), fileName, String.valueOf(bytes)}),
				AlertType.CONFIRMATION, StringTable.get("Accept"), StringTable.get("Decline"), null, (byte) 9,
				new Object[] {conversation, upload}, this, (byte) -1);
	}

	/** Adds a line of the application (not of a contact) to the conversation. */
	public final void addSystemMessage(Conversation conversation, String text, boolean a, boolean b, boolean c,
			boolean d) {
		// Only conversations that have a ChatPage get the line.
		if (conversation == null || !(conversation.reference instanceof ChatPage)) {
			return;
		}
		showLine((ChatPage) conversation.reference, null, text);
	}

	/** Shows one stored message: its conversation. */
	public final void openMessage(MessageItem message, boolean fromList) {
		Conversation conversation = message == null ? null : findConversation(message.getParentId());
		if (conversation != null) {
			openConversation(tabOf(conversation));
		}
	}

	// === Emoticons

	/** The emoticon picker over the conversation: Insert puts the code into the input. */
	private void showEmoticons() {
		if (selectedConversation() == null) {
			return;
		}
		Vector icons = new Vector();
		int n = Settings.getInstance().count((byte) 0);
		for (int i = 0; i < n; i++) {
			icons.addElement(new ActionCommand(ResourceLoader.ITEM_ICONS, i));
		}
		emoticonGrid = new ItemGrid(icons);
		emoticonGrid.setScreenController(this);
		emoticonPicker = new SymbolPicker(emoticonGrid, null, contactList);
		emoticonPicker.setMode((byte) 2);
		emoticonPicker.show();
	}

	/** The emoticon grid's choice (Actions.SELECT_ITEM): its code goes into the input. */
	public final void navigate(int action) {
		Conversation conversation = selectedConversation();
		if (action != Actions.SELECT_ITEM || emoticonGrid == null || conversation == null) {
			return;
		}
		int index = emoticonGrid.getSelectedIndex();
		// Only grid positions that have a code in ChatPage.EMOTICONS insert anything. The picker
		// closes either way.
		if (index >= 0 && index < ChatPage.EMOTICONS.length) {
			CaptionField input = ((ChatPage) conversation.reference).input;
			// While editing in place the text is inserted at the caret
			input.setText(input.isEditing() ? ChatPage.EMOTICONS[index] : input.getText() + ChatPage.EMOTICONS[index]);
		}
		// The picker closes even when nothing was inserted.
		closeOverlay();
	}

	/** True while the emoticon picker covers the conversation. */
	public final boolean hasOverlay() {
		return emoticonPicker != null;
	}

	/** Closes the emoticon picker: the conversation again. */
	public final void closeOverlay() {
		// The picker is cleared before the conversation is reopened, so hasOverlay is already
		// false when it shows.
		emoticonPicker = null;
		emoticonGrid = null;
		// The selected tab is still the conversation's, so the same conversation opens again.
		openConversation(contactList.getSelectedIndex());
	}

	// === Tabs (StateListener): switching with LEFT and RIGHT

	public final void onScrollStart(int position) {
	}

	/** A conversation tab reached: it is opened (its mark goes, its menu comes). */
	public final void onScrollEnd(int position) {
		// Positions below listOffset are the contacts tab, which gets its state and menu back
		// through show().
		if (position >= listOffset) {
			openConversation(position);
		} else {
			ScreenState.getInstance().setState((byte) 11);
			show();
		}
	}

	public final void onItemAction(String name, int index) {
	}

	/**
	 * Shows a contact's profile (ContactScreen) and asks the server for it; Close comes back
	 * here. own is not read (callers pass false).
	 */
	public final void showProfile(Contact contact, boolean own) {
		if (contact == null) {
			return;
		}
		// The screen listens before the request goes, so the answer cannot come first
		new ContactScreen(this, contact);
		UploadService.getInstance().getServerListener().requestProfile(contact.getId());
	}

	/** Edits the contact's details (ContactEditForm), filled once its profile arrives. */
	private void editContact(Contact contact) {
		if (contact == null) {
			return;
		}
		// The form is shown with the list's values before the profile request goes out.
		new ContactEditForm(this, contact.getId(), contact.getDisplayName(), contact.getFirstName(),
				contact.getLastName(), contact.getPhone(), null, null);
		UploadService.getInstance().getServerListener().requestProfile(contact.getId());
	}

	/** The contact of the focused row of the contact list, or null. */
	private Contact selectedContact() {
		if (contactsPage == null) {
			return null;
		}
		int index = contactsPage.getSelectedIndex();
		Vector contacts = AccountStore.getInstance().getContactList((byte) 0).getContacts();
		// This relies on refreshContacts adding one row per contact in getContacts() order, so the
		// focused row index is also the contact index.
		return index >= 0 && index < contacts.size() ? (Contact) contacts.elementAt(index) : null;
	}

	/** Opens a link in the phone's browser, after the browser question (alert 47). */
	public final void openLink(String link) {
		if (link == null || link.length() == 0) {
			return;
		}
		AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubBrowserAMX"), StringTable.get("BrowserAlertAMX"),
				AlertType.WARNING, StringTable.get("Ok"), StringTable.get("Cancel"), null, (byte) 47, link,
				ItMobile.getInstance().mode == ScreenMode.UPLOADS ? (BackNavigable) ItMobile.getInstance().uploadScreen : this, (byte) 18);
	}

	/**
	 * Back to the services of the main screen: the contact list, whose menu offers the others
	 * (the login form while not signed in).
	 */
	public final void showServices() {
		showContactsScreen();
	}

	/** True: text is typed in the phone's own text box; false: in place. */
	public final void setNativeInput(boolean nativeInput) {
		// The stored flag is the inverse of the argument.
		CaptionField.nativeInputDisabled = !nativeInput;
	}

	// === File browser (alert 9: the folder for an incoming file)

	public final void onFileSelected(String path, int fileSize) {
	}

	/**
	 * The folder for an accepted file (userData: {Conversation, PendingUpload}): the file will
	 * be written there, and the folder is remembered among the transfer paths.
	 */
	public final void onResult(String folderPath, Object userData) {
		Object[] data = (Object[]) userData;
		Conversation conversation = (Conversation) data[0];
		PendingUpload upload = (PendingUpload) data[1];
		String folder = folderPath.endsWith("/") ? folderPath : folderPath + "/";
		upload.path = folder + upload.name;
		String[] known = SettingsStore.getTransferPaths();
		boolean remembered = false;
		for (int i = 0; i < known.length; i++) {
			// Folders are compared as exact strings including the trailing "/", so each folder is
			// added to the transfer paths once.
			remembered |= known[i].equals(folder);
		}
		if (!remembered) {
			SettingsStore.addTransferPath(folder);
		}
		// The transfer is accepted before the conversation is shown again.
		ChatService.instance.acceptTransfer(conversation, upload);
		openConversation(tabOf(conversation));
	}

	/** No folder chosen for an offered file: it is declined. */
	public final void onCancel(Object userData) {
		Object[] data = (Object[]) userData;
		Conversation conversation = (Conversation) data[0];
		PendingUpload upload = (PendingUpload) data[1];
		addSystemMessage(conversation, StringTable.format("fileTransferDeniedByMe", new String[] {upload.name}), false,
				true, true, true);
		ChatService.instance.declineTransfer(conversation, upload);
		// State 4 is the same state openConversation sets for a conversation.
		ScreenState.getInstance().setState((byte) 4);
	}
}
