/*
 * Builds a three-tab settings screen (general, messenger, mail) from values read through
 * SettingsStore, and writes them back on Save. The constructor makes every panel and checkbox,
 * fills the boxes from storage and remembers the stored state of three notification flags. show()
 * then hands the tab screen and its soft-key menu to the shared canvas. Key presses come back
 * through onCommand: id 0 toggles the focused box, 1 saves and applies, and 2 returns to the
 * parent, while onItemAction keeps currentTab in step with the visible tab for onCommand and
 * onFocusChanged to read. The static applySaved applies the same stored values without building
 * the screen.
 */
package app.gui;

import javax.microedition.lcdui.Image;

import unnamed.CacheRegistry;
import unnamed.CaptionField;
import unnamed.CheckBoxItem;
import unnamed.CommandItem;
import unnamed.CommandListener;
import unnamed.ContainerForm;
import unnamed.DeviceInfo;
import unnamed.DropDownList;
import unnamed.FontCatalog;
import unnamed.GameScreen;
import unnamed.ImageItem;
import unnamed.ItemListener;
import unnamed.LabelItem;
import unnamed.ActionCommand;
import unnamed.MenuList;
import unnamed.ResourceLoader;
import unnamed.ScreenListener;
import unnamed.SeparatorItem;
import unnamed.SettingsStore;
import unnamed.SoundPlayer;
import unnamed.SpacerItem;
import unnamed.StateListener;
import unnamed.StringTable;
import unnamed.TabScreen;
import unnamed.ToggleItem;
import unnamed.UiWidget;
import unnamed.UploadService;

public final class ConfigurationScreen implements CommandListener, ItemListener, ScreenListener, BackNavigable, StateListener {
    /**
     * Shown again after both Save and Back, so it is the screen this one returns to.
     */
    private BackNavigable parentListener;
    private GameScreen mainScreen;
    private MenuList commandHandler;
    /**
     * Fetched once in the constructor; onActivated, onItemAction and onFocusChanged call its
     * release().
     */
    private GameScreen canvas;
    private SeparatorItem spacer;
    private CommandItem saveCommand;
    private CommandItem backCommand;
    private TabScreen tabScreen;
    /**
     * Index of the visible tab, matching the indices given to addTab: 0 general, 1 messenger, 2
     * mail. It starts at editMode and only onItemAction changes it afterwards.
     */
    private int currentTab = 0;
    private DropDownList serviceList;
    private ContainerForm panelMessenger;
    private ContainerForm panelGeneral;
    private ContainerForm panelHotmail;
    private CheckBoxItem messengerSound;
    private CheckBoxItem messengerVibrate;
    private CheckBoxItem messengerNotifyOnline;
    private CheckBoxItem messengerNotifyImSms;
    private CheckBoxItem hotmailSaveSent;
    private CheckBoxItem hotmailSound;
    private CheckBoxItem hotmailVibrate;
    private CheckBoxItem hotmailNotifyEmailSms;
    private CheckBoxItem hotmailTurnOnNotifications;
    /**
     * Stored values as read at construction; Save compares the boxes against them and tells the
     * server listener only about flags that changed.
     */
    private boolean initialNotifyImSms;
    private boolean initialTurnOnNotifications;
    private boolean initialNotifyEmailSms;
    /**
     * A non-zero value enables the server update of changed notification flags on Save; the same
     * value is the index of the tab first selected.
     */
    private int editMode;
    private CheckBoxItem nativeTextInput;
    /**
     * Each flag turns true once that panel's items are added, and onFocusChanged skips the panel
     * until then.
     */
    private boolean messengerBuilt = false;
    private boolean hotmailBuilt = false;

