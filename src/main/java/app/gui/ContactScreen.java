/*
 * Shows one contact's profile on the canvas and a soft menu of actions on it. The constructor adds
 * only a spacer and a loading line to the form, prepares labeled fields from the Contact, builds
 * the menu, and registers with the account store and its contact list 0. When onProfileLoaded
 * arrives for this id, the loading line is swapped for the display name and the fields that have
 * data are appended, once only. Presence and contact updates then refresh the title, icon, status
 * and Send item in place. Send, Close, Call and a received roster each remove both listeners
 * before another screen is shown.
 */
package app.gui;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

import unnamed.AccountListener;
import unnamed.AccountStore;
import unnamed.ActionCommand;
import unnamed.Color;
import unnamed.CommandItem;
import unnamed.CommandListener;
import unnamed.ConnectionListener;
import unnamed.Contact;
import unnamed.ContactList;
import unnamed.ContactListener;
import unnamed.ContainerForm;
import unnamed.DeviceInfo;
import unnamed.FontCatalog;
import unnamed.GameScreen;
import unnamed.LabeledTextItem;
import unnamed.MenuList;
import unnamed.Message;
import unnamed.ResourceLoader;
import unnamed.ContactFilter;
import unnamed.RosterListener;
import unnamed.AlertListener;
import unnamed.ScreenState;
import unnamed.SpacerItem;
import unnamed.StringTable;
import unnamed.Theme;
import unnamed.Validator;
import unnamed.WrappedTextItem;

public final class ContactScreen implements AccountListener, AlertListener, RosterListener, BackNavigable, ConnectionListener, CommandListener, ContactListener {

	/**
	 * Screen shown when this one is left; Send replaces it with the session before opening the
	 * conversation.
	 */
	private BackNavigable parent;
	private Theme contactView;
	private GameScreen display;
	private CommandItem closeCommand;
	private ContainerForm form;
	private LabeledTextItem displayNameField;
	private LabeledTextItem firstNameField;
	private LabeledTextItem lastNameField;
	private LabeledTextItem emailField;
	private LabeledTextItem statusField;
	private LabeledTextItem birthdayField;
	private LabeledTextItem locationField;
	private LabeledTextItem phoneField;	
	private String browserUrl;
	private MenuList menu;
	/**
	 * Contact id used to match incoming callbacks, so events for other contacts are ignored.
	 */
	private String id;
	private Contact contact;
	/**
	 * Value colour given to every labeled field built here.
	 */
	private int textColor = 0x5994c4;
	private int flags = 0;
	private String displayNameLabel;
	/**
	 * Set by onProfileLoaded so that a repeated profile event cannot append the fields a second
	 * time.
	 */
	private boolean loaded = false;
	/**
	 * Handle returned by addItem for the Send item, used later by setItemCommand to swap its icon.
	 */
	private int sendCommandId;

