/*
 * Keeps a queue of modal alerts and acts on the user's answer to each one. enqueueAlert wraps the
 * arguments in an AlertParams and appends it to alertQueue; when the user is leaving an edited
 * mail it also appends a type 43 save-draft question, and it shows the head at once if nothing is
 * on screen. showNextAlert pops the head into currentAlert and passes its texts and labels to
 * AlertScreen. navigate receives the pressed button's action code and switches on currentAlert's
 * type code to accept or reject items, delete data, save drafts or credentials, open a URL or
 * exit. It then clears currentAlert and shows the next queued alert unless ScreenState is 14. The
 * browserAlertPending and exitAlertPending flags carry a type 21 or 22 answer through the
 * follow-up type 47 browser alert into resumeAfterAlert.
 */
package app.gui;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.CacheRegistry;
import unnamed.DeviceInfo;
import unnamed.GameScreen;
import unnamed.Attribute;
import unnamed.MessageItem;
import unnamed.Account;
import unnamed.Conversation;
import unnamed.AccountStore;
import unnamed.SettingsStore;
import unnamed.UploadService;
import unnamed.ActionCommand;
import unnamed.ChatService;
import unnamed.ResourceLoader;
import unnamed.MailHeader;
import unnamed.PendingUpload;
import unnamed.Navigator;
import unnamed.MessageStore;
import unnamed.ScreenState;
import unnamed.StringTable;
import unnamed.RepaintRegion;

/**
 * Singleton that serialises modal alerts: at most one is on screen (alertShowing), the rest wait
 * in alertQueue in FIFO order, and navigate routes the user's answer by the alert's type code
 * before showing the next one.
 */
public final class AlertQueue implements Navigator, BackNavigable, CommandListener {
    /**
     * Created lazily by getInstance; every caller shares this one queue and its current alert.
     */
    private static AlertQueue instance;
    /**
     * Public flag that navigate clears in types 22 and 47; nothing in this class sets it to true.
     */
    public boolean navigating = false;
    /**
     * Set when a type 22 alert is answered with action 1. It makes types 0, 25 and 47 hand off to
     * resumeAfterAlert, which restores the main display and clears it again.
     */
    private boolean browserAlertPending = false;
    /**
     * Set when a type 21 alert is answered with action 1. While it is set, resumeAfterAlert ends
     * the MIDlet, and type 47 exits after opening the browser on most models.
     */
    private boolean exitAlertPending = false;
    /**
     * URL taken from element 0 of a type 21 or 22 alert's String[] data. It is handed to the type
     * 47 browser alert as its data and later stored by resumeAfterAlert.
     */
    private String pendingUrl;
    /**
     * Alert view that renders each alert; its callback is this queue, so answers come back through
     * navigate.
     */
    private AlertScreen display;
    /**
     * Canvas that showScreen brings back after an alert. Type 14 also switches its busy state and
     * soft menu around the tab removal.
     */
    private GameScreen displayHelper;
    /**
     * Waiting AlertParams in arrival order; index 0 is shown next. The add and remove operations
     * run inside synchronized(this) blocks in enqueueAlert and showNextAlert.
     */
    public Vector alertQueue = new Vector();
    /**
     * True from the moment showNextAlert takes an alert until navigate's final block, or one of
     * its early-return paths, resets it. enqueueAlert only starts a display when it is false.
     */
    public boolean alertShowing = false;
    /**
     * Alert being answered; navigate reads its type, data, listener and result. It is null between
     * alerts.
     */
    public AlertParams currentAlert;
    /**
     * Session screen, read again from ItMobile on every navigate call (and in enqueueAlert when
     * redirecting) because the singleton can outlive the screens.
     */
    private MainScreen mainScreen;
    /**
     * Mail screen, re-read from ItMobile before each use. enqueueAlert reads its mode and
     * draftChanged to decide whether a save-draft question must follow.
     */
    private MailScreen composeScreen;
    /**
     * Upload screen, re-read from ItMobile in navigate. It is shown when ItMobile's mode is
     * UPLOADS.
     */
    private SpacesUploadScreen uploadScreen;

    /**
     * Registers itself as the display's callback so the user's button press reaches navigate.
     */
    private AlertQueue() {
        this.display = AlertScreen.getInstance();
        this.display.setCallback(this);
        // Canvas is fetched once here and reused for every showScreen call that returns from an
        // alert.
        this.displayHelper = ItMobile.getCanvas();
    }

    /**
     * The first call constructs the queue and registers it with AlertScreen; later calls return
     * the same object.
     */
    public static AlertQueue getInstance() {
        if (instance == null) {
            instance = new AlertQueue();
        }
        return instance;
    }