    public ConfigurationScreen(BackNavigable parent, int editMode) {
        parentListener = parent;
        panelMessenger = new ContainerForm(null, false, true, (byte) 1, true);
        panelGeneral = new ContainerForm(null, false, true, (byte) 1, true);
        panelHotmail = new ContainerForm(null, false, true, (byte) 1, true);
        this.editMode = editMode;
        this.currentTab = editMode;

        canvas = ItMobile.getCanvas();

        // Every checkbox and the drop-down share this width, three quarters of the canvas;
        // multiplying first keeps precision, so a width of 241 gives 723 / 4 = 180.
        int width = canvas.getCanvasWidth() * 3 / 4;
        // The canvas stays busy for the whole build; exitBusy at the end of the constructor clears
        // it only after the requested tab is selected.
        canvas.enterBusy();
        this.tabScreen = new TabScreen(false);
        this.tabScreen.headerImage = ResourceLoader.loadImage("/setupScreenHeader.png");
        this.tabScreen.setTitle(StringTable.get("Configuration"));
        this.tabScreen.setListener(this);
        ItMobile.applyMainTheme(tabScreen);
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        // These three models get the "3" variants of the top fill and left edge images; every
        // other model gets the "2" variants.
        if (deviceInfo.isModel("m7600") || deviceInfo.isModel("kp570") || deviceInfo.isModel("e75")) {
            this.tabScreen.setFillImage(ResourceLoader.loadImage("/topFull3.png"));
            this.tabScreen.leftEdgeImage = ResourceLoader.loadImage("/topLeftFull3.png");
        } else {
            this.tabScreen.setFillImage(ResourceLoader.loadImage("/topFull2.png"));
            this.tabScreen.leftEdgeImage = ResourceLoader.loadImage("/topLeftFull2.png");
        }
        // Only this model uses the alternate arrow pair; elsewhere the same image serves as both
        // the normal and the blinking arrow.
        if (deviceInfo.isModel("gt-b3410")) {
            this.tabScreen.arrowImage = ResourceLoader.loadImage("/arrow_tab_delphi.png");
            this.tabScreen.arrowBlinkImage = ResourceLoader.loadImage("/arrow_blink_tab_delphi.png");
        } else {
            this.tabScreen.arrowImage = ResourceLoader.loadImage("/arrow_tab.png");
            this.tabScreen.arrowBlinkImage = ResourceLoader.loadImage("/arrow_tab.png");
        }
        this.tabScreen.headerIcon = ResourceLoader.loadImage("/wlConfiguration.png");


        // The menu reports key presses to onCommand; Save sits on the left soft key and Back on
        // the right.
        this.commandHandler = new MenuList(this);
        // The last arguments, 1 here and 2 for Back, match the ids onCommand handles as save and
        // back.
        this.saveCommand = new CommandItem(null, StringTable.get("SaveSettings"), new ActionCommand(ResourceLoader.commandIcons, 12), null, (byte) -1, (byte) 1);
        this.backCommand = new CommandItem(null, StringTable.get("Back"), new ActionCommand(ResourceLoader.commandIcons, 2), null, (byte) -1, (byte) 2);
        this.commandHandler.leftCommand = this.saveCommand;
        this.commandHandler.rightCommand = this.backCommand;
        // These fields are static, so the icons apply to every ToggleItem in the program, not only
        // to this screen's boxes.
        ToggleItem.checkedIcon = ResourceLoader.loadImage("/selected.png");
        ToggleItem.uncheckedIcon = ResourceLoader.loadImage("/notSelected.png");
        Image img = ResourceLoader.loadImage("/wlBig.png");
        Integer font = FontCatalog.defaultFont;
        this.serviceList = new DropDownList(0, width, false, font);
        this.serviceList.setListener(this);


        // The second argument of each entry is the key that onCommand reads back through
        // getSelectedItem when saving; the first is only the text looked up in StringTable.
        this.serviceList.addItem(StringTable.get("Messenger"), "Messenger");
        this.serviceList.addItem(StringTable.get("Hotmail"), "Hotmail");
        this.serviceList.addItem(StringTable.get("Spaces"), "Spaces");
        this.serviceList.addItem(StringTable.get("SelectService"), "Service");

        byte bs;
        // Stored codes map to list positions: 1 to Messenger, 2 to Hotmail, 3 to Spaces, and any
        // other code, 0 included, to the Service entry. Save maps back the same way, so a stored 7
        // is written as 0 after the next Save.
        if ((bs = SettingsStore.getService()) == 1) {
            this.serviceList.selectOption(0);
        } else if (bs == 2) {
            this.serviceList.selectOption(1);
        } else if (bs == 3) {
            this.serviceList.selectOption(2);
        } else {
            this.serviceList.selectOption(3);
        }

        panelGeneral.add(new SpacerItem(), true, false, 0, 0);
        panelGeneral.add(new ImageItem(null, img, 0, false, false), true, false, 0, 0);
        panelGeneral.add(new SpacerItem(), true, false, 0, 0);

        // This box is filled from storage here; on Save its state is stored, passed to the session
        // and written inverted into CaptionField.nativeInputDisabled.
        this.nativeTextInput = new CheckBoxItem(StringTable.get("NativeInputText"), 0, width, font);
        this.nativeTextInput.backgroundColor = 16777215;
        this.nativeTextInput.setListener(this);
        StringBuffer nativeInput = new StringBuffer();
        // The load writes the stored flag text into the buffer and flagToBoolean turns that text
        // into the box state; every load below follows the same pattern.
        SettingsStore.loadNativeInputSetup(nativeInput);
        this.nativeTextInput.setChecked(SettingsStore.flagToBoolean(nativeInput.toString()));
        panelGeneral.add(this.nativeTextInput, true, true, 0, 0);

        panelGeneral.add(new SpacerItem(), true, false, 0, 0);
        panelGeneral.add(new LabelItem(StringTable.get("IniciarEn"), 0, -1, font, false), true, false, 0, 0, 1);
        panelGeneral.add(this.serviceList, true, true, 0, 0);
        // Layout runs after all items are added; the messenger and mail panels keep the same
        // add-then-layout order.
        panelGeneral.layout();

        img = ResourceLoader.loadImage("/wlmBig.png");
        panelMessenger.add(new SpacerItem(), true, false, 0, 0);
        panelMessenger.add(new ImageItem(null, img, 0, false, false), true, false, 0, 0);
        panelMessenger.add(new SpacerItem(), true, false, 0, 0);

        this.messengerSound = new CheckBoxItem(StringTable.get("EnableSound"), 1, width, font);
        this.messengerVibrate = new CheckBoxItem(StringTable.get("EnableVibrate"), 1, width, font);
        this.messengerNotifyOnline = new CheckBoxItem(StringTable.get("NotifyOnline"), 1, width, font);
        this.messengerNotifyImSms = new CheckBoxItem(StringTable.get("NotifyImSMS"), 1, width, font);

        this.messengerSound.backgroundColor = 16777215;
        this.messengerVibrate.backgroundColor = 16777215;
        this.messengerNotifyOnline.backgroundColor = 16777215;
        this.messengerNotifyImSms.backgroundColor = 16777215;

        this.messengerSound.setListener(this);
        this.messengerVibrate.setListener(this);
        this.messengerNotifyOnline.setListener(this);
        this.messengerNotifyImSms.setListener(this);

        panelMessenger.add(new LabelItem(StringTable.get("Notifications"), 1, -1, font, false), true, false, 0, 26);
        panelMessenger.add(new SpacerItem(), true, false, 0, 0);

        // On m2710 the sound box is left off the panel, yet it is still created, filled from
        // storage and saved, so its stored value passes through Save unchanged.
        if (!(DeviceInfo.getInstance().getModel().equals("m2710")))
        {
            panelMessenger.add(this.messengerSound, true, true, 0, 8);

        }
        // Likewise the vibrate box is hidden on these two models but still loaded and saved.
        if (!(DeviceInfo.getInstance().isModel("gt-c3510") || DeviceInfo.getInstance().isModel("gt-b3410"))) {
            panelMessenger.add(this.messengerVibrate, true, true, 0, 8);
        }

        panelMessenger.add(this.messengerNotifyOnline, true, true, 0, 8);
        panelMessenger.add(this.messengerNotifyImSms, true, true, 0, 8);
        messengerBuilt = true;
        panelMessenger.layout();

        StringBuffer sound = new StringBuffer();
        StringBuffer vibrate = new StringBuffer();
        StringBuffer imSms = new StringBuffer();
        StringBuffer online = new StringBuffer();
        // The boxes are filled after layout; the buffers come back in the order passed: sound,
        // vibrate, IM SMS, online.
        SettingsStore.loadMessengerSetup(sound, vibrate, imSms, online);
        this.messengerVibrate.setChecked(SettingsStore.flagToBoolean(vibrate.toString()));
        this.messengerSound.setChecked(SettingsStore.flagToBoolean(sound.toString()));
        this.messengerNotifyImSms.setChecked(SettingsStore.flagToBoolean(imSms.toString()));
        this.messengerNotifyOnline.setChecked(SettingsStore.flagToBoolean(online.toString()));
        // Kept so Save can tell whether the IM SMS flag changed.
        this.initialNotifyImSms = SettingsStore.flagToBoolean(imSms.toString());
        img = ResourceLoader.loadImage("/wlhBig.png");
        panelHotmail.add(new SpacerItem(), true, false, 0, 0);
        panelHotmail.add(new ImageItem(null, img, 0, false, false), true, false, 0, 0);
        panelHotmail.add(new SpacerItem(), true, false, 0, 0);
        // The mail boxes use the six-argument constructor with two null arguments, unlike the
        // messenger boxes.
        this.hotmailSaveSent = new CheckBoxItem(StringTable.get("SaveSentMessages"), 1, width, null, null, font);
        this.hotmailSound = new CheckBoxItem(StringTable.get("EnableSound"), 1, width, null, null, font);
        this.hotmailVibrate = new CheckBoxItem(StringTable.get("EnableVibrate"), 1, width, null, null, font);
        this.hotmailNotifyEmailSms = new CheckBoxItem(StringTable.get("NotifyEmailSMS"), 1, width, null, null, font);
        this.hotmailTurnOnNotifications = new CheckBoxItem(StringTable.get("TurnOnNotifications"), 1, width, null, null, font);

        this.hotmailSaveSent.backgroundColor = 16777215;
        this.hotmailSound.backgroundColor = 16777215;
        this.hotmailVibrate.backgroundColor = 16777215;
        this.hotmailNotifyEmailSms.backgroundColor = 16777215;
        this.hotmailTurnOnNotifications.backgroundColor = 16777215;

        this.hotmailSaveSent.setListener(this);
        this.hotmailSound.setListener(this);
        this.hotmailVibrate.setListener(this);
        this.hotmailNotifyEmailSms.setListener(this);
        this.hotmailTurnOnNotifications.setListener(this);

        this.spacer = new SeparatorItem();
        // Save-sent sits above the separator, apart from the notification group headed by the
        // label below.
        panelHotmail.add(this.hotmailSaveSent, true, true, 0, 8);
        panelHotmail.add(new SpacerItem(), true, false, 0, 0);
        panelHotmail.add(this.spacer, true, false, 0, 0);
        panelHotmail.add(new SpacerItem(), true, false, 0, 0);
        panelHotmail.add(new LabelItem(StringTable.get("Notifications"), 1, -1, font, false), true, false, 0, 26);

        panelHotmail.add(new SpacerItem(), true, false, 0, 0);
        // The turn-on box comes first in the group because onActivated makes sound, vibrate and
        // e-mail SMS depend on it.
        panelHotmail.add(this.hotmailTurnOnNotifications, true, true, 0, 8);
        panelHotmail.add(this.hotmailSound, true, true, 0, 8);
        // Same model exclusion as on the messenger tab; the hidden box is still loaded and saved.
        if (!(DeviceInfo.getInstance().isModel("gt-c3510") || DeviceInfo.getInstance().isModel("gt-b3410"))) {
            panelHotmail.add(this.hotmailVibrate, true, true, 0, 8);
        }

        panelHotmail.add(this.hotmailNotifyEmailSms, true, true, 0, 8);
        hotmailBuilt = true;
        panelHotmail.layout();
        // Fresh buffers, so no text from the messenger load remains in them.
        sound = new StringBuffer();
        vibrate = new StringBuffer();
        StringBuffer saveSent = new StringBuffer();
        StringBuffer emailSms = new StringBuffer();
        StringBuffer turnOn = new StringBuffer();
        SettingsStore.loadHotmailSetup(sound, vibrate, saveSent, emailSms, turnOn);
        this.hotmailSaveSent.setChecked(SettingsStore.flagToBoolean(saveSent.toString()));
        this.hotmailSound.setChecked(SettingsStore.flagToBoolean(sound.toString()));
        this.hotmailVibrate.setChecked(SettingsStore.flagToBoolean(vibrate.toString()));
        this.hotmailNotifyEmailSms.setChecked(SettingsStore.flagToBoolean(emailSms.toString()));
        this.hotmailTurnOnNotifications.setChecked(SettingsStore.flagToBoolean(turnOn.toString()));
        // The stored turn-on and e-mail SMS flags, kept for the change check on Save.
        this.initialTurnOnNotifications = SettingsStore.flagToBoolean(turnOn.toString());
        this.initialNotifyEmailSms = SettingsStore.flagToBoolean(emailSms.toString());


        // Tab indices 0, 1 and 2 are the values currentTab takes and that onCommand and
        // onFocusChanged compare against.
        this.tabScreen.addTab(0, StringTable.get("General"), ResourceLoader.loadImage("/configurationIcon.png"), this.panelGeneral, false);
        this.tabScreen.addTab(1, StringTable.get("Messenger"), ResourceLoader.loadImage("/msnlive.png"), this.panelMessenger, false);
        this.tabScreen.addTab(2, StringTable.get("Hotmail"), ResourceLoader.loadImage("/iconoMail.png"), this.panelHotmail, false);

        // Opens on the tab given by editMode.
        this.tabScreen.selectTab(this.currentTab);
        canvas.exitBusy();
    }

