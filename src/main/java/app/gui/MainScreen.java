package app.gui;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import unnamed.Account;
import unnamed.AccountStore;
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
import unnamed.ItemListener;
import unnamed.LabelItem;
import unnamed.MenuList;
import unnamed.MessageItem;
import unnamed.ProgressItem;
import unnamed.ResourceLoader;
import unnamed.ScreenState;
import unnamed.SettingsStore;
import unnamed.SpacerItem;
import unnamed.StringTable;
import unnamed.TabScreen;
import unnamed.Theme;
import unnamed.UiWidget;
import unnamed.UploadService;
import unnamed.Validator;

/**
 * The messenger's main screen: the login form first, then the contact list and the open
 * conversations. Only the login form is built so far; sign-in, contacts and chat fill the rest.
 */
public final class MainScreen implements CommandListener, ItemListener, ScreenListener,
		ScreenListener2, BackNavigable {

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
	public CheckBoxItem savePasswordBox;
	public CheckBoxItem autoLoginBox;
	/** Automatic login has been tried in this run. */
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
	/** The view on the canvas now, and its soft menu. */
	private UiWidget currentView;
	private MenuList currentMenu;
	/** Soft keys while a field is edited in place: Ok (55) and Symbols (54). */
	private MenuList editMenu;

	public MainScreen(String appVersion) {
		this.appVersion = appVersion;
		this.canvas = ItMobile.getCanvas();
		AccountStore.getInstance().register(this);
		// Made here, on the start thread: its lazy creation is not synchronized, and the
		// connection's thread shows alerts too.
		AlertQueue.getInstance();
	}

	/** True when settings flag number flag is on; 6 lets live contact updates through. */
	public static boolean isFlagSet(byte flag) {
		return (flags & (1 << flag)) != 0;
	}

	/**
	 * The content of a list row: the icons given (or none), then the text; the row wraps the text
	 * to its width.
	 */
	public static Vector wrapLines(String text, Vector icons) {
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

	/** The first screen after the splash: the login form. */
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
		if (canvas != ItMobile.getInstance().getLastScreen()) {
			ItMobile.getInstance().showScreen(canvas);
		}
		canvas.enterBusy();
		canvas.softMenu = currentMenu;
		canvas.setParent(currentView);
		canvas.exitBusy();
		canvas.release();
	}

	/**
	 * changeStatus (the profile editor): the own presence changes at once, and the server tells the
	 * contacts.
	 */
	public final void onEvent(byte state) {
		if (state < 0 || state >= STATUS_KEYS.length || AccountStore.getInstance().getAccount((byte) 0) == null) {
			return;
		}
		AccountStore.getInstance().setState(state);
		UploadService.getInstance().getServerListener().setPresence(state);
		refreshContacts(-1);
	}

	/** Goes back to the previous screen: the contact list once signed in, else the login form. */
	public final void onBack() {
		hasPreviousScreen = false;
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
	 * password) it signs in at once, the first time only, so a cancelled sign-in stays cancelled.
	 */
	public final void showLoginScreen() {
		showLogin(false);
		fillLoginForm();
		if (!autoLoginDone && autoLoginBox.isChecked() && passwordFields[0].getText().length() > 0
				&& loginFields[0].getText().length() > 0) {
			autoLoginDone = true;
			login((byte) 0);
		}
	}

	/**
	 * Shows the login form, built (and filled from the saved credentials) on first use. again:
	 * shown after a failed or ended session; the form keeps what was typed.
	 */
	public final void showLogin(boolean again) {
		signingIn = false;
		if (loginScreen == null) {
			buildLoginForm();
			fillLoginForm();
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
		if (user.length() == 0) {
			return;
		}
		loginFields[0].setText(user.toString());
		passwordFields[0].setText(pass.toString());
		savePasswordBox.setChecked(pass.length() > 0);
		autoLoginBox.setChecked(SettingsStore.flagToBoolean(auto.toString()));
	}

	private void buildLoginForm() {
		int width = canvas.getSideWidth();
		Integer font = FontCatalog.defaultFont;
		canvas.enterBusy();

		loginForm = new ContainerForm(null, false, true, (byte) 1, true);

		loginFields = new CaptionField[] {new CaptionField(null, 0, width, ItemListScreen.getInstance())};
		passwordFields = new CaptionField[] {new CaptionField(null, 0, width, ItemListScreen.getInstance())};
		loginFields[0].setListener(this);
		passwordFields[0].setListener(this);

		domainChoice = new DropDownList(0, width, false, font);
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
			ItMobile.getInstance().connector.showView(MailScreen.VIEW_INBOX);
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
			ItMobile.getInstance().pageController.show();
		} else if (command == CMD_DOWNLOAD) {
			openLink(AccountStore.getInstance().getNewVersionUrl());
		}
	}

	/** The network accounts, filled from each network's saved User record (0 MSN .. 3 Google Talk). */
	private void showNetworkSetup() {
		String[] users = new String[4];
		String[] passwords = new String[4];
		boolean[] enabled = new boolean[4];
		for (byte i = 0; i < 4; i++) {
			StringBuffer user = new StringBuffer();
			StringBuffer pass = new StringBuffer();
			StringBuffer on = new StringBuffer();
			SettingsStore.loadUserCredentials(i, user, pass, on);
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
		}
	}

	private void editField(String title, CaptionField field, int constraints) {
		TextInputScreen input = new TextInputScreen(title, field, constraints, 113, canvas, this, null);
		ItMobile.getInstance().showScreen(input.getDisplayable());
	}

	/** A field starts (editing true) or ends its edit in place: the edit menu stands in for the form's. */
	public final void onStateChanged(CaptionField field, boolean editing) {
		if (editing) {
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

	// === Sign-in (issue 4)

	/**
	 * Signs in to the service with the login form's fields: a user name without "@" gets the
	 * chosen domain. An empty or malformed address is refused before anything is sent.
	 */
	public final void login(byte service) {
		if (loginScreen == null) {
			buildLoginForm();
			fillLoginForm();
		}
		String user = loginAddress();
		String password = passwordFields[0].getText();
		if (!Validator.isValidEmail((byte) 0, user)) {
			showLogin(true);
			AlertQueue.getInstance().enqueueAlert(StringTable.get("InputError"),
					StringTable.get("CONTACTS_BAD_EMAIL_ARGUMENT"), AlertType.WARNING, StringTable.get("Ok"), null,
					null, (byte) 0, null, this, (byte) -1);
			return;
		}
		showSigningIn();
		signingIn = true;
		UploadService.getInstance().getServerListener().login(user, password == null ? "" : password, (byte) 0);
	}

	/** The address typed in the form: the user name, plus the chosen domain when it has no "@". */
	private String loginAddress() {
		String user = loginFields[0].getText();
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
		showLoginScreen();
	}

	/**
	 * Stops the sign-in in progress (alerts 27 and 48): a late answer of the server is ignored and
	 * the login form comes back.
	 */
	public final void cancelLogin() {
		if (signingIn) {
			signingIn = false;
			UploadService.getInstance().getServerListener().cancelPending();
		}
		showLogin(true);
	}

	/** Forgets the session, e.g. after the server ended it: the main screen is built anew. */
	public final void resetSession() {
		signingIn = false;
		pendingAction = null;
		hasPreviousScreen = false;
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
		if (!signingIn) {
			// Cancelled meanwhile: the server's session is ended.
			if (contactList == null) {
				UploadService.getInstance().getServerListener().stopSession();
			}
			return;
		}
		signingIn = false;
		saveCredentials();
		ItMobile.setupTabs();
		buildMainScreen();
		refreshContacts(-1);
		// The saved service (ConfigurationScreen) 3 is Spaces: the picture upload comes first.
		if (SettingsStore.getService() == 3) {
			ItMobile.getInstance().pageController.show();
		} else {
			showContactsScreen();
		}
	}

	/** Saves the form's login: the password only with "save password". */
	private void saveCredentials() {
		String pass = savePasswordBox.isChecked() ? passwordFields[0].getText() : "";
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
		contactMenu = mainMenu;
		sessionMenu = new MenuList(this);
		sessionMenu.leftCommand = new CommandItem(null, StringTable.get("Exit"), null, null, (byte) -1,
				CMD_MAIN_EXIT);
		canvas.exitBusy();
	}

	// === Contacts

	/** Shows the contact list (the login form while not signed in). */
	public final void showContactsScreen() {
		if (contactList == null) {
			showLogin(true);
			return;
		}
		ScreenState.getInstance().setState((byte) 11);
		contactList.selectTab(0);
		currentView = contactList;
		currentMenu = contactMenu;
		show();
	}

	/** Rebuilds the contact rows (presence or names changed); -1 keeps the selection. */
	public final void refreshContacts(int index) {
		if (contactsPage == null) {
			return;
		}
		int width = canvas.getSideWidth();
		canvas.enterBusy();
		try {
			showOwnEntry();
			while (contactsPage.getItemCount() > 0) {
				contactsPage.removeAt(contactsPage.getItemCount() - 1);
			}
			Vector contacts = AccountStore.getInstance().getContactList((byte) 0).getContacts();
			for (int i = 0; i < contacts.size(); i++) {
				Contact contact = (Contact) contacts.elementAt(i);
				ContactItem row = new ContactRow(false, 2);
				row.icon = ResourceLoader.statusIcon(contact.getStatus());
				row.setTextLines(wrapLines(contact.getDisplayName(), null));
				contactsPage.add(row, true, true, 0, 0);
			}
			contactsPage.layout();
		} finally {
			canvas.exitBusy();
		}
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
		String title = account.getDisplayName() + " (" + StringTable.get(STATUS_KEYS[state]) + ")";
		if (account.getPersonalMessage().trim().length() > 0) {
			title = title + " - " + account.getPersonalMessage();
		}
		contactList.setTitle(title);
	}

	// === Own profile (issue 7)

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

	// === Chat (later issues)

	/** Opens (or creates) the conversation with the contact; back goes to parent. */
	public final void openConversation(Contact contact, BackNavigable parent, boolean fromList) {
	}

	/** Opens the conversation at that tab. */
	public final void openConversation(int index) {
	}

	/** Adds a line of the application (not of a contact) to the conversation. */
	public final void addSystemMessage(Conversation conversation, String text, boolean a, boolean b, boolean c,
			boolean d) {
	}

	/** Shows one stored message. */
	public final void openMessage(MessageItem message, boolean fromList) {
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
		UploadService.getInstance().getServerListener().leave(contact.getId());
	}

	/** Edits the contact's details (ContactEditForm), filled once its profile arrives. */
	private void editContact(Contact contact) {
		if (contact == null) {
			return;
		}
		new ContactEditForm(this, contact.getId(), contact.getDisplayName(), contact.getFirstName(),
				contact.getLastName(), contact.getPhone(), null, null);
		UploadService.getInstance().getServerListener().leave(contact.getId());
	}

	/** The contact of the focused row of the contact list, or null. */
	private Contact selectedContact() {
		if (contactsPage == null) {
			return null;
		}
		int index = contactsPage.getSelectedIndex();
		Vector contacts = AccountStore.getInstance().getContactList((byte) 0).getContacts();
		return index >= 0 && index < contacts.size() ? (Contact) contacts.elementAt(index) : null;
	}

	/** Opens a link in the phone's browser, after the browser question (alert 47). */
	public final void openLink(String link) {
		if (link == null || link.length() == 0) {
			return;
		}
		AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubBrowserAMX"), StringTable.get("BrowserAlertAMX"),
				AlertType.WARNING, StringTable.get("Ok"), StringTable.get("Cancel"), null, (byte) 47, link, this,
				(byte) 18);
	}

	/**
	 * Back to the services of the main screen: the contact list, whose menu offers the others
	 * (the login form while not signed in).
	 */
	public final void showServices() {
		showContactsScreen();
	}

	/** True while a pop-up (e.g. the symbol picker) covers the screen. */
	public final boolean hasOverlay() {
		return false;
	}

	public final void closeOverlay() {
	}

	/** True: text is typed in the phone's own text box; false: in place. */
	public final void setNativeInput(boolean nativeInput) {
		CaptionField.nativeInputDisabled = !nativeInput;
	}

	// === File browser (chat file transfers, later issue)

	public final void onFileSelected(String path, int fileSize) {
	}

	public final void onResult(String folderPath, Object userData) {
	}

	public final void onCancel(Object userData) {
	}
}