    /**
     * action is the type code that navigate switches on. returnScreen becomes the alert's
     * listener, whose show() most types call afterwards. data is type-specific, for example a
     * MessageItem or a URL. redirectTo of -1 leaves ScreenState alone; any other value becomes the
     * new state once the alert is queued.
     */
    public final void enqueueAlert(String title, String message, AlertType alertType, String okLabel, String topLabel, String bottomLabel, byte action, Object data, BackNavigable returnScreen, byte redirectTo) {
        // Built before taking the lock, so only the queue update and the show decision are
        // serialised.
        AlertParams newAlert = new AlertParams(this, title, message, alertType, okLabel, topLabel, bottomLabel, action, data, returnScreen);
        synchronized(this) {
            // Re-read here because the check below needs the mail screen that is current now.
            this.composeScreen = ItMobile.getInstance().mailScreen;

            // Leaving an edited mail: queue a "save draft?" question after this alert
            if (ScreenState.getInstance().state == 13 && (this.composeScreen.isMode((short)MailScreen.MODE_EDITING) || this.composeScreen.draftChanged) && action != 26 && action != 33 && action != 41) {
                AlertParams saveDraftAlert = new AlertParams(this, StringTable.get("SaveMail"), StringTable.get("AskSaveDraft"), AlertType.WARNING, StringTable.get("Yes"), StringTable.get("No"), null, (byte)43, null, returnScreen);
                // The caller's alert goes first, so the draft question follows it rather than
                // interrupting it.
                this.alertQueue.addElement(newAlert);
                this.alertQueue.addElement(saveDraftAlert);
                // If another alert is on screen, both wait. navigate's final block shows them in
                // turn.
                if (!this.alertShowing) {
                    this.showNextAlert();
                }
            } else {
                // Normal path: append at the tail and show at once only if the screen is free.
                this.alertQueue.addElement(newAlert);
                if (!this.alertShowing) {
                    this.showNextAlert();
                }
            }
        }

        // Runs after the lock is released and after any display started above. A redirect can
        // therefore overwrite the state 18 that showNextAlert set for a type 43 alert. The state
        // changes only while a session screen exists.
        if (redirectTo != -1) {
            this.mainScreen = ItMobile.getInstance().session;
            if (this.mainScreen != null) {
                ScreenState.getInstance().setState(redirectTo);
            }
        }

    }

    /**
     * Commands delivered through CommandListener are ignored; answers reach this class through
     * navigate.
     */
    public final void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Precondition: the queue is not empty, since Vector.firstElement throws
     * NoSuchElementException otherwise. Every caller either checks the size or has just added an
     * element.
     */
    private void showNextAlert() {
        AlertParams nextAlert;
        synchronized(this) {
            // The head is taken and marked as showing under the same lock as enqueueAlert, so two
            // threads cannot both take it.
            GameScreen.instance.setCurrent(null);
            nextAlert = (AlertParams)this.alertQueue.firstElement();
            this.alertShowing = true;
            this.alertQueue.removeElementAt(0);
            this.currentAlert = nextAlert;
            // Moving away from state 13 while the save-draft question is up keeps enqueueAlert
            // from appending a second save-draft question for alerts that arrive in the meantime.
            if (this.currentAlert.getType() == 43) {
                ScreenState.getInstance().state = 18;
            }
        }

        // Types 19, 12 and 37 get two extra ActionCommands from ResourceLoader.bundle: 30 and 29
        // for type 19, 27 and 28 for the others. Every other type passes null for both. Rendering
        // happens outside the lock.
        if (this.currentAlert.getType() == 19) {
            this.display.showAlert(this.currentAlert.getTitle(), this.currentAlert.getMessage(), this.currentAlert.getAlertType(), AlertParams.peekFirstLabel(this.currentAlert), AlertParams.peekSecondLabel(this.currentAlert), AlertParams.peekThirdLabel(this.currentAlert), new ActionCommand(ResourceLoader.bundle, 30), new ActionCommand(ResourceLoader.bundle, 29));
        } else if (this.currentAlert.getType() == 12) {
            this.display.showAlert(this.currentAlert.getTitle(), this.currentAlert.getMessage(), this.currentAlert.getAlertType(), AlertParams.peekFirstLabel(this.currentAlert), AlertParams.peekSecondLabel(this.currentAlert), AlertParams.peekThirdLabel(this.currentAlert), new ActionCommand(ResourceLoader.bundle, 27), new ActionCommand(ResourceLoader.bundle, 28));
        } else if (this.currentAlert.getType() == 37) {
            this.display.showAlert(this.currentAlert.getTitle(), this.currentAlert.getMessage(), this.currentAlert.getAlertType(), AlertParams.peekFirstLabel(this.currentAlert), AlertParams.peekSecondLabel(this.currentAlert), AlertParams.peekThirdLabel(this.currentAlert), new ActionCommand(ResourceLoader.bundle, 27), new ActionCommand(ResourceLoader.bundle, 28));
        } else {
            this.display.showAlert(this.currentAlert.getTitle(), this.currentAlert.getMessage(), this.currentAlert.getAlertType(), AlertParams.peekFirstLabel(this.currentAlert), AlertParams.peekSecondLabel(this.currentAlert), AlertParams.peekThirdLabel(this.currentAlert), null, null);
        }

    }

