/*
 * Shows a scrollable form with five caption fields for one contact and sends the edited values to
 * the server when Modify is chosen. Each field starts with the constructor's value or a loading
 * text. The constructor registers the form with the account store. onProfileLoaded then replaces
 * every field's text, stores the loaded values as the baseline for change detection and makes this
 * form the fields' listener, so onItemSelected can open a text editor. onCommand checks the fields
 * and sends only changed values through updateContact, with the birthday turned into a Calendar.
 * Both Modify and Cancel unregister the form before showing the previous screen.
 */
package app.gui;

import java.util.Calendar;

import javax.microedition.lcdui.AlertType;

import unnamed.AccountListener;
import unnamed.AccountStore;
import unnamed.AlertListener;
import unnamed.CaptionField;
import unnamed.CommandItem;
import unnamed.CommandListener;
import unnamed.ContainerForm;
import unnamed.GameScreen;
import unnamed.ItemListener;
import unnamed.MenuList;
import unnamed.Message;
import unnamed.RepaintRegion;
import unnamed.ResourceLoader;
import unnamed.ServerListener;
import unnamed.StringTable;
import unnamed.Theme;
import unnamed.UiWidget;
import unnamed.UploadService;
import unnamed.Validator;

/**
 * Screen for editing a contact's first name, last name, phone, location and birthday; fields show
 * a loading text until onProfileLoaded fills them.
 */
public final class ContactEditForm implements AccountListener, ItemListener, AlertListener, ScreenListener, BackNavigable, CommandListener {
    /**
     * Contact identifier, passed unchanged to updateContact.
     */
    private String id;
    private BackNavigable listener;
    private Theme screen;
    private GameScreen display;
    private ContainerForm form;
    private CaptionField firstNameField;
    private CaptionField lastNameField;
    private CaptionField phoneField;
    private CaptionField locationField;
    private CaptionField birthdayField;
    private MenuList commandList;
    /**
     * Canvas side width used to build the fields; show refreshes it when the screen width has
     * changed.
     */
    private int size;
    private CommandItem modifyButton;
    private CommandItem cancelButton;
    /**
     * Baseline values the Modify check compares the fields with, where null means no value; set by
     * the constructor and replaced by onProfileLoaded.
     */
    private String firstName;
    private String lastName;
    private String phone;
    private String location;
    private String birthday;
    private String pendingValue;
    /**
     * Values to send, each left null when its field matches the baseline; only read within the
     * Modify branch of onCommand.
     */
    private String newFirstName;
    private String newLastName;
    private String newLocation;
    private String newBirthday;
    private String newPhone;