	public ContactScreen(BackNavigable backScreen, Contact contactUpdate) {
		this.loaded = false;
		this.parent = backScreen;
		this.contact = contactUpdate;

		this.display = ItMobile.getCanvas();
		// Paired with exitBusy at the end of the constructor; every early step runs while the
		// canvas is busy.
		this.display.enterBusy();
		
		
		// Layout container
		this.form = new ContainerForm(null, false, true, (byte) 1, true);
		
		//Layout for UI elements.
		contactView = new Theme(this.form);

		this.display.setParent(this.contactView);

		this.displayNameLabel = StringTable.get("DisplayNameLabel");
		//Create send command
		ActionCommand sendCommand = ResourceLoader.contactIcon(contactUpdate);
				
		///ADD/REMOVE scrolling items from this screen
				
		//HOME--------------------------------------------------------
		this.form.add(new SpacerItem(), true, false, 0, 0);
		
		Vector lines;
		(lines = new Vector()).addElement(StringTable.get("Loading4"));
		
		WrappedTextItem loadState = new WrappedTextItem(null, lines,
				new Color(0,0,0), new Color(255,255,255),  new Color(255,255,255), new Color(255, 255, 255));
		
		// The spacer sits at index 0 and this loading line at index 1; onProfileLoaded and
		// onContactUpdated rely on index 1 being the line they replace.
		form.add(loadState, true, true, 0, 0);
		// A null display name becomes an empty value rather than a null one.
		if(contactUpdate.getDisplayName() != null) {	
			this.displayNameField = new LabeledTextItem(displayNameLabel, contactUpdate.getDisplayName(), 1, 180, FontCatalog.labelFont, FontCatalog.valueFont);
		} else {
			this.displayNameField = new LabeledTextItem(displayNameLabel, "", 1, 180, FontCatalog.labelFont, FontCatalog.valueFont);
		}
		displayNameField.color = textColor;
		displayNameField.style = 0;
		
		this.emailField = new LabeledTextItem(StringTable.get("EMail"), contactUpdate.getUserName(), 1, 180, FontCatalog.labelFont, FontCatalog.valueFont);
	
		emailField.color = textColor;
		emailField.style = 0;
		
		// statusField stays null when there is no status, and onProfileLoaded only adds it when it
		// is non-null.
		if(contactUpdate.personalStatus != null && !contactUpdate.personalStatus.equals("")) {
			this.statusField = new LabeledTextItem(StringTable.get("PersonalStatusLabel"), contactUpdate.personalStatus, 1, 180, FontCatalog.labelFont, FontCatalog.valueFont);
			statusField.color = textColor;
			statusField.style = 0;	
		}
		
		// Fields built here with the loading text as value are not added to the form;
		// onProfileLoaded replaces them and adds only fields whose profile value is non-empty.
		if(contactUpdate.getFirstName()!=null && !contactUpdate.getFirstName().equals("")) {
			this.firstNameField = new LabeledTextItem(StringTable.get("FirstNameLabel"), contactUpdate.getFirstName(), 1, 180, FontCatalog.labelFont, FontCatalog.valueFont);
		} else {
			this.firstNameField = new LabeledTextItem(StringTable.get("FirstNameLabel"), StringTable.get("Loading4"), 1, 180, FontCatalog.labelFont, FontCatalog.valueFont);
		}
		firstNameField.color = textColor;
		firstNameField.style = 0;	
	
		
		if(contactUpdate.getLastName()!= null && !contactUpdate.getLastName().equals("")) {
			this.lastNameField = new LabeledTextItem(StringTable.get("LastNameLabel"), contactUpdate.getLastName(), 1, 180, FontCatalog.labelFont, FontCatalog.valueFont);
		} else {
			this.lastNameField = new LabeledTextItem(StringTable.get("LastNameLabel"), StringTable.get("Loading4"), 1, 180, FontCatalog.labelFont, FontCatalog.valueFont);
		}
		lastNameField.color = textColor;
		lastNameField.style = 0;	
		
		if(contactUpdate.getPhone() != null && !contactUpdate.getPhone().equals("")) {
			this.phoneField = new LabeledTextItem(StringTable.get("PhoneLabel"), contactUpdate.getPhone(), 1, 180, FontCatalog.labelFont, FontCatalog.valueFont);
		} else {
			this.phoneField = new LabeledTextItem(StringTable.get("PhoneLabel"), StringTable.get("Loading4"), 1, 180, FontCatalog.labelFont, FontCatalog.valueFont);
		}
		phoneField.color = textColor;
		phoneField.style = 0;	
		

		// Location and birthday always start as the loading placeholder, since the Contact is not
		// consulted for them.
		this.locationField = new LabeledTextItem(StringTable.get("LocationLabel"), StringTable.get("Loading4"), 1, 180, FontCatalog.labelFont, FontCatalog.valueFont);
		locationField.color = textColor;
		locationField.style = 0;	
		this.birthdayField = new LabeledTextItem(StringTable.get("BirthdayLabel"), StringTable.get("Loading4"), 1, 180, FontCatalog.labelFont, FontCatalog.valueFont);
		birthdayField.color = textColor;
		birthdayField.style = 0;	
		
			
		//END OF DYNAMIC ITEMS -------------------------------------------------------
		this.form.layout();
			
		// The menu reports selections to this object's onCommand; the last byte passed to each
		// addItem is the id it receives, so Send is 1, mail 3, space 4 and call 5.
		this.menu = new MenuList(this);
			
		//Send menu item.		
		this.sendCommandId = menu.addItem(null, StringTable.get("Send"), sendCommand,
		null, (byte)-1, (byte)1);		
		menu.addItem(null, StringTable.get("SendMail"), new ActionCommand(ResourceLoader.iconSheet, 31), null, (byte) -1, (byte) 3);
			
		menu.addItem(null, StringTable.get("SeeSpace"), new ActionCommand(ResourceLoader.iconSheet, 15), null, (byte) -1, (byte) 4);
			
		menu.addItem(null, StringTable.get("Call"), new ActionCommand(ResourceLoader.iconSheet, 16), null, (byte) -1, (byte) 5);
			
		// Hides Send, the first item added, when the contact fails the Validator check;
		// onContactUpdated can show it again.
		if(!Validator.isDisplayable(contactUpdate)) {
			this.menu.hideItem(0);				
		}
		
		// SeeSpace stays hidden until onProfileLoaded stores a browser URL.
		this.menu.hideItem(2);
			String phoneNumber = contactUpdate.getPhone();
			System.out.println(">> 00");
			
			// Call is hidden without a phone; onProfileLoaded shows it when the profile brings
			// one.
			if(phoneNumber == null || phoneNumber.length() == 0) {
				menu.hideItem(3);
			}
				
		// Close uses id 2 and sits on the left soft key.
		this.closeCommand = new CommandItem(null, StringTable.get("Close"),
		null, null, (byte)-1, (byte)2);
		this.menu.leftCommand = closeCommand;
		this.display.softMenu = this.menu;
			
		// The header uses the same icon command as the Send item, and onContactUpdated refreshes
		// both together.
		this.contactView.command = sendCommand;
		if(contactUpdate.getDisplayName() != null) {
			this.contactView.setTitle(contactUpdate.getDisplayName());
		} else {
			this.contactView.setTitle("");
		}
		// The subtitle prefers the user name, then the email, else empty; with user name "" and
		// email "a@b" the subtitle is "a@b".
		if(!contactUpdate.getUserName().equals("")) {
			this.contactView.setSubtitle(contactUpdate.getUserName());
		} else if(contactUpdate.getEmail() != null) {
			this.contactView.setSubtitle(contactUpdate.getEmail());
		} else {
			this.contactView.setSubtitle("");
		}
		this.contactView.presence = contactUpdate.getPresence();
		this.contactView.expanded = true;
			
		this.id = contactUpdate.getId();			
			
		// Both registrations must be undone on every exit path, which onCommand and
		// onRosterReceived do before showing another screen.
		AccountStore.getInstance().addListener(this);
		AccountStore.getInstance().getContactList((byte)0).addListener(this);
		
		this.display.exitBusy();
	}
	