    /**
     * Applies the saved settings at the start, as Save does: the native-input choice, the sound
     * and vibrate masks, the online notice and saving sent mail.
     */
    public static void applySaved() {
        StringBuffer nativeInput = new StringBuffer();
        SettingsStore.loadNativeInputSetup(nativeInput);
        ItMobile.getInstance().session.setNativeInput(SettingsStore.flagToBoolean(nativeInput.toString()));
        StringBuffer sound = new StringBuffer();
        StringBuffer vibrate = new StringBuffer();
        StringBuffer imSms = new StringBuffer();
        StringBuffer online = new StringBuffer();
        SettingsStore.loadMessengerSetup(sound, vibrate, imSms, online);
        // Bit 1 is sound and bit 0 vibrate: sound on with vibrate off gives 2, both on give 3,
        // both off give 0.
        SoundPlayer.instance.setNormalMask((SettingsStore.flagToBoolean(sound.toString()) ? 2 : 0) | (SettingsStore.flagToBoolean(vibrate.toString()) ? 1 : 0));
        CacheRegistry.config.notifyOnline = SettingsStore.flagToBoolean(online.toString());
        sound = new StringBuffer();
        vibrate = new StringBuffer();
        StringBuffer saveSent = new StringBuffer();
        StringBuffer emailSms = new StringBuffer();
        StringBuffer turnOn = new StringBuffer();
        SettingsStore.loadHotmailSetup(sound, vibrate, saveSent, emailSms, turnOn);
        // The mail mask stays 0 while notifications are off, whatever the stored sound and vibrate
        // flags say; with turn-on, sound and vibrate all set it becomes 3.
        int mask = 0;
        if (SettingsStore.flagToBoolean(turnOn.toString())) {
            mask = (SettingsStore.flagToBoolean(sound.toString()) ? 2 : 0) | (SettingsStore.flagToBoolean(vibrate.toString()) ? 1 : 0);
        }
        SoundPlayer.instance.setHighPriorityMask(mask);
        // Save-sent is applied to the mail screen regardless of the notification flags.
        ItMobile.getInstance().mailScreen.setSaveSent(SettingsStore.flagToBoolean(saveSent.toString()));
    }