    public ContactEditForm(BackNavigable listener, String id, String displayName, String firstName, String lastName, String phone, String location, String birthday) {
        this.id = id;
        this.listener = listener;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.location = location;
        this.birthday = birthday;
        this.display = ItMobile.getCanvas();
        this.size = this.display.getSideWidth();
        // enterBusy and exitBusy bracket the screen set-up here, as they bracket every softMenu
        // change in this class.
        this.display.enterBusy();
        this.form = new ContainerForm(null, false, true, (byte) 1, true);
        this.form.scrollable = true;
        StringTable.get("DisplayName");
        this.firstNameField = new CaptionField(StringTable.get("FirstName"), 0, this.size, ItemListScreen.getInstance());
        this.lastNameField = new CaptionField(StringTable.get("LastName"), 0, this.size, ItemListScreen.getInstance());
        this.phoneField = new CaptionField(StringTable.get("Phone"), 0, this.size, ItemListScreen.getInstance());
        this.locationField = new CaptionField(StringTable.get("Location"), 0, this.size, ItemListScreen.getInstance());
        this.birthdayField = new CaptionField(StringTable.get("Birthday"), 0, this.size, ItemListScreen.getInstance());
        // A null or empty value shows the loading text, which blocks Modify until onProfileLoaded
        // replaces it. If every passed value is non-empty, Modify works before any profile
        // arrives.
        if (firstName == null || firstName.equals("")) {
            this.firstNameField.setText(StringTable.get("Loading4"));
        } else {
            this.firstNameField.setText(firstName);
        }
        this.form.add(this.firstNameField, true, true, 0, 0);
        if (lastName == null || lastName.equals("")) {
            this.lastNameField.setText(StringTable.get("Loading4"));
        } else {
            this.lastNameField.setText(lastName);
        }
        this.form.add(this.lastNameField, true, true, 0, 0);
        if (phone == null || phone.equals("")) {
            this.phoneField.setText(StringTable.get("Loading4"));
        } else {
            this.phoneField.setText(phone);
        }
        this.form.add(this.phoneField, true, true, 0, 0);
        if (location == null || location.equals("")) {
            this.locationField.setText(StringTable.get("Loading4"));
        } else {
            this.locationField.setText(location);
        }
        this.form.add(this.locationField, true, true, 0, 0);
        if (birthday == null || birthday.equals("")) {
            this.birthdayField.setText(StringTable.get("Loading4"));
        } else {
            this.birthdayField.setText(birthday);
        }
        this.form.add(this.birthdayField, true, true, 0, 0);
        this.form.layout();
        // The command ids carried by the buttons reach onCommand: 2 for Modify on the left soft
        // key, 3 for Cancel on the right.
        this.commandList = new MenuList(this);
        this.cancelButton = new CommandItem(null, StringTable.get("Cancel"), null, null, (byte) -1, (byte) 3);
        this.commandList.rightCommand = this.cancelButton;
        this.modifyButton = new CommandItem(null, StringTable.get("Modify"), null, null, (byte) -1, (byte) 2);
        this.commandList.leftCommand = this.modifyButton;
        this.display.softMenu = this.commandList;
        this.screen = new Theme(StringTable.get("ModifyContact"), null, this.form);
        this.screen.icon = ResourceLoader.loadImage("/verPerfil.png");
        // Registered so onProfileLoaded can fill the fields; Save and Cancel remove the listener.
        AccountStore.getInstance().addListener(this);
        this.display.exitBusy();
        this.display.setParent(this.screen);
    }

    /**
     * Puts this screen back on the canvas. The menu is the edit menu if a field is still being
     * edited in place, otherwise the Modify/Cancel menu.
     */
    public final void show() {
        this.display.enterBusy();
        this.display.softMenu = CaptionField.editingInPlace() ? CaptionField.createEditMenu(this) : this.commandList;
        this.display.exitBusy();
        this.display.setParent(this.screen);
        // When the canvas side width differs from the field width, the new width is stored and the
        // form is invalidated so it is laid out again.
        if (this.firstNameField.width != GameScreen.instance.getSideWidth()) {
            this.size = GameScreen.instance.getSideWidth();
            this.form.invalidate();
        }
    }

