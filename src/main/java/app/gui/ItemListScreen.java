/*
 * Keeps one shared list of item icons, one ActionCommand for each index counted by
 * Settings.count((byte) 0) and built once by the private constructor. start shows a new grid over
 * that list inside a SymbolPicker and sets screen state 12. A key action or Back copies the
 * selected label into the caller's CaptionField and returns to the screen that suits the
 * application's current mode.
 */
package app.gui;

import java.util.Vector;

import unnamed.ActionCommand;
import unnamed.Actions;
import unnamed.CaptionField;
import unnamed.CommandHandler;
import unnamed.ItemGrid;
import unnamed.Navigator;
import unnamed.ResourceLoader;
import unnamed.ScreenState;
import unnamed.Settings;
import unnamed.Widget;

public final class ItemListScreen implements Navigator, CommandHandler {
    /** Singleton instance */
    private static ItemListScreen instance = null;

    // Items list UI
    private ItemGrid listView;
    private SymbolPicker menuView;
    /**
     * Single-slot array whose vector is filled once and shared by each grid that start creates.
     */
    private Vector[] itemSlots = new Vector[1];

    /**
     * Widget that receives the selected label; only a CaptionField gets the text.
     */
    private Widget listener;

    /** Navigator handed to the symbol panel of the picker */
    public Navigator returnScreen;

    private ItemListScreen() {
    	this.itemSlots[0] = new Vector();
        // Runs once per process because getInstance creates the instance only when none exists.
        populateItems();
    }

    public static ItemListScreen getInstance() {
        if(instance==null) instance = new ItemListScreen();
        return instance;
    }

    /**
     * Builds a new grid and picker on each call but reuses the same item vector; returnScreen must
     * be set beforehand, since it is copied into the picker here.
     */
    public final void start(Widget listener) {
        this.listener = listener;
        this.listView = new ItemGrid(this.itemSlots[0]);
        this.listView.setScreenController(this);
        this.listView.setMode(1);
        
        this.menuView = new SymbolPicker(this.listView, null, null);
        this.menuView.symbolPanel.screenController = this.returnScreen;
        this.menuView.setMode((byte) 1);
        this.menuView.show();

        // The previous state is later restored from ScreenState.previousState in the uploads and
        // default branches.
        ScreenState.getInstance().setState((byte) 12);
    }

    /**
     * Only key status 1 copies the selected label, but every call leaves the picker for the screen
     * of the current mode.
     */
    public final void handleKeyAction(byte keystatus) {
        if(keystatus == 1 && this.listener instanceof CaptionField)
            ((CaptionField)this.listener).setText(this.listView.getSelectedLabel());
        // In the main mode, the mail screen's current state decides which mail view is
        // refreshed; the screen state is not restored here.
        if(ItMobile.getInstance().mode == ScreenMode.MAIL) {
            if(ItMobile.getInstance().mailScreen.isInState((short) MailScreen.STATE_COMPOSE)) {
                ItMobile.getInstance().mailScreen.refreshCompose();
            } else if(ItMobile.getInstance().mailScreen.isInState((short) MailScreen.STATE_ADD_CONTACT)) {
                ItMobile.getInstance().mailScreen.composeNewFromSelection();
            } else if(ItMobile.getInstance().mailScreen.isInState((short) MailScreen.STATE_MODIFY_CONTACT)) {
                ItMobile.getInstance().mailScreen.showModifyContact();
            }
        } else if(ItMobile.getInstance().mode == ScreenMode.UPLOADS) {
        	// Restore the state saved before start() set state 12, then show the upload screen.
        	ScreenState.getInstance().setState(ScreenState.getInstance().previousState);
            ItMobile.getInstance().uploadScreen.show();
        } else {
        	ScreenState.getInstance().setState(ScreenState.getInstance().previousState);
            ScreenState.getInstance().view.show();
        }
    }

    private void populateItems() {
        // One icon index per counted item, from 0 to the count minus one; a zero count leaves the
        // grid empty.
        int itemCount = Settings.getInstance().count((byte) 0);
        for(int icon = 0; icon < itemCount; ++icon) {
            ActionCommand cmd = new ActionCommand(ResourceLoader.ITEM_ICONS, icon);
            this.itemSlots[0].addElement(cmd);
        }
    }

    /**
     * Acts only on Back with a CaptionField listener, and then copies the label in every case; any
     * other command or listener is ignored.
     */
    public final void navigate(int commandCode) {
        if(commandCode==Actions.BACK && this.listener instanceof CaptionField) {
            ((CaptionField)this.listener).setText(this.listView.getSelectedLabel());
            // Same mode-based return as handleKeyAction.
            if(ItMobile.getInstance().mode == ScreenMode.MAIL) {
                if(ItMobile.getInstance().mailScreen.isInState((short) MailScreen.STATE_COMPOSE)) {
                    ItMobile.getInstance().mailScreen.refreshCompose();
                } else if(ItMobile.getInstance().mailScreen.isInState((short) MailScreen.STATE_ADD_CONTACT)) {
                    ItMobile.getInstance().mailScreen.composeNewFromSelection();
                } else if(ItMobile.getInstance().mailScreen.isInState((short) MailScreen.STATE_MODIFY_CONTACT)) {
                    ItMobile.getInstance().mailScreen.showModifyContact();
                }
            } else if(ItMobile.getInstance().mode == ScreenMode.UPLOADS) {
                ScreenState.getInstance().setState(ScreenState.getInstance().previousState);
                ItMobile.getInstance().uploadScreen.show();
            } else {
            	ScreenState.getInstance().setState(ScreenState.getInstance().previousState);
                ScreenState.getInstance().view.show();
            }
        }
    }
}