    public final void show() {
        // Nothing is displayed by the constructor; the screen appears only when this attaches the
        // tab screen and its soft-key menu to the shared canvas.
        this.mainScreen = ItMobile.getCanvas();
        this.mainScreen.setParent(this.tabScreen);
        this.mainScreen.softMenu = this.commandHandler;
    }

    /**
     * The middle key has ticked or unticked the box (a CheckBoxItem flips itself, then tells this
     * listener). Turning mail notifications off clears its dependent boxes, and while it is off
     * they cannot be ticked: they are unticked again.
     */
    public final void onActivated(ToggleItem toggle) {
        if (toggle == this.hotmailTurnOnNotifications) {
            // turning notifications off also clears the dependent options
            if (!this.hotmailTurnOnNotifications.isChecked()) {
                this.hotmailSound.setChecked(false);
                this.hotmailVibrate.setChecked(false);
                this.hotmailNotifyEmailSms.setChecked(false);
            }
        } else if (toggle == this.hotmailSound || toggle == this.hotmailVibrate || toggle == this.hotmailNotifyEmailSms) {
            // For example, with turn-on unticked, ticking sound flips it to true and this sets it
            // straight back to false.
            if (!this.hotmailTurnOnNotifications.isChecked()) {
                toggle.setChecked(false);
            }
        }
        // The canvas is released after any toggle attempt, including one undone because
        // notifications are off.
        this.canvas.release();
    }