    /**
     * Handles the soft-menu ids: 2 validates and sends, 3 cancels, 54 opens the symbol table, and
     * 55 commits an in-place edit and restores the Modify/Cancel menu.
     */
    public final void onCommand(MenuList menu, byte commandId) {
        if (commandId == 2) {
            String birthdayStr = this.birthdayField.getText();
            String phoneStr = this.phoneField.getText();
            // Nothing is sent while any field still shows the loading placeholder
            if (this.firstNameField.getText().equals(StringTable.get("Loading4")) || this.lastNameField.getText().equals(StringTable.get("Loading4")) || this.phoneField.getText().equals(StringTable.get("Loading4")) || this.locationField.getText().equals(StringTable.get("Loading4")) || this.birthdayField.getText().equals(StringTable.get("Loading4"))) {
                return;
            }
            // Only when all five fields are empty does the EmptyModify warning appear; one
            // non-empty field is enough to go on.
            if (this.firstNameField.getText().equals("") && this.lastNameField.getText().equals("") && this.phoneField.getText().equals("") && this.locationField.getText().equals("") && this.birthdayField.getText().equals("")) {
                this.display.enterBusy();
                AlertQueue.getInstance().enqueueAlert(StringTable.get("InputError"), StringTable.get("EmptyModify"), AlertType.WARNING, StringTable.get("Ok"), null, null, (byte) 2, null, this, (byte) 18);
                this.display.exitBusy();
                return;
            }
            // The birthday must be a valid date or the default-date text (no birthday); the phone
            // must then pass the numeric check.
            if (Validator.isValidDate(birthdayStr) || birthdayStr.equals(formatDate(null, true))) {
                if (!Validator.isNumeric(phoneStr)) {
                    this.display.enterBusy();
                    AlertQueue.getInstance().enqueueAlert(StringTable.get("InputError"), StringTable.get("InvalidPhone"), AlertType.WARNING, StringTable.get("Ok"), null, null, (byte) 2, null, this, (byte) 18);
                    this.display.exitBusy();
                    return;
                }
                // Starts from the field texts; the checks below null out each one that matches its
                // baseline. A null baseline matches an empty field, since onProfileLoaded shows
                // null as an empty string. So a null baseline with field "" sends nothing for that
                // field, while a null baseline with field "x" sends "x".
                this.newFirstName = this.firstNameField.getText();
                this.newLastName = this.lastNameField.getText();
                this.newPhone = this.phoneField.getText();
                this.newLocation = this.locationField.getText();
                this.newBirthday = this.birthdayField.getText();
                this.pendingValue = null;
                // Unchanged values are sent as null
                if ((this.firstName == null && this.firstNameField.getText().equals("")) || (this.firstName != null && this.firstName.equals(this.firstNameField.getText()))) {
                    this.newFirstName = null;
                }
                if ((this.lastName == null && this.lastNameField.getText().equals("")) || (this.lastName != null && this.lastName.equals(this.lastNameField.getText()))) {
                    this.newLastName = null;
                }
                if ((this.phone == null && this.phoneField.getText().equals("")) || (this.phone != null && this.phone.equals(this.phoneField.getText()))) {
                    this.newPhone = null;
                }
                if ((this.location == null && this.locationField.getText().equals("")) || (this.location != null && this.location.equals(this.locationField.getText()))) {
                    this.newLocation = null;
                }
                // The birthday baseline is formatDate text, so a missing birthday shown as the
                // default-date text counts as unchanged unless edited.
                if ((this.birthday == null && this.birthdayField.getText().equals("")) || (this.birthday != null && this.birthday.equals(this.birthdayField.getText()))) {
                    this.newBirthday = null;
                }
                ServerListener serverListener = UploadService.getInstance().getServerListener();
                String birthdayValue = this.newBirthday;
                Calendar calendar = null;
                // Only a changed, non-empty birthday that is not the default-date text becomes a
                // Calendar; in every other case calendar stays null.
                if (birthdayValue != null && !birthdayValue.equals("") && !birthdayValue.equals(formatDate(null, true))) {
                    // Date text is day/month/year
                    String[] parts = RepaintRegion.split(birthdayValue, '/');
                    calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, Integer.parseInt(parts[2]));
                    // Calendar months count from 0, so the text "07/03/" followed by a year sets
                    // MONTH 2 and DAY_OF_MONTH 7.
                    calendar.set(Calendar.MONTH, Integer.parseInt(parts[1]) - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[0]));
                }
                // Only the changed values and the Calendar are passed; every other argument is
                // null.
                serverListener.updateContact(this.id, null, this.newFirstName, this.newLastName, this.newPhone, this.newLocation, null, calendar, null, null);
                // Returns to the previous screen at once without waiting for a reply; the form
                // no longer listens.
                AccountStore.getInstance().removeListener(this);
                this.listener.show();
                return;
            }
            // Reached when the birthday is neither a valid date nor the default-date text; nothing
            // is sent and the form stays open.
            this.display.enterBusy();
            AlertQueue.getInstance().enqueueAlert(StringTable.get("InputError"), StringTable.get("InvalidDate"), AlertType.WARNING, StringTable.get("Ok"), null, null, (byte) 2, null, this, (byte) 18);
            this.display.exitBusy();
        } else if (commandId == 3) {
            // Cancel drops the edits without sending and, as Modify does, unregisters before
            // returning.
            AccountStore.getInstance().removeListener(this);
            this.listener.show();
        } else if (commandId == 54) {
            CaptionField.showSymbols();
        } else if (commandId == 55) {
            // After commit ends the in-place edit, the soft menu goes back to Modify/Cancel before
            // display.release is called.
            CaptionField.commit();
            this.display.enterBusy();
            this.display.softMenu = this.commandList;
            this.display.exitBusy();
            this.display.release();
        }
    }

    /**
     * Builds day/month/year with a two-digit day and month, so DAY_OF_MONTH 7 and MONTH 2 give
     * "07/03/" followed by the year. A null calendar gives the default-date text when useDefault
     * is set, otherwise an empty string. onCommand compares the birthday text with
     * formatDate(null, true) to recognise a missing birthday.
     */
    public static String formatDate(Calendar calendar, boolean useDefault) {
        if (calendar != null) {
            return padTwo(calendar.get(Calendar.DAY_OF_MONTH)) + "/" + padTwo(calendar.get(Calendar.MONTH) + 1) + "/" + String.valueOf(calendar.get(Calendar.YEAR));
        } else if (useDefault) {
            return StringTable.get("DefaultDateFormat");
        } else {
            return "";
        }
    }

    /**
     * Adds one leading zero to single-digit values: 7 becomes "07", while 12 stays "12".
     */
    private static String padTwo(int value) {
        String text = String.valueOf(value);
        if (text.length() < 2) {
            text = "0" + text;
        }
        return text;
    }

    /**
     * Account events other than onProfileLoaded are ignored by this form.
     */
    public final void onLoginStateChanged(byte network, String account, boolean connected, boolean silent) {
    }

    /**
     * Builds a text editor for the chosen field with its caption and a length limit: 40 for the
     * names and phone, 256 for location, 129 for birthday. This form receives the editor's
     * callbacks.
     */
    public final void onItemSelected(UiWidget field) {
        TextInputScreen editor = null;
        GameScreen canvas = ItMobile.getCanvas();
        StringTable.get("DisplayName");
        if (field == this.firstNameField) {
            editor = new TextInputScreen(StringTable.get("FirstName"), (CaptionField) field, 0, 40, canvas, this, null);
        } else if (field == this.lastNameField) {
            editor = new TextInputScreen(StringTable.get("LastName"), (CaptionField) field, 0, 40, canvas, this, null);
        } else if (field == this.phoneField) {
            editor = new TextInputScreen(StringTable.get("Phone"), (CaptionField) field, 0, 40, canvas, this, null);
        } else if (field == this.locationField) {
            editor = new TextInputScreen(StringTable.get("Location"), (CaptionField) field, 0, 256, canvas, this, null);
        } else if (field == this.birthdayField) {
            editor = new TextInputScreen(StringTable.get("Birthday"), (CaptionField) field, 0, 129, canvas, this, null);
        }
        // The editor is shown as its own screen only when native input is not disabled.
        if (!CaptionField.nativeInputDisabled) {
            ItMobile.getInstance().showScreen(editor.getDisplayable());
        }
    }

    /**
     * Fills all five fields, showing null values as empty text and the birthday through
     * formatDate, so the default-date text stands for a missing birthday. Only here do the fields
     * get this form as their listener. The loaded values become the baseline the Modify check
     * compares against, with the birthday baseline held as formatted text.
     */
    public final void onProfileLoaded(String contactId, String firstNameValue, String lastNameValue, String locationValue, Calendar birthdayDate, String phoneValue, String nickname, String email, String homePage, boolean self) {
        if (firstNameValue == null) {
            this.firstNameField.setText("");
        } else {
            this.firstNameField.setText(firstNameValue);
        }
        if (lastNameValue == null) {
            this.lastNameField.setText("");
        } else {
            this.lastNameField.setText(lastNameValue);
        }
        if (phoneValue == null) {
            this.phoneField.setText("");
        } else {
            this.phoneField.setText(phoneValue);
        }
        if (locationValue == null) {
            this.locationField.setText("");
        } else {
            this.locationField.setText(locationValue);
        }
        this.birthdayField.setText(formatDate(birthdayDate, true));
        this.firstNameField.setListener(this);
        this.lastNameField.setListener(this);
        this.phoneField.setListener(this);
        this.locationField.setListener(this);
        this.birthdayField.setListener(this);
        this.firstName = firstNameValue;
        this.lastName = lastNameValue;
        this.phone = phoneValue;
        this.location = locationValue;
        this.birthday = formatDate(birthdayDate, true);
    }

    public final void onCaptionChanged(CaptionField field, boolean changed) {
    }

    public final void onServerMessage(byte network, String account, String text, boolean silent) {
    }

    public final void onMessage(Message message) {
    }

    public final void onContactAdded(String contactId, String group) {
    }

    public final void onEmailNotification(String contactId, String group) {
    }

    public final void setPicture(byte[] data) {
    }

    public final void onConnectionState(byte state) {
    }

    public final void onContactBlocked(String text) {
    }

    public final void onLoginStarted() {
    }

    public final void onPersonalMessageChanged(String text) {
    }

    public final void setDisplayName(String name) {
    }

    public final void onInvitation(String contactId, String oldName, String newName) {
    }

    public final void onOwnProfileLoaded(String contactId, String firstNameValue, String lastNameValue, Calendar birthdayDate, boolean visible, int age, boolean online, String phoneValue, String locationValue, String homePage) {
    }

    public final void onTypingNotification(String contactId, String group, boolean blocked) {
    }

    public final void onSearchResult(String group, boolean expanded, boolean editable, String[] members) {
    }

    public final void onSessionEnded(String contactId) {
    }

    /**
     * Only releases the display; the field texts stay as they were, so the value an alert named
     * can be corrected and Modify chosen again.
     */
    public final void onDismissed() {
        this.display.release();
    }

    public final void onNudge(String contactId, String text) {
    }

    public final void onLoggedOut() {
    }

    public final void onMessageReceived(String contactId, String displayName, String firstNameValue, String lastNameValue, String phoneValue, String locationValue, boolean online) {
    }

    public final void onSessionClosed() {
    }

    public final void onAuthorizationRequest(String contactId, String text) {
    }

    public final void onSessionJoined(String contactId, boolean online, String status) {
    }

    public final void onParticipants(String group, String[] members) {
    }

    public final void onChatMessage(String contactId, String sender, String text) {
    }

    public final void onOfflineMessage(String contactId, String sender, String group, String text) {
    }

    public final void onFileOffer(String contactId, String displayName, String firstNameValue, String lastNameValue, String locationValue, boolean online) {
    }

    public final void onGroupsReceived(String[] results) {
    }

    public final void reloadCachedPicture() {
    }

    public final void onConnectionLost(boolean visible) {
    }

    public final void onDisconnected() {
    }

    public final void onError(String text) {
    }

    public final void onInvitationAccepted(String contactId, String fileName) {
    }

    public final void onContactRemoved(String contactId) {
    }

    /** While a field is edited in place, the edit menu (Ok 55, Symbols 54) stands in. */
    public final void onStateChanged(CaptionField field, boolean focused) {
        this.display.softMenu = focused ? CaptionField.createEditMenu(this) : this.commandList;
        this.display.release();
    }

    public final void onEvent(byte eventType) {
    }

    public final boolean isModal() {
        return false;
    }

    public final void redraw() {
    }

    public final void onItemToggled(UiWidget field, boolean focused) {
    }
}