    /**
     * action is the button code reported for the current alert. Most types react to 2 and 1, and
     * some also to 3 or 4. If currentAlert is null, the switch is skipped but the final block
     * still clears the flag and may show the next alert.
     */
    public final void navigate(int action) {
        this.mainScreen = ItMobile.getInstance().session;
        this.composeScreen = ItMobile.getInstance().mailScreen;
        this.uploadScreen = ItMobile.getInstance().uploadScreen;
        if (this.currentAlert != null) {
            String selection;
            MessageItem item;
            PendingUpload upload;
            switch(this.currentAlert.getType()) {
                case 0:
                    // Type 0 is also the connection-lost alert queued by type 47. While a browser
                    // or exit hand-off is pending, resumeAfterAlert decides where to go instead of
                    // the listener.
                    if (!this.browserAlertPending && !this.exitAlertPending) {
                        if (this.currentAlert.getListener() != null) {
                            this.currentAlert.getListener().show();
                        }
                    } else {
                        this.resumeAfterAlert();
                    }
                    break;
                case 1:
                    // data is the request id string that the server listener uses to accept
                    // (action 2) or decline (action 1) the request.
                    selection = (String)this.currentAlert.getData();
                    this.composeScreen.draftChanged = false;
                    if (action == 2) {
                        UploadService.getInstance().getServerListener().acceptRequest(selection);
                    } else if (action == 1) {
                        UploadService.getInstance().getServerListener().declineRequest(selection);
                    }

                    // Return target by ItMobile's mode: MAIL goes to compose, UPLOADS goes to the
                    // upload screen, anything else goes to the alert's listener. Types 2, 22 and
                    // 25 use the same rule.
                    if (ItMobile.getInstance().mode == ScreenMode.MAIL) {
                        this.composeScreen.show();
                    } else if (ItMobile.getInstance().mode == ScreenMode.UPLOADS) {
                        this.uploadScreen.show();
                    } else {
                        this.currentAlert.getListener().show();
                    }
                    break;
                case 2:
                    if (ItMobile.getInstance().mode == ScreenMode.MAIL) {
                        this.composeScreen.show();
                    }else if (ItMobile.getInstance().mode == ScreenMode.UPLOADS) {
                        this.uploadScreen.show();
                    }else {
                        this.currentAlert.getListener().show();
                    }
                    break;
                case 3:
                    // data is a MessageItem; accepting needs both its parent id and its own id.
                    if (action == 2) {
                        item = (MessageItem)this.currentAlert.getData();
                        UploadService.getInstance().getServerListener().acceptItem(item.getParentId(), item.getId());
                    }

                    this.currentAlert.getListener().show();
                    break;
                case 9:
                    // Incoming file offer. data is Object[]{Conversation, PendingUpload}, and mode
                    // 0 switches the app back to the session before the contact's tab is selected.
                    ItMobile.getInstance().mode = 0;
                    Object[] data = (Object[])this.currentAlert.getData();
                    Conversation contact = (Conversation)data[0];
                    upload = (PendingUpload)data[1];
                    // Tab index is listOffset plus the contact's position in conversations. With
                    // listOffset 1 and the contact at index 2, tab 3 is selected, and the same
                    // index goes to CacheRegistry.
                    this.mainScreen.contactList.selectTab(this.mainScreen.listOffset + this.mainScreen.conversations.indexOf(contact));
                    CacheRegistry.instance.setSelection((byte)0, this.mainScreen.listOffset + this.mainScreen.conversations.indexOf(contact));
                    ItMobile.getInstance().showScreen(this.displayHelper);
                    if (action == 2) {
                        // The browser receives the whole data array as its callback argument, is
                        // limited to the offer's maxSize, and returns to this alert's listener.
                        FileBrowser fb = new FileBrowser(this.mainScreen, false, 2, true);
                        fb.setCallback(this.mainScreen, this.currentAlert.getData());
                        fb.maxSize = upload.maxSize;
                        fb.setListener(this.currentAlert.getListener());
                        // State 14 stops navigate from popping the next alert while the file
                        // browser is open.
                        ScreenState.getInstance().state = 14;
                        fb.show();
                    } else if (action == 1) {
                        // The denial is shown in the conversation as a system message built from
                        // the upload's name before the transfer is declined.
                        this.mainScreen.addSystemMessage(contact, StringTable.format("fileTransferDeniedByMe", new String[]{upload.name}), false, true, true, true);
                        ChatService.instance.declineTransfer(contact, upload);
                        this.currentAlert.getListener().show();
                    }

                    // Runs for every action, including those that are neither 1 nor 2, so the mail
                    // screen always records a finished transfer.
                    this.composeScreen.draftChanged = false;
                    this.composeScreen.setMode((short)MailScreen.MODE_FILE_RECEIVED);
                    this.composeScreen.transferDone = true;
                    break;
                case 11:
                    try {
                        // Exits through destroyApp(true); a MIDletStateChangeException is only
                        // printed, and the final block still runs.
                        ItMobile.getInstance().destroyApp(true);
                    } catch (MIDletStateChangeException e) {
                        e.printStackTrace();
                    }
                    break;
                case 12:
                    // Action 2 accepts and action 4 rejects the item, both keyed by parent id and
                    // id. Other actions only return to the listener.
                    if (action == 2) {
                        item = (MessageItem)this.currentAlert.getData();
                        UploadService.getInstance().getServerListener().acceptItem(item.getParentId(), item.getId());
                    } else if (action == 4) {
                        item = (MessageItem)this.currentAlert.getData();
                        UploadService.getInstance().getServerListener().rejectItem(item.getParentId(), item.getId());
                    }

                    this.currentAlert.getListener().show();
                    break;
                case 13:
                    // Here action 2 rejects the item.
                    if (action == 2) {
                        item = (MessageItem)this.currentAlert.getData();
                        UploadService.getInstance().getServerListener().rejectItem(item.getParentId(), item.getId());
                    }

                    this.currentAlert.getListener().show();
                    break;
                case 14:
                    // Tab 0 is not a conversation, so the matching conversation sits at idx - 1.
                    // Deleting tab 3 removes conversations[2].
                    int idx = this.mainScreen.contactList.getSelectedIndex();
                    if (action == 2) {
                        Conversation conversation = (Conversation)this.currentAlert.getData();

                        try {
                            // The tab list is changed between enterBusy and exitBusy, and
                            // selection falls back to tab 0 in both the list and CacheRegistry.
                            this.displayHelper.enterBusy();
                            this.mainScreen.contactList.removeTab(idx);
                            this.mainScreen.contactList.selectTab(0);
                            CacheRegistry.instance.setSelection((byte)0, 0);
                            this.mainScreen.conversations.removeElementAt(idx - 1);
                            conversation.reference = null;
                            this.displayHelper.softMenu = this.mainScreen.contactMenu;
                            this.displayHelper.exitBusy();
                            // Every message of the conversation is deleted from account 0's store
                            // before the contact list is refreshed and the chat service drops the
                            // conversation. Any Throwable is printed, and the listener is still
                            // shown.
                            MessageStore database = AccountStore.getInstance().getAccount((byte)0);
                            MessageItem[] items = conversation.getMessages();

                            for(int j = 0; j < items.length; ++j) {
                                database.deleteMessage(items[j], (byte)0);
                            }

                            this.mainScreen.refreshContacts(-1);
                            ChatService.instance.removeConversation(conversation);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    this.currentAlert.getListener().show();
                    break;
                case 15:
                    if (action == 2) {
                        // data is a comma-separated id list. "a,b" gives two addContact calls, one
                        // per id, with every other field null.
                        String[] ids = RepaintRegion.split((String)this.currentAlert.getData(), ',');

                        for(int i = 0; i < ids.length; ++i) {
                            UploadService.getInstance().getServerListener().addContact((byte)0, null, null, null, null, ids[i], null, null, null);
                        }
                    }

                    this.currentAlert.getListener().show();
                    break;
                case 16:
                    if (action == 2) {
                        // data is a Vector of MailHeader replies, each added with the flag true.
                        Vector replies = (Vector)this.currentAlert.getData();

                        for(int i = 0; i < replies.size(); ++i) {
                            this.composeScreen.addMessage((MailHeader)replies.elementAt(i), true);
                        }
                    }

                    // The list and the folder counts are refreshed whether or not the mails were added.
                    this.composeScreen.refreshList(true);
                    this.composeScreen.refreshFolders();
                    this.currentAlert.getListener().show();
                    break;
                case 17:
                    if (action == 2) {
                        // Deletes the selected mails (null id). It passes true outside the
                        // SPAM_FOLDER and TRASH_FOLDER folders and false inside them, then saves
                        // the selection.
                        if (!this.composeScreen.currentFolderId.equals(Attribute.SPAM_FOLDER) && !this.composeScreen.currentFolderId.equals(Attribute.TRASH_FOLDER)) {
                            this.composeScreen.deleteMessages(null, true);
                        } else {
                            this.composeScreen.deleteMessages(null, false);
                        }

                        this.composeScreen.saveSelection();
                    }

                    this.currentAlert.getListener().show();
                    break;
                case 18:
                    // data is a single mail id. Action 2 deletes it and keeps the selection. Any
                    // other action restores the mail list view and the saved selection without
                    // calling the listener.
                    if (action == 2) {
                        this.composeScreen.deleteMessages((String)this.currentAlert.getData(), true);
                        this.currentAlert.getListener().show();
                        this.composeScreen.saveSelection();
                    } else {
                        this.composeScreen.checkScreenResize();
                        this.composeScreen.onMailListSelect();
                        this.composeScreen.restoreSelection();
                    }
                    break;
                case 19:
                    if (action == 2) {
                        // Action 2 goes back to contacts when the screen before was state 11.
                        // Actions 3 and 4 show a ClosingScreen and stop and finish the server
                        // session; action 4 also clears stored credentials and cache.
                        if (ScreenState.getInstance().previousState == 11) {
                            this.mainScreen.showContactsScreen();
                        } else {
                            this.currentAlert.getListener().show();
                        }
                    } else if (action == 3) {
                        new ClosingScreen();
                        ItMobile.getInstance().showScreen(this.displayHelper);
                        UploadService.getInstance().getServerListener().stopSession();
                        UploadService.getInstance().getServerListener().finish();
                    } else if (action == 4) {
                        new ClosingScreen();
                        ItMobile.getInstance().showScreen(this.displayHelper);
                        UploadService.getInstance().getServerListener().stopSession();
                        UploadService.getInstance().getServerListener().finish();
                        SettingsStore.clearCredentials();
                        SettingsStore.clearCache();
                    }
                    break;
                case 20:
                    if (action == 2) {
                        // Action 2 with no listener restarts through a SplashScreen. With a
                        // listener, the state stored in the alert's result is restored before that
                        // screen is shown.
                        if (this.currentAlert.getListener() == null) {
                            new SplashScreen();
                        } else {
                            ScreenState.getInstance().state = this.currentAlert.getResult();
                            this.currentAlert.getListener().show();
                        }
                    } else if (action == 1) {
                        // Action 1 saves the login before exiting, but only when the login widgets
                        // exist and hold at least one field.
                        new ClosingScreen();
                        ScreenState.getInstance().state = 20;
                        if (this.mainScreen != null && this.mainScreen.savePasswordBox != null && this.mainScreen.loginFields != null && this.mainScreen.loginFields.length > 0) {
                            String user = this.mainScreen.loginFields[0].getText();
                            String password = this.mainScreen.passwordFields[0].getText();
                            // A user name containing "@" is saved as typed. Otherwise the
                            // domainChoice item is appended, so "bob" with a selected item D is
                            // saved as "bob" followed by D. The password is stored only when
                            // savePasswordBox is checked; otherwise "" is stored.
                            if (user.indexOf("@") > -1) {
                                if (this.mainScreen.savePasswordBox.isChecked()) {
                                    SettingsStore.saveUserCredentials((byte)0, this.mainScreen.autoLoginBox.isChecked(), user, password);
                                } else {
                                    SettingsStore.saveUserCredentials((byte)0, this.mainScreen.autoLoginBox.isChecked(), user, "");
                                }
                            } else if (this.mainScreen.savePasswordBox.isChecked()) {
                                // An empty user name with save-password checked clears both boxes
                                // first, so auto-login is saved as false.
                                if (user.equals("")) {
                                    this.mainScreen.autoLoginBox.setChecked(false);
                                    this.mainScreen.savePasswordBox.setChecked(false);
                                }

                                SettingsStore.saveUserCredentials((byte)0, this.mainScreen.autoLoginBox.isChecked(), user + (String)this.mainScreen.domainChoice.getSelectedItem(), password);
                            } else {
                                SettingsStore.saveUserCredentials((byte)0, this.mainScreen.autoLoginBox.isChecked(), user + (String)this.mainScreen.domainChoice.getSelectedItem(), "");
                            }
                        }

                        ItMobile.getInstance().notifyDestroyed();
                    }
                    break;
                // Types 21 and 22: data is String[]{url, message}. The browser (type 47) opens the
                // url; the message is the alert's text.
                case 21:
                    if (action == 2) {
                        ItMobile.getInstance().notifyDestroyed();
                    } else if (action == 1) {
                        // Action 1 hands off to the browser. The URL is remembered and settings
                        // are saved. Clearing alertShowing and currentAlert first lets
                        // enqueueAlert show the type 47 alert at once, with redirect state 18.
                        this.pendingUrl = ((String[])this.currentAlert.getData())[0];
                        ScreenState.getInstance();
                        SettingsStore.save();
                        this.alertShowing = false;
                        this.currentAlert = null;
                        getInstance().enqueueAlert(StringTable.get("AlertSubBrowserAMX"), StringTable.get("BrowserAlertAMX"), AlertType.WARNING, StringTable.get("Ok"), StringTable.get("Cancel"), null, (byte)47, this.pendingUrl, this.mainScreen, (byte)18);
                        // The flag is read only when the type 47 alert is answered, so setting it
                        // after the enqueue is enough. The return skips the final block, which
                        // would otherwise null the type 47 alert now on screen.
                        this.exitAlertPending = true;
                        return;
                    }
                    break;
                case 22:
                    if (action == 2) {
                        // Action 2 stores the URL without opening it, then restores the main
                        // display. It returns to the previous screen by the same rules
                        // resumeAfterAlert uses for a pending browser hand-off.
                        SettingsStore.storeUrl(((String[])this.currentAlert.getData())[0]);
                        ItMobile.getInstance().showScreen(this.displayHelper);
                        this.mainScreen.restoreDisplay();
                        this.mainScreen.needsRepaint = true;
                        getInstance().navigating = false;
                        // States 0 and 17 are excluded: there it goes back through onBack when the
                        // main screen has a previous screen, and otherwise starts a SplashScreen.
                        if (ScreenState.getInstance().state != 0 && ScreenState.getInstance().state != 17) {
                            if (ScreenState.getInstance().previousState == 11) {
                                this.mainScreen.showContactsScreen();
                            } else if (ItMobile.getInstance().mode == ScreenMode.MAIL) {
                                this.composeScreen.show();
                            } else if (ItMobile.getInstance().mode == ScreenMode.UPLOADS) {
                                this.uploadScreen.show();
                            } else {
                                this.currentAlert.getListener().show();
                            }
                        } else if (this.mainScreen.hasPreviousScreen) {
                            this.mainScreen.onBack();
                        } else {
                            new SplashScreen();
                        }
                    } else if (action == 1) {
                        // Like type 21, but with no redirect, and browserAlertPending makes
                        // resumeAfterAlert return to the app rather than exit.
                        SettingsStore.save();
                        this.pendingUrl = ((String[])this.currentAlert.getData())[0];
                        ScreenState.getInstance();
                        this.alertShowing = false;
                        this.currentAlert = null;
                        getInstance().enqueueAlert(StringTable.get("AlertSubBrowserAMX"), StringTable.get("BrowserAlertAMX"), AlertType.WARNING, StringTable.get("Ok"), StringTable.get("Cancel"), null, (byte)47, this.pendingUrl, this.mainScreen, (byte)-1);
                        this.browserAlertPending = true;
                        return;
                    }
                    break;
                case 23:
                    // Reconnect question. On yes the saved screen state is kept across the new
                    // SplashScreen and restored once an account exists; without one the splash
                    // stays until a new connection is answered (MainScreen.showMain).
                    this.composeScreen.draftChanged = false;
                    if (action == 2) {
                        // Captured before the SplashScreen is built, so it can be put back once an
                        // account exists.
                        byte state = ScreenState.getInstance().state;
                        new SplashScreen();
                        Account account = AccountStore.getInstance().getAccount((byte)0);
                        AccountStore.getInstance().register(this.mainScreen);
                        if (account != null) {
                            ScreenState.getInstance().state = state;
                            UploadService.getInstance().getServerListener().resumeSession();
                            if (ItMobile.getInstance().mode == ScreenMode.UPLOADS) {
                                // Returns to the screen matching ItMobile's mode: uploads, mail or
                                // the session.
                                ItMobile.getInstance().uploadScreen.show();
                            } else if (ItMobile.getInstance().mode == ScreenMode.MAIL) {
                                ItMobile.getInstance().mailScreen.show();
                            } else {
                                ItMobile.getInstance().session.show();
                            }
                        } else {
                            ItMobile.getInstance().setServer();
                        }
                    } else {
                        ItMobile.getInstance().notifyDestroyed();
                    }
                    break;
                case 24:
                    // data is a command string. "gologin" logs in again. "1002" resets the session
                    // and re-attaches the mail and upload listeners before logging in. Null or
                    // anything else shows the login screen. The listener is shown afterwards in
                    // every branch.
                    String command = (String)this.currentAlert.getData();
                    AccountStore.getInstance().register(this.mainScreen);
                    this.composeScreen.draftChanged = false;
                    if (command != null && command.equals("gologin")) {
                        this.mainScreen.login((byte)0);
                    } else if (command != null && command.equals("1002")) {
                        this.mainScreen.resetSession();
                        ItMobile.getInstance().mailScreen.attachListener();
                        ItMobile.getInstance().uploadScreen.attachListener();
                        this.mainScreen.login((byte)0);
                    } else {
                        this.mainScreen.showLoginScreen();
                    }

                    this.currentAlert.getListener().show();
                    break;
                case 25:
                    if (!this.browserAlertPending && !this.exitAlertPending) {
                        // Error or notice alert. data, when set, is the BackNavigable to return
                        // to. Otherwise the order is: contacts in state 11, the screen for the
                        // current mode, the listener, then the main screen. Type 47 queues it with
                        // null data.
                        if (this.currentAlert.getData() != null) {
                            ((BackNavigable)this.currentAlert.getData()).show();
                        } else if (ScreenState.getInstance().state == 11) {
                            this.mainScreen.showContactsScreen();
                        } else if (this.currentAlert.getListener() != null) {
                            if (ItMobile.getInstance().mode == ScreenMode.MAIL) {
                                this.composeScreen.show();
                            } else if (ItMobile.getInstance().mode == ScreenMode.UPLOADS) {
                                this.uploadScreen.show();
                            } else {
                                this.currentAlert.getListener().show();
                            }
                        } else {
                            this.mainScreen.show();
                        }
                    } else {
                        this.resumeAfterAlert();
                    }
                    break;
                case 26:
                    // Action 2 saves the draft. Any other action discards it by clearing
                    // draftPending, draftRecipients and draftText. Types 41 and 43 handle the
                    // draft the same way.
                    if (action == 2) {
                        this.composeScreen.saveDraft(null, (byte)0);
                    } else {
                        this.composeScreen.draftPending = false;
                        this.composeScreen.draftRecipients = null;
                        this.composeScreen.draftText = null;
                    }

                    if (this.currentAlert.getListener() != null) {
                        this.currentAlert.getListener().show();
                    }
                    break;
                case 27:
                    if (action == 2) {
                        // Action 2 exits. Action 1 cancels the pending request and the login, then
                        // shows the login screen over a fresh SplashScreen.
                        ItMobile.getInstance().notifyDestroyed();
                    } else if (action == 1) {
                        UploadService.getInstance().getServerListener().cancelPending();
                        this.mainScreen.cancelLogin();
                        new SplashScreen();
                        this.mainScreen.showLoginScreen();
                    }
                    break;
                case 28:
                    this.currentAlert.getListener().show();
                    break;
                case 29:
                    // The listener is shown last, so it is the screen that stays visible.
                    this.uploadScreen.show();
                    this.currentAlert.getListener().show();
                    break;
                case 30:
                    this.currentAlert.getListener().show();
                    break;
                case 31:
                    if (action == 2) {
                        // The subscription is cancelled only on action 2; the listener is shown
                        // either way.
                        UploadService.getInstance().getServerListener().cancelSubscription();
                        this.currentAlert.getListener().show();
                    } else {
                        this.currentAlert.getListener().show();
                    }
                    break;
                case 32:
                    // Drops the mail screen's pending item before returning.
                    this.composeScreen.setPendingItem(null);
                    this.currentAlert.getListener().show();
                    break;
                case 33:
                    // Types 33 to 35 and 39 to 40 resize the mail screen and open one compose
                    // view. Type 35 also sets state 13, which enqueueAlert checks when it decides
                    // to add a save-draft question.
                    this.composeScreen.checkScreenResize();
                    this.composeScreen.refreshCompose();
                    break;
                case 34:
                    this.composeScreen.checkScreenResize();
                    this.composeScreen.composeNewFromSelection();
                    break;
                case 35:
                    this.composeScreen.checkScreenResize();
                    this.composeScreen.onMailListSelect();
                    ScreenState.getInstance().state = 13;
                    break;
                case 36:
                    // Action 2 accepts the item; every action then opens the inbox view.
                    if (action == 2) {
                        item = (MessageItem)this.currentAlert.getData();
                        UploadService.getInstance().getServerListener().acceptItem(item.getParentId(), item.getId());
                    }

                    this.composeScreen.checkScreenResize();
                    this.composeScreen.showView(MailScreen.VIEW_INBOX);
                    break;
                case 37:
                    if (action == 2) {
                        item = (MessageItem)this.currentAlert.getData();
                        UploadService.getInstance().getServerListener().acceptItem(item.getParentId(), item.getId());
                    } else if (action == 4) {
                        item = (MessageItem)this.currentAlert.getData();
                        UploadService.getInstance().getServerListener().rejectItem(item.getParentId(), item.getId());
                    }

                    this.composeScreen.checkScreenResize();
                    this.composeScreen.showView(MailScreen.VIEW_INBOX);
                    break;
                case 38:
                    this.currentAlert.getListener().show();
                    // Set after the listener's show(), so state 15 is the state in place when the
                    // final block checks for state 14.
                    ScreenState.getInstance().state = 15;
                    break;
                case 39:
                    this.composeScreen.checkScreenResize();
                    this.composeScreen.showModifyContact();
                    break;
                case 40:
                    this.composeScreen.checkScreenResize();
                    this.composeScreen.showAttachMenu();
                    break;
                case 41:
                    if (action == 2) {
                        this.composeScreen.checkScreenResize();
                        this.composeScreen.saveDraft(null, (byte)0);
                    } else {
                        this.composeScreen.draftPending = false;
                        this.composeScreen.draftRecipients = null;
                        this.composeScreen.draftText = null;
                    }

                    // After the draft decision, the view recorded in CacheRegistry reopens.
                    // viewMode 0 opens the conversation at selectedIndex, viewMode 1 opens the
                    // mail list, and any other value opens the message with selectedId from
                    // account 0.
                    if (CacheRegistry.instance.viewMode == 0) {
                        ItMobile.getInstance().session.openConversation(CacheRegistry.instance.selectedIndex);
                    } else if (CacheRegistry.instance.viewMode == 1) {
                        this.composeScreen.checkScreenResize();
                        this.composeScreen.showMessageList(true);
                    } else {
                        ItMobile.getInstance().session.openMessage(AccountStore.getInstance().getAccount((byte)0).getMessage(CacheRegistry.instance.selectedId), false);
                    }
                    break;
                case 42:
                    // data is a folder id; the folder is closed only when it is the one open in
                    // the mail screen.
                    String folderToDelete = (String)this.currentAlert.getData();
                    if (this.composeScreen.currentFolderId.equals(folderToDelete)) {
                        this.composeScreen.closeFolder(folderToDelete, false);
                    }

                    this.composeScreen.show();
                    break;
                case 43:
                    if (action == 2) {
                        this.composeScreen.saveDraft(null, (byte)0);
                    } else {
                        this.composeScreen.draftPending = false;
                        this.composeScreen.draftRecipients = null;
                        this.composeScreen.draftText = null;
                    }

                    // Mode 0 switches back to the session before the return screen is shown.
                    if (this.currentAlert.getListener() != null) {
                        ItMobile.getInstance().mode = 0;
                        this.currentAlert.getListener().show();
                    }
                    break;
                case 44:
                    if (action == 2) {
                        // Same as type 20, except that action 2 with no listener starts a fresh
                        // login, with no pending action. Action 1 does not reset the boxes for an
                        // empty user name.
                        if (this.currentAlert.getListener() == null) {
                            new SplashScreen();
                            this.mainScreen.pendingAction = null;
                            this.mainScreen.startLogin();
                        } else {
                            ScreenState.getInstance().state = this.currentAlert.getResult();
                            this.currentAlert.getListener().show();
                        }
                    } else if (action == 1) {
                        new ClosingScreen();
                        ScreenState.getInstance().state = 20;
                        if (this.mainScreen != null && this.mainScreen.savePasswordBox != null && this.mainScreen.loginFields != null && this.mainScreen.loginFields.length > 0) {
                            String user = this.mainScreen.loginFields[0].getText();
                            String password = this.mainScreen.passwordFields[0].getText();
                            if (user.indexOf("@") > -1) {
                                if (this.mainScreen.savePasswordBox.isChecked()) {
                                    SettingsStore.saveUserCredentials((byte)0, this.mainScreen.autoLoginBox.isChecked(), user, password);
                                } else {
                                    SettingsStore.saveUserCredentials((byte)0, this.mainScreen.autoLoginBox.isChecked(), user, "");
                                }
                            } else if (this.mainScreen.savePasswordBox.isChecked()) {
                                SettingsStore.saveUserCredentials((byte)0, this.mainScreen.autoLoginBox.isChecked(), user + (String)this.mainScreen.domainChoice.getSelectedItem(), password);
                            } else {
                                SettingsStore.saveUserCredentials((byte)0, this.mainScreen.autoLoginBox.isChecked(), user + (String)this.mainScreen.domainChoice.getSelectedItem(), "");
                            }
                        }

                        ItMobile.getInstance().notifyDestroyed();
                    }
                    break;
                case 45:
                    // Only action 1 exits; other actions just clear the alert.
                    if (action == 1) {
                        ItMobile.getInstance().notifyDestroyed();
                    }
                    break;
                case 46:
                    // data is a Boolean. true opens a FileBrowser that reports back to the mail
                    // screen in attaching mode; false marks the mail as having no attachment.
                    boolean attached = (Boolean)this.currentAlert.getData();
                    if (attached) {
                        FileBrowser fb = new FileBrowser(this.composeScreen, false, 0, false);
                        fb.setCallback(this.composeScreen, null);
                        fb.setListener(this.composeScreen);
                        this.composeScreen.setMode((short)MailScreen.MODE_ATTACHING);
                        fb.show();
                    } else {
                        this.composeScreen.setMode((short)MailScreen.MODE_NO_ATTACHMENT);
                        this.composeScreen.show();
                    }
                    break;
                case 47:
                    getInstance().navigating = false;
                    if (action == 2) {
                        String uri = (String)this.currentAlert.getData();
                        // Captured before the call because every catch path below clears
                        // currentAlert and still needs the return screen for the replacement
                        // alert.
                        BackNavigable returnScreen = this.currentAlert.getListener();

                        try {
                            ItMobile.getInstance().platformRequest(uri);
                            // After a successful request with no hand-off pending, it returns to
                            // contacts in state 11 and otherwise to the listener.
                            if (!this.browserAlertPending && !this.exitAlertPending) {
                                if (ScreenState.getInstance().state == 11) {
                                    this.mainScreen.showContactsScreen();
                                } else {
                                    this.currentAlert.getListener().show();
                                }
                            }
                        } catch (SecurityException e) {
                            // Clearing the current alert makes the replacement type 25 alert show
                            // at once. Its redirect keeps state 17 when already there; otherwise
                            // it passes -1.
                            this.alertShowing = false;
                            this.currentAlert = null;
                            if (ScreenState.getInstance().state == 17) {
                                getInstance().enqueueAlert(StringTable.get("AlertSubAccessDenied"), StringTable.get("FileSystemPermissionDenied"), AlertType.ERROR, StringTable.get("Ok"), null, null, (byte)25, null, returnScreen, (byte)17);
                            } else {
                                getInstance().enqueueAlert(StringTable.get("AlertSubAccessDenied"), StringTable.get("FileSystemPermissionDenied"), AlertType.ERROR, StringTable.get("Ok"), null, null, (byte)25, null, returnScreen, (byte)-1);
                            }

                            getInstance().navigating = false;
                            return;
                        } catch (ConnectionNotFoundException e) {
                            // The replacement is either a type 0 connection alert or a type 25
                            // access alert, with redirect 17 kept when the state is 17 and 18
                            // otherwise.
                            this.alertShowing = false;
                            this.currentAlert = null;
                            String deviceID = DeviceInfo.getInstance().getModel();
                            // These devices get the access-denied alert instead of the connection alert
                            if (!deviceID.equals("6210navigator") && !deviceID.equals("n85") && !deviceID.equals("e75") && !deviceID.equals("n86")) {
                                if (ScreenState.getInstance().state == 17) {
                                    getInstance().enqueueAlert(StringTable.get("ConnectionLost"), StringTable.get("ConnectionNotFound"), AlertType.ERROR, StringTable.get("Ok"), null, null, (byte)0, null, returnScreen, (byte)17);
                                } else {
                                    getInstance().enqueueAlert(StringTable.get("ConnectionLost"), StringTable.get("ConnectionNotFound"), AlertType.ERROR, StringTable.get("Ok"), null, null, (byte)0, null, returnScreen, (byte)18);
                                }
                            } else if (ScreenState.getInstance().state == 17) {
                                getInstance().enqueueAlert(StringTable.get("AlertSubAccessDenied"), StringTable.get("FileSystemPermissionDenied"), AlertType.ERROR, StringTable.get("Ok"), null, null, (byte)25, null, returnScreen, (byte)17);
                            } else {
                                getInstance().enqueueAlert(StringTable.get("AlertSubAccessDenied"), StringTable.get("FileSystemPermissionDenied"), AlertType.ERROR, StringTable.get("Ok"), null, null, (byte)25, null, returnScreen, (byte)18);
                            }

                            e.printStackTrace();
                            getInstance().navigating = false;
                            return;
                        } catch (Throwable e) {
                            this.alertShowing = false;
                            this.currentAlert = null;
                            // The message joins the exception text and the URL. Message "x" and
                            // URI "u" give "Error: x(URL: u)".
                            if (ScreenState.getInstance().state == 17) {
                                getInstance().enqueueAlert(StringTable.get("Error"), "Error: " + e.getMessage() + "(URL: " + uri + ")", AlertType.ERROR, StringTable.get("Ok"), null, null, (byte)0, null, returnScreen, (byte)17);
                            } else {
                                getInstance().enqueueAlert(StringTable.get("Error"), "Error: " + e.getMessage() + "(URL: " + uri + ")", AlertType.ERROR, StringTable.get("Ok"), null, null, (byte)0, null, returnScreen, (byte)18);
                            }

                            getInstance().navigating = false;
                            return;
                        }

                        // With no hand-off pending, the request has already returned to a screen,
                        // so the final block runs next.
                        if (!this.browserAlertPending && !this.exitAlertPending) {
                            break;
                        }

                        // On the w395 the application keeps running after the browser was opened
                        if (DeviceInfo.getInstance().getModel().equals("w395")) {
                            if (ScreenState.getInstance().state == 11) {
                                this.mainScreen.showContactsScreen();
                            } else {
                                this.currentAlert.getListener().show();
                            }
                        } else {
                            // On other models, a pending hand-off ends the MIDlet once the browser
                            // request succeeds.
                            ItMobile.getInstance().notifyDestroyed();
                        }
                    } else {
                        // Any action other than 2 cancels the browser and leaves the choice to
                        // resumeAfterAlert.
                        this.resumeAfterAlert();
                    }
                    break;
                case 48:
                    // Cancels the login whatever the action.
                    this.mainScreen.cancelLogin();
                    break;
                default:
                    break;
            }
        }

        // Always reached except by the early returns above, which queued a replacement alert
        // themselves. Under the lock of enqueueAlert, so a thread queuing an alert now cannot
        // start showing one too.
        synchronized(this) {
            this.alertShowing = false;
            this.currentAlert = null;
            // State 14 holds the queue while a file browser from type 9 is open. The waiting
            // alerts stay queued until showQueuedAlert is called.
            if (this.alertQueue.size() > 0 && ScreenState.getInstance().state != 14) {
                this.showNextAlert();
            }
        }

    }

    /**
     * Shows the head alert if one is queued and reports whether it did. Unlike navigate's final
     * block, it ignores both state 14 and alertShowing.
     */
    public final boolean showQueuedAlert() {
        boolean hadMoreAlerts = false;
        if (this.alertQueue.size() > 0) {
            this.showNextAlert();
            hadMoreAlerts = true;
        }

        return hadMoreAlerts;
    }

    /**
     * Empty hook required by Navigator; events do not change the queue.
     */
    public final void onEvent(byte reason) {
    }

    /**
     * Empty hook required by BackNavigable; the queue has no screen of its own.
     */
    public final void show() {
    }

    /**
     * Picks the screen after a type 0, 25 or 47 alert. A pending browser hand-off restores the
     * main display and returns to the previous screen, then clears the flag. A pending exit ends
     * the MIDlet. Otherwise it goes to contacts in state 11 or to the listener when there is one.
     */
    private void resumeAfterAlert() {
        if (this.browserAlertPending) {
            SettingsStore.storeUrl(this.pendingUrl);
            ItMobile.getInstance().showScreen(this.displayHelper);
            this.mainScreen.restoreDisplay();
            this.mainScreen.needsRepaint = true;
            // Mirrors type 22's action 2: states 0 and 17 go back through onBack or a new
            // SplashScreen, and any other state picks by previousState and mode.
            if (ScreenState.getInstance().state != 0 && ScreenState.getInstance().state != 17) {
                if (ScreenState.getInstance().previousState == 11) {
                    this.mainScreen.showContactsScreen();
                } else if (ItMobile.getInstance().mode == ScreenMode.MAIL) {
                    this.composeScreen.show();
                } else if (ItMobile.getInstance().mode == ScreenMode.UPLOADS) {
                    this.uploadScreen.show();
                } else {
                    // Reached only while currentAlert is still set, which navigate guarantees
                    // because it calls this before clearing it.
                    this.currentAlert.getListener().show();
                }
            } else if (this.mainScreen.hasPreviousScreen) {
                this.mainScreen.onBack();
            } else {
                new SplashScreen();
            }

            this.browserAlertPending = false;
        } else if (this.exitAlertPending) {
            ItMobile.getInstance().notifyDestroyed();
        } else if (ScreenState.getInstance().state == 11) {
            this.mainScreen.showContactsScreen();
        } else if (this.currentAlert.getListener() != null) {
            this.currentAlert.getListener().show();
        }

    }
}
