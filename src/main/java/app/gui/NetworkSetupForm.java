/*
 * Builds a standard LCDUI form with an enable checkbox, a username and a password for each of four
 * services. Only the services Validator reports enabled are shown, and Ok pushes each changed
 * entry to the server. The constructor runs buildForm before loadValues, because loadValues fills
 * the text fields and choice groups that buildForm creates. The four passed arrays are indexed by
 * the same slot as serviceIds. With no enabled service the form shows a CantChange notice and
 * offers only Back.
 */
package app.gui;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import unnamed.ResourceLoader;
import unnamed.SettingsStore;
import unnamed.StringTable;
import unnamed.UploadService;
import unnamed.Validator;

public final class NetworkSetupForm implements BackNavigable, CommandListener {
    /**
     * Values passed in, kept as the baseline Ok compares the fields with; each array is read at
     * indexes 0 to 3.
     */
    private String[] usernames;
    private String[] passwords;
    private boolean[] enabledFlags;
    /**
     * False when no service is enabled; the input arrays then stay null and loadValues does
     * nothing.
     */
    private boolean anySupported;
    private BackNavigable listener;
    private Form form;
    private Command backCommand;
    private Command okCommand;
    private TextField[] usernameFields;
    private TextField[] passwordFields;
    private ChoiceGroup[] enableGroups;
    /**
     * Service id for each slot, passed to Validator.isEnabled and setNetworkAccount and used to
     * derive the settings record number.
     */
    private byte[] serviceIds = {0, 1, 2, 3};

    public NetworkSetupForm(BackNavigable listener, String[] usernames, String[] passwords, boolean[] enabledFlags) {
        this.usernames = usernames;
        this.passwords = passwords;
        this.listener = listener;
        this.enabledFlags = enabledFlags;
        buildForm();
        loadValues();
    }

    private void buildForm() {
        okCommand = new Command(StringTable.get("Ok"), Command.OK, 0);
        backCommand = new Command(StringTable.get("Back"), Command.BACK, 0);
        enableGroups = new ChoiceGroup[4];
        enableGroups[0] = new ChoiceGroup(StringTable.get("MSN"), Choice.MULTIPLE);
        enableGroups[0].append(StringTable.get("Enable"), ResourceLoader.serviceIcon((byte) 0));
        enableGroups[1] = new ChoiceGroup(StringTable.get("YAHOO"), Choice.MULTIPLE);
        enableGroups[1].append(StringTable.get("Enable"), ResourceLoader.serviceIcon((byte) 1));
        enableGroups[2] = new ChoiceGroup(StringTable.get("AOL"), Choice.MULTIPLE);
        enableGroups[2].append(StringTable.get("Enable"), ResourceLoader.serviceIcon((byte) 2));
        enableGroups[3] = new ChoiceGroup(StringTable.get("GTALK"), Choice.MULTIPLE);
        enableGroups[3].append(StringTable.get("Enable"), ResourceLoader.serviceIcon((byte) 3));
        form = new Form(StringTable.get("NetowkrSetup"));
        // ORs the four isEnabled results, so a single enabled service is enough to build the
        // inputs.
        anySupported = false;
        for (int i = 0; i < 4; i++) {
            anySupported = anySupported || Validator.isEnabled(serviceIds[i]);
        }
        if (!anySupported) {
            StringItem warning = new StringItem("", StringTable.get("CantChange"));
            warning.setLayout(Item.LAYOUT_CENTER);
            form.append(warning);
        } else {
            usernameFields = new TextField[4];
            passwordFields = new TextField[4];
            // All four input pairs are created even for disabled services, so loadValues and the
            // Ok loop can index every slot; only the enabled ones are appended.
            for (int i = 0; i < 4; i++) {
                usernameFields[i] = new TextField(StringTable.get("Username"), "", 32, TextField.ANY);
                passwordFields[i] = new TextField(StringTable.get("Password"), "", 32, TextField.PASSWORD);
                if (Validator.isEnabled(serviceIds[i])) {
                    form.append(enableGroups[i]);
                    form.append(usernameFields[i]);
                    form.append(passwordFields[i]);
                }
            }
            // Ok is added only when inputs exist, so commandAction never reaches the Ok loop while
            // the field arrays are null.
            form.addCommand(okCommand);
        }
        form.addCommand(backCommand);
        form.setCommandListener(this);
    }

    private void loadValues() {
        if (anySupported) {
            // Hidden slots also get the passed values, the same values Ok later compares them
            // with.
            for (int i = 0; i < 4; i++) {
                usernameFields[i].setString(usernames[i]);
                passwordFields[i].setString(passwords[i]);
                enableGroups[i].setSelectedIndex(0, enabledFlags[i]);
            }
        }
    }

    public final void commandAction(Command command, Displayable component) {
        if (command == backCommand) {
            listener.show();
            return;
        }
        if (command == okCommand) {
            for (int i = 0; i < 4; i++) {
                // An entry counts as changed when its username, password or enabled flag differs
                if ((!usernames[i].equals(usernameFields[i].getString())) | (!passwords[i].equals(passwordFields[i].getString())) | (enabledFlags[i] != enableGroups[i].isSelected(0))) {
                    UploadService.getInstance().getServerListener().setNetworkAccount(serviceIds[i], usernameFields[i].getString(), passwordFields[i].getString(), enableGroups[i].isSelected(0));
                    // The saved values (User record 4 + the service id, apart from the
                    // sign-in's record 0) fill the form next time.
                    SettingsStore.saveUserCredentials((byte) (serviceIds[i] + 4), enableGroups[i].isSelected(0), usernameFields[i].getString(), passwordFields[i].getString());
                }
            }
            // Returns to the caller after the loop, whether or not any slot changed.
            listener.show();
        }
    }

    public final void show() {
        ItMobile.getInstance().showScreen(form);
    }

    public final void onEvent(byte eventType) {
    }
}