	/**
	 * Switches screens only when the canvas is not already the last one shown, then reapplies the
	 * theme, left command and menu so returning here restores this screen's content.
	 */
	public final void show() {
		if(this.display != ItMobile.getInstance().getLastScreen()) {
			ItMobile.getInstance().showScreen(this.display);
		}
		this.display.setParent(this.contactView);
		this.menu.leftCommand = this.closeCommand;
		this.display.softMenu = this.menu;
	}
	
	
	/**
	 * Dispatches menu selections by the ids given at addItem time; mail and space keep this screen
	 * open, the others leave it.
	 */
	public final void onCommand(MenuList menuList, byte commandId) {
		if (commandId == 1)
		{		
				// Listeners are removed before leaving through Send, Close or Call, and when a
				// roster sends the screen back.
				AccountStore.getInstance().removeListener(this);
				AccountStore.getInstance().getContactList((byte) 0).removeListener(this);
				if(contact != null) {
					this.parent = ItMobile.getInstance().session;					
					ItMobile.getInstance().session.openConversation(contact, this.parent, false);
				} else {
					this.parent.show();
				}
		}
		else if (commandId == 2)
		{
				AccountStore.getInstance().removeListener(this);
				AccountStore.getInstance().getContactList((byte) 0).removeListener(this);
				this.parent.show();

		} else if (commandId == 3) {
			//Send an email
			if(ItMobile.getInstance().mailScreen.isMailAvailable()) {
				// Uses the contact's email when it is non-empty and the user name otherwise;
				// nothing happens when the mail screen reports mail unavailable.
				String emailAddr = ""; 
				if (contact != null) {
					if (contact.getEmail() != null && !contact.getEmail().equals(""))
						emailAddr = contact.getEmail();
					else
						emailAddr = contact.getUserName();
				}
				// Screen state is set before the mail screen takes over.
				ScreenState.getInstance().state = 13;
				ItMobile.getInstance().mailScreen.sendMail(emailAddr);
			}
		} else if (commandId == 4) {
			// The alert carries browserUrl, which stays null until onProfileLoaded stores one;
			// SeeSpace is hidden until then.
			AlertQueue.getInstance().enqueueAlert(
					StringTable.get("AlertSubBrowserAMX"), 
					StringTable.get("BrowserAlertAMX"), AlertType.WARNING,
						StringTable.get("Ok"), StringTable.get("Cancel"), null, (byte) 47,
						this.browserUrl, this, (byte) 18);
			// Devices not listed here get an extra warning about running the browser alongside the app
			String device;
			if(!(device = DeviceInfo.getInstance().getModel()).equals("3600slide") &&
					!device.equals("n85") &&	!device.equals("6210navigator") &&
					!device.equals("2680s") && !device.equals("5130c") &&
					!device.equals("5800d") && !device.equals("5530c") &&
					!device.equals("e75") && !device.equals("n97") && !device.equals("5610 xpressmusic") && !device.equals("e63") && !device.equals("n86")) {
				AlertQueue.getInstance().enqueueAlert(
						StringTable.get("AlertSubBrowser"), 
						StringTable.get("Alert_MultitaskUnsupported_InternetBrowser"), AlertType.WARNING, StringTable.get("Ok"),
						null, null, (byte)30, null, this, (byte)18);				
			}
		} else if(commandId == 5) {
			//Make a call
			ContactList
					contacts = AccountStore.getInstance().getContactList(
							(byte) 0);
			// Looks the contact up again by id in list 0 so the number dialled is the list's
			// current phone, not the one captured at construction.
			Contact contUpd = contacts
					.getContact(this.id);
			ItMobile.getInstance().callNumber(contUpd.getPhone());
			AccountStore.getInstance().removeListener(this);
			AccountStore.getInstance().getContactList((byte) 0).removeListener(this);
			this.parent.show();
		}
	}

