package app.gui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import unnamed.ResourceLoader;
import unnamed.SettingsStore;
import unnamed.StringTable;
import unnamed.ConnectionService;
import unnamed.Validator;

/**
 * Settings screen for four chat services; each index 0..3 lines up across usernames, passwords,
 * enabledFlags and the field arrays.
 */
public final class NetworkSetupForm implements BackNavigable, CommandListener {
    private String[] usernames;
    private String[] passwords;
    private boolean[] enabledFlags;
    private boolean anySupported;
    private BackNavigable listener;
    private Form form;
    private Command backCommand;
    private Command okCommand;
    private TextField[] usernameFields;
    private TextField[] passwordFields;
    private ChoiceGroup[] enableGroups;
    private byte[] serviceIds = {0, 1, 2, 3};

    /**
     * The three arrays are kept by reference and must each hold at least four entries; loadValues
     * and commandAction index 0..3 with no length check.
     */
    public NetworkSetupForm(BackNavigable listener, String[] usernames, String[] passwords, boolean[] enabledFlags) {
        this.usernames = usernames;
        this.passwords = passwords;
        this.listener = listener;
        this.enabledFlags = enabledFlags;
        buildForm();
        loadValues();
    }

    private void buildForm() {
        // Command type 4 is OK and 2 is BACK in the MIDP Command constants; priority 0 for both.
        okCommand = new Command(StringTable.get("Ok"), 4, 0);
        backCommand = new Command(StringTable.get("Back"), 2, 0);
        enableGroups = new ChoiceGroup[4];
        // Choice type 2 is MULTIPLE, so the single "Enable" entry acts as a checkbox.
        enableGroups[0] = new ChoiceGroup(StringTable.get("MSN"), 2);
        enableGroups[0].append(StringTable.get("Enable"), ResourceLoader.serviceIcon((byte) 0));
        enableGroups[1] = new ChoiceGroup(StringTable.get("YAHOO"), 2);
        enableGroups[1].append(StringTable.get("Enable"), ResourceLoader.serviceIcon((byte) 1));
        enableGroups[2] = new ChoiceGroup(StringTable.get("AOL"), 2);
        enableGroups[2].append(StringTable.get("Enable"), ResourceLoader.serviceIcon((byte) 2));
        enableGroups[3] = new ChoiceGroup(StringTable.get("GTALK"), 2);
        enableGroups[3].append(StringTable.get("Enable"), ResourceLoader.serviceIcon((byte) 3));
        form = new Form(StringTable.get("NetowkrSetup"));
        anySupported = false;
        // Text fields and the OK command are created only when at least one service passes
        // Validator.isEnabled.
        for (int i2 = 0; i2 < 4; i2 = (byte) (i2 + 1)) {
            anySupported = anySupported || Validator.isEnabled(serviceIds[i2]);
        }
        // With no supported service, the form holds only a notice and Back, and the field arrays
        // stay null.
        if (!anySupported) {
            StringItem warning = new StringItem("", StringTable.get("CantChange"));
            warning.setLayout(3);
            form.append(warning);
        } else {
            usernameFields = new TextField[4];
            passwordFields = new TextField[4];
            for (int i3 = 0; i3 < 4; i3 = (byte) (i3 + 1)) {
                usernameFields[i3] = new TextField(StringTable.get("Username"), "", 32, 0);
                // 65536 is the TextField PASSWORD modifier, masking input; both fields cap text at
                // 32 characters.
                passwordFields[i3] = new TextField(StringTable.get("Password"), "", 32, 65536);
                // All four field sets are built so the loops can index them; only supported
                // services are appended to the form.
                if (Validator.isEnabled(serviceIds[i3])) {
                    form.append(enableGroups[i3]);
                    form.append(usernameFields[i3]);
                    form.append(passwordFields[i3]);
                }
            }
            form.addCommand(okCommand);
        }
        form.addCommand(backCommand);
        form.setCommandListener(this);
    }

    private void loadValues() {
        // Guarded because the field arrays are null when no service is supported.
        if (anySupported) {
            for (int i2 = 0; i2 < 4; i2 = (byte) (i2 + 1)) {
                usernameFields[i2].setString(usernames[i2]);
                passwordFields[i2].setString(passwords[i2]);
                enableGroups[i2].setSelectedIndex(0, enabledFlags[i2]);
            }
        }
    }

    public final void commandAction(Command command, Displayable component) {
        if (command == backCommand) {
            listener.show();
            return;
        }
        if (command == okCommand) {
            // Uses non-short-circuit | so all three comparisons run; usernames and passwords
            // entries must be non-null or equals throws.
            for (int i2 = 0; i2 < 4; i2 = (byte) (i2 + 1)) {
                // An entry counts as changed when its username, password or enabled flag differs
                if ((!usernames[i2].equals(usernameFields[i2].getString())) | (!passwords[i2].equals(passwordFields[i2].getString())) | (enabledFlags[i2] != enableGroups[i2].isSelected(0))) {
                    ConnectionService.getInstance().getServerListener().setNetworkAccount(serviceIds[i2], usernameFields[i2].getString(), passwordFields[i2].getString(), enableGroups[i2].isSelected(0));
                    // The saved values (User record 4 + the service id, apart from the
                    // sign-in's record 0) fill the form next time.
                    SettingsStore.saveUserCredentials((byte) (serviceIds[i2] + 4), enableGroups[i2].isSelected(0), usernameFields[i2].getString(), passwordFields[i2].getString());
                }
            }
            // The previous screen is shown whether or not any entry changed.
            listener.show();
        }
    }

    public final void show() {
        ItMobile.getInstance().showScreen(form);
    }

    public final void onEvent(byte eventType) {
    }
}