    /**
     * Dispatches soft-key commands by id: 0 toggles the focused box, 1 saves and applies every
     * setting then returns to the parent, 2 returns without saving; other ids do nothing.
     */
    public final void onCommand(MenuList cmdTarget, byte commandId) {
        if (commandId == 0) {
            // On the general tab no panel is read, uiWidget stays null and the instanceof test
            // fails, so id 0 does nothing there, not even for the native-input box.
            UiWidget uiWidget = null;
            // currentTab follows the tab shown (onItemAction).
            if (this.currentTab == 1) {
                int idx = this.panelMessenger.getSelectedIndex();
                uiWidget = this.panelMessenger.getItemAt(idx);

            } else if (this.currentTab == 2) {
                int idx = this.panelHotmail.getSelectedIndex();
                uiWidget = this.panelHotmail.getItemAt(idx);

            }
            // Only toggles react; labels, images, spacers and the separator are passed over.
            if (uiWidget instanceof ToggleItem) {
                ((ToggleItem) uiWidget).activate();
            }

        } else if (commandId == 1) {
            SettingsStore.saveNativeInputSetup(this.nativeTextInput.isChecked());
            ItMobile.getInstance().session.setNativeInput(this.nativeTextInput.isChecked());
            CaptionField.nativeInputDisabled = !this.nativeTextInput.isChecked();

            // Every box is saved, including those hidden on some models.
            SettingsStore.saveMessengerSetup(this.messengerSound.isChecked(), this.messengerVibrate.isChecked(), this.messengerNotifyImSms.isChecked(), this.messengerNotifyOnline.isChecked());

            SettingsStore.saveHotmailSetup(this.hotmailSound.isChecked(), this.hotmailVibrate.isChecked(), this.hotmailSaveSent.isChecked(), this.hotmailNotifyEmailSms.isChecked(), this.hotmailTurnOnNotifications.isChecked());
            // bit 1: sound, bit 0: vibrate
            int key = 0;
            if (this.messengerSound.isChecked()) {
                key = 2;
            }
            if (this.messengerVibrate.isChecked()) {
                key |= 1;
            }
            SoundPlayer.instance.setNormalMask(key);
            // Stays 0 when notifications are off, even if sound or vibrate is still ticked.
            int mask = 0;
            if (this.hotmailTurnOnNotifications.isChecked()) {
                if (this.hotmailSound.isChecked()) {
                    mask = 2;
                }
                if (this.hotmailVibrate.isChecked()) {
                    mask |= 1;
                }
            }
            SoundPlayer.instance.setHighPriorityMask(mask);
            CacheRegistry.config.notifyOnline = this.messengerNotifyOnline.isChecked();
            // The server listener is called only in a non-zero edit mode, and only for flags whose
            // box now differs from the value read at construction; unchanged flags cause no call.
            if (this.editMode != 0) {
                if (this.initialTurnOnNotifications != this.hotmailTurnOnNotifications.isChecked()) {
                    UploadService.getInstance().getServerListener().setTurnOnNotifications(this.hotmailTurnOnNotifications.isChecked());
                }
                if (this.initialNotifyEmailSms != this.hotmailNotifyEmailSms.isChecked()) {
                    UploadService.getInstance().getServerListener().setNotifyEmailSms(this.hotmailNotifyEmailSms.isChecked());
                }
                if (this.initialNotifyImSms != this.messengerNotifyImSms.isChecked()) {
                    UploadService.getInstance().getServerListener().setNotifyImSms(this.messengerNotifyImSms.isChecked());
                }
            }
            ItMobile.getInstance().mailScreen.setSaveSent(this.hotmailSaveSent.isChecked());
            // This is the key string given to addItem, not the translated label, so the
            // comparisons below do not depend on the language.
            String selectedOption = (String) this.serviceList.getSelectedItem();
            if (selectedOption.equals("Messenger")) {
                SettingsStore.saveService((byte) 1);
            } else if (selectedOption.equals("Hotmail")) {
                SettingsStore.saveService((byte) 2);
            } else if (selectedOption.equals("Spaces")) {
                SettingsStore.saveService((byte) 3);
            } else {
                // Service and any other key become 0, which the constructor maps back to the
                // Service entry.
                SettingsStore.saveService((byte) 0);

            }
            // The parent is shown only after every save and apply step above, even when nothing
            // changed.
            this.parentListener.show();
        } else if (commandId == 2) {
            // Back leaves storage and the applied masks as they were; box changes made on this
            // screen are dropped from storage.
            this.parentListener.show();
        }
    }