	/**
	 * Acts only for this contact and only once. It fetches the list's contact for the display
	 * name, then adds items in a fixed order: display name, email, status, first name, last name,
	 * phone, location, birthday; onContactUpdated depends on that order when it looks for the
	 * status.
	 */
	public final void onProfileLoaded(String id, String firstName, String lastName,
			String location, Calendar calendar, String phone, String email,
			String status, String browserUrl, boolean image) {
		if(this.id.equals(id) && !this.loaded) {
			this.display.enterBusy();
			
			ContactList contacts = AccountStore.getInstance().getContactList((byte)0);
			Contact listContact = contacts.getContact(id);
				
			// Removes the loading line at index 1 so the display name takes its place.
			this.form.removeAt(1);
			// Fields built after loading use width -1, where the constructor used 180.
			this.displayNameField = new LabeledTextItem(displayNameLabel, listContact.getDisplayName(),
					1, 
						-1, FontCatalog.labelFont, FontCatalog.valueFont);
				displayNameField.color = textColor;
				displayNameField.style = 0;	
				this.form.add(displayNameField, true, true, 0, 0);
				
				// With a user name, the field built in the constructor is shown; without one, a
				// new field is built from the profile email, and neither is added when both are
				// missing.
				if (!listContact.getUserName().equals("")) {
					this.form.add(emailField, true, true, 0, 0);
				} else if (email != null) 
				{
					this.emailField = new LabeledTextItem(StringTable
							.get("EMail"), email, 1, 
								-1, FontCatalog.labelFont, FontCatalog.valueFont);
					emailField.color = textColor;
					emailField.style = 0;
					this.form.add(emailField, true, false, 0, 0, 0);
				}
				
				if(statusField != null) {
					this.form.add(statusField, true, true, 0, 0);
				}
				
				if(firstName != null && firstName.length() > 0)
				{
					this.firstNameField = new LabeledTextItem(StringTable.get("FirstNameLabel"), firstName, 1, -1, FontCatalog.labelFont, FontCatalog.valueFont);
					firstNameField.color = textColor;
					firstNameField.style = 0;	
					this.form.add(firstNameField, true, false, 0, 0, 0); 
				}
				
				if(lastName != null && lastName.length() > 0)
				{
					this.lastNameField = new LabeledTextItem(StringTable.get("LastNameLabel"), lastName, 1, -1, FontCatalog.labelFont, FontCatalog.valueFont);
					lastNameField.color = textColor;
					lastNameField.style = 0;	
					this.form.add(lastNameField, true, false, 0, 0, 0); 
				}
				
				
				
				// A profile phone adds the field, enables the menu and shows Call.
				if(phone != null && phone.length() > 0)
				{
					this.phoneField = new LabeledTextItem(StringTable.get("PhoneLabel"), phone, 1, 
							-1, FontCatalog.labelFont, FontCatalog.valueFont);
					phoneField.color = textColor;
					phoneField.style = 0;	
					this.form.add(phoneField, true, false, 0, 0, 0); 
			
					if(!this.menu.enabled) this.menu.enabled = true;
					this.menu.showItem(3);
				}
				
				if(location != null && location.length() > 0) {
					this.locationField = new LabeledTextItem(StringTable.get("LocationLabel"), location, 1, 
							-1, FontCatalog.labelFont, FontCatalog.valueFont);
					locationField.color = textColor;
					locationField.style = 0;	
					this.form.add(locationField, true, false, 0, 0, 0); 
				}
				
				
				// The birthday is formatted through ContactEditForm.formatDate.
				if(calendar != null) {
					this.birthdayField = new LabeledTextItem(StringTable.get("BirthdayLabel"), ContactEditForm.formatDate(calendar, false), 1, 
							-1, FontCatalog.labelFont, FontCatalog.valueFont);
					birthdayField.color = textColor;
					birthdayField.style = 0;	
					this.form.add(birthdayField, true, false, 0, 0, 0); 
		
				}

				// A non-empty URL is kept for the space alert and makes SeeSpace visible.
				if(browserUrl != null && browserUrl.length() > 0)
				{
					this.browserUrl = browserUrl;
					this.menu.showItem(2);
					if(!this.menu.enabled) this.menu.enabled = true;
				}
				
				if(image) {	
					contactView.badge = ResourceLoader.loadImage("/gleam_icon_full.png");
				}
								
				// Marked loaded before leaving busy mode, so a later profile event for this id is
				// skipped.
				this.loaded = true;
				this.display.exitBusy();
				this.display.release();
		}
	}

