/*
 * Shows alerts on the shared canvas through a single reused instance. A header panel with a fixed
 * image wraps a form with the alert type's icon on both sides of the title and the message below.
 * Each showAlert call rebuilds the form and the soft menu, then switches the display to the
 * canvas. Button presses become navigate calls with indices 1 to 4 on the Navigator given to
 * setCallback.
 */
package app.gui;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

import unnamed.ActionCommand;
import unnamed.AlertBody;
import unnamed.CommandItem;
import unnamed.CommandListener;
import unnamed.ContainerForm;
import unnamed.FontCatalog;
import unnamed.GameScreen;
import unnamed.HeaderPanel;
import unnamed.MenuList;
import unnamed.MessageItem;
import unnamed.Navigator;
import unnamed.ResourceLoader;
import unnamed.SpacerItem;

public final class AlertScreen implements CommandListener {

	private HeaderPanel panel;
	/**
	 * Receives navigate calls for button presses; setCallback has to run before any button can be
	 * pressed.
	 */
	private Navigator callback;

	/**
	 * Created lazily by getInstance and reused by every later alert.
	 */
	private static AlertScreen instance;

	//Screen
	private GameScreen canvas;

	private MenuList menu;

	private CommandItem primaryButton;

	private CommandItem secondaryButton;

	private ContainerForm form;

	private AlertBody body;

	private AlertScreen()
	{
		super();
		panel = new HeaderPanel(true);
		panel.setHeader(ResourceLoader.loadImage("/wlBig.png"), null, null);
	}

	public static AlertScreen getInstance() {
		if (instance == null) { 
			instance = new AlertScreen();
		}

		return instance;			
	}

	/**
	 * Button placement depends on which texts are given. With a primary text and no secondary, the
	 * primary goes left with index 1. With both, the primary goes right with index 2 and the
	 * secondary left with index 1. With a secondary text alone, only the left key is set.
	 */
	public final void showAlert(String title, String message, AlertType type,
			String primaryButtonText, String secondaryButtonText, String tertiaryButtonText, ActionCommand secondaryButtonCommand, ActionCommand tertiaryButtonCommand) {

		canvas = ItMobile.getCanvas();
		canvas.enterBusy();
		
		// Sets a static shared by ContainerForm, so forms outside this alert see the same
		// background.
		ContainerForm.backgroundImage = ResourceLoader.loadImage("/bg2.png");
		
		form = new ContainerForm(null, false, true, (byte) 2, true);
		form.add(new SpacerItem(3), true, false, 0, 0);
		body = new AlertBody();
		body.leftIcon = getAlertImage(type);
		body.rightIcon = getAlertImage(type);
		body.setText(title, false, false, FontCatalog.headingFont, FontCatalog.headingFont);
		form.add(body, true, false, 0, 0);
		form.add(new SpacerItem(3), true, false, 0, 0);
		
		// The message wraps to the canvas side width.
		MessageItem messageItem = new MessageItem(message, canvas.getSideWidth(), "0", false, false, ItemListScreen.getInstance());
		form.add(messageItem, true, false, 0, 0);		

		form.layout();
		
		panel.setChild(form);
		
		menu = new MenuList(this);
		// When all button texts are null, the menu stays empty.
		if(primaryButtonText!=null||secondaryButtonText!=null||tertiaryButtonText!=null){
			if(primaryButtonText!=null&&secondaryButtonText==null){
				primaryButton = new CommandItem
						(null, primaryButtonText, null, null, (byte) -1, (byte) 1);
				menu.leftCommand = primaryButton;
			} else if(primaryButtonText!=null){
				primaryButton = new CommandItem
						(null, primaryButtonText, null, null, (byte) -1, (byte) 2);
				menu.rightCommand = primaryButton;
			}
			
			if (tertiaryButtonText == null) {
				if(secondaryButtonText!=null){
					secondaryButton = new CommandItem
							(null, secondaryButtonText, null, null, (byte) -1, (byte) 1);	
					menu.leftCommand = secondaryButton;
				}
			} else {
				// With a third button, the second and third become menu entries whose indices are
				// BUTTON_BLOCK and BUTTON_REJECT; the primary moves to the left so that the right
				// key opens that menu.
				menu.leftCommand = primaryButton;
				menu.rightCommand = null;
				menu.addItem(null, secondaryButtonText, secondaryButtonCommand, null, (byte) -1, BUTTON_BLOCK);
				menu.addItem(null, tertiaryButtonText, tertiaryButtonCommand, null, (byte) -1, BUTTON_REJECT);
			}
		}

		// Menu and panel go onto the canvas inside the busy section, then a repaint, then the
		// display switches.
		canvas.softMenu = menu;
		canvas.setParent(panel);
		canvas.exitBusy();
		canvas.release();
		ItMobile.getInstance().showScreen(canvas);
	}

	/**
	 * ALARM and WARNING share one image, and CONFIRMATION and INFO another; any other type gets no
	 * icon.
	 */
	private Image getAlertImage(AlertType type){
		synchronized (this) {
			if(type.equals(AlertType.ALARM)){
				return ResourceLoader.loadImage("/alertWarning.png");
			} else if(type.equals(AlertType.CONFIRMATION)){
				return ResourceLoader.loadImage("/alertInfo.png");
			} else if(type.equals(AlertType.ERROR)){
				return ResourceLoader.loadImage("/alertError.png");
			} else if(type.equals(AlertType.INFO)){
				return ResourceLoader.loadImage("/alertInfo.png");
			} else if(type.equals(AlertType.WARNING)){
				return ResourceLoader.loadImage("/alertWarning.png");
			} else {
				return null;
			}
		}
	}

	private static final byte BUTTON_BLOCK = 0x03;
	private static final byte BUTTON_REJECT = 0x04;

	/**
	 * Forwards indices 1, 2, 3 and 4 unchanged to the callback and ignores any other index.
	 */
	public final void onCommand(MenuList ml, byte commandIndex) {
		synchronized (this) {
			if (commandIndex == 2) {
				callback.navigate(2);
			} else if (commandIndex == 1) {
				callback.navigate(1);
			} else if (commandIndex == BUTTON_BLOCK) {
				callback.navigate(BUTTON_BLOCK);
			} else if (commandIndex == BUTTON_REJECT) {
				callback.navigate(BUTTON_REJECT);
			}
		}
	}

	//Callback
	public final void setCallback(Navigator origin) {
		callback = origin;
	}

}