    /**
     * Screen state events need no handling here.
     */
    public final void onEvent(byte state) {
    }

    /**
     * Nothing happens on the general tab; on the other two the canvas is released, after the
     * built-flag check for that panel.
     */
    public final void onFocusChanged(ToggleItem item) {
        // the general tab needs no refresh
        if (this.currentTab != 0) {
            if (this.currentTab == 1 && messengerBuilt) {
                int idx = this.panelMessenger.getSelectedIndex();
                this.panelMessenger.getItemAt(idx);

            } else if (this.currentTab == 2 && hotmailBuilt) {
                int idx = this.panelHotmail.getSelectedIndex();
                this.panelHotmail.getItemAt(idx);

            }
            this.canvas.release();
        }
    }

    /**
     * Selection is handled through onCommand and onActivated instead.
     */
    public final void onItemSelected(UiWidget item) {
    }

    public final void onScrollStart(int position) {
    }

    public final void onScrollEnd(int position) {
    }

    /** The tab strip switched to tabIndex (LEFT or RIGHT). */
    public final void onItemAction(String label, int tabIndex) {
        // Keeps currentTab equal to the visible tab, which onCommand uses to pick the panel whose
        // focused box id 0 toggles.
        this.currentTab = tabIndex;
        this.canvas.release();
    }

    /**
     * Caption field state changes need no handling on this screen.
     */
    public final void onStateChanged(CaptionField field, boolean state) {
    }

    /**
     * Toggles are handled through onActivated, so this callback has no work.
     */
    public final void onItemToggled(UiWidget item, boolean state) {
    }
}