	/**
	 * This and the other empty callbacks exist because the implemented listener interfaces declare
	 * them; this screen takes no action on them.
	 */
	public final void onLoginStateChanged(byte state, String message, boolean success, boolean retry) {
	}

	public final void onServerMessage(byte type, String title, String text, boolean urgent) {
	}

	public final void onContactAdded(String contactId, String name) {
	}

	public final void onContactRemoved(String contactId) {
	}

	public final void onAuthorizationRequest(String contactId, String message) {
	}

	public final void setPicture(byte[] data) {
	}

	/**
	 * Only the presence shown in the header is updated, and only for this contact.
	 */
	public final void onPresenceChanged(Contact contact) {
		if(id.equals(contact.getId())) {
			display.enterBusy();
			
			contactView.presence = contact.getPresence();
			
			display.exitBusy();
			display.release();
		}
	}


	public final void onConnectionState(byte state) {
	}

	public final void onDisconnected() {
	}

	public final void onError(String message) {
	}

	public final void setDisplayName(String name) {
	}

	/**
	 * A received roster sends the user back to the parent screen after both listeners are removed.
	 */
	public final void onRosterReceived(ContactFilter rosterList) {
		if (this.contact != null) {
			AccountStore.getInstance().removeListener(this);
			AccountStore.getInstance().getContactList((byte) 0).removeListener(this);
			this.parent.show();
		}
	}

	public final void onInvitation(String from, String to, String text) {
	}

	public final void onOwnProfileLoaded(String firstName, String lastName, String location, Calendar birthday, boolean male, int age, boolean visible, String phone, String email, String url) {
	}

	public final void onTypingNotification(String contactId, String sessionId, boolean typing) {
	}

	public final void onSearchResult(String query, boolean done, boolean more, String[] results) {
	}
	public final void onContactBlocked(String contactId) {
	}


	public final void onRosterUpdated(ContactFilter rosterList) {
	}

	public final void onNudge(String contactId, String sessionId) {
	}

	public final void onLoggedOut() {
	}

	public final void onMessageReceived(String sessionId, String from, String name, String text, String format, String color, boolean offline) {
	}

	public final void onErrorCode(int code, String title, String text) {
	}

	public final void onContactRenamed(String contactId, String name) {
	}
	public final void onTransferProgress(Contact contact, String fileName, int done, int total) {
	}

	/**
	 * Ignored for other contacts and whenever MainScreen flag 6 is not set. Otherwise it refreshes
	 * the Send icon and title, replaces the display name and status in the laid-out form, and
	 * shows or hides Send.
	 */
	public final void onContactUpdated(Contact contact, String userName, boolean removed, int status, int capabilities, int rooms, int loginTime, byte group, boolean owner, boolean mentioned) {
		if(this.id.equals(contact.getId())) {
			if(MainScreen.isFlagSet((byte) 6) == false) {return;}
			this.display.enterBusy();
			
			ActionCommand sendCommand = ResourceLoader.contactIcon(contact);
			this.contactView.command = sendCommand;
			if(contact.getDisplayName() != null) {
				this.contactView.setTitle(contact.getDisplayName());
			} else {
				this.contactView.setTitle("");
			}
			
			
			// More than two items means the profile has been laid out. Index 1 is the display
			// name; the status follows it and the email, when they are shown (onProfileLoaded's
			// order).
			if(this.form.getItemCount() > 2)
			{
				if(contact.getDisplayName() != null && !contact.getDisplayName().equals(""))
				{
					// The old name at index 1 is removed and the new one inserted at 1, keeping it
					// directly after the spacer.
					this.form.removeAt(1);	
					this.displayNameField = new LabeledTextItem(displayNameLabel, contact.getDisplayName(), 
							1, 
							-1, FontCatalog.labelFont, FontCatalog.valueFont);
					displayNameField.color = textColor;
					displayNameField.style = 0;								
					this.form.insert(1, displayNameField, true, false, 0, 0, 0);
				}
				
				if(contact.personalStatus !=null && !contact.personalStatus.equals(""))
				{
					// A shown status is replaced at its index; a new one is inserted there.
					int at = this.form.getItemAt(2) == this.emailField ? 3 : 2;
					// Only a field that is the current status is removed; otherwise the new status
					// is inserted before whatever sits there.
					if (at < this.form.getItemCount() && this.form.getItemAt(at) == this.statusField) {
						this.form.removeAt(at);
					}
					this.statusField = new LabeledTextItem(StringTable.get("PersonalStatusLabel"), contact.personalStatus, 1, 
							-1, FontCatalog.labelFont, FontCatalog.valueFont);
					
					this.statusField.color = textColor;
					this.statusField.style = 0;	
					this.form.insert(at, this.statusField, true, false, 0, 0, 0); 
					
				}
			}		
			// Keeps the Send item's icon in step with the header command set above.
			menu.setItemCommand(this.sendCommandId, sendCommand);			
			
			if(!Validator.isDisplayable(contact)) {
				this.menu.hideItem(0);
				// When hiding Send leaves no visible item, the menu is disabled; showing Send
				// enables it again.
				if(this.menu.isEmpty()) {
					this.menu.enabled = false;
				}
			} else {
				this.menu.showItem(0); 
				if(!this.menu.enabled) {
					this.menu.enabled = true;
				}
			}
			this.display.exitBusy();
			this.display.release();
		}		
	}

	public final void onTransferStatus(Contact contact, int transferId, int state, String text) {
	}


	public final void onGroupRenamed(String groupId, String name) {
	}

	public final void onSessionClosed() {
	}

	public final void onMessage(Message msg) {
	}
	
	public final void onEmailNotification(String from, String subject) {
	}

	public final void onSessionJoined(String sessionId, boolean group, String contactId) {
	}

	public final void onParticipants(String sessionId, String[] contactIds) {
	}

	public final void onChatMessage(String sessionId, String from, String text) {
	}

	public final void onOfflineMessage(String from, String date, String subject, String text) {
	}

	public final void onFileOffer(String sessionId, String from, String fileName, String size, String cookie, boolean accepted) {
	}

	public final void onGroupsReceived(String[] groups) {
	}

	public final void onContactInfoChanged(Contact changed) {
	}

	public final void onLoginStarted() {
	}

	public final void onConnectionLost(boolean reconnect) {
	}

	public final void reloadCachedPicture() {
	}

	public final void onEvent(byte reason) {
	}

	public final void onPersonalMessageChanged(String text) {
	}

	public final void onInvitationAccepted(String contactId, String sessionId) {
	}

	public final void onSessionEnded(String sessionId) {
	}

	/**
	 * Reports this screen as non-modal.
	 */
	public final boolean isModal() {
		return false;
	}

	public final void onDismissed() {
	}

}
