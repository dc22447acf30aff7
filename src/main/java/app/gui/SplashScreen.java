/*
 * Loading screen shown at startup. It resets ScreenState to 0 and installs an empty themed form on
 * the canvas. It then adds the logo if it loads, a progress item with the loading caption,
 * spacers, and a Cancel soft key. Cancel queues an exit confirmation: in state 0 a two-button
 * alert with no listener, after which the state moves to 17. In any other state it queues a
 * three-choice alert with this screen as listener.
 */
package app.gui;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

import unnamed.CaptionField;
import unnamed.CommandItem;
import unnamed.CommandListener;
import unnamed.ContainerForm;
import unnamed.GameScreen;
import unnamed.ImageItem;
import unnamed.MenuList;
import unnamed.ProgressItem;
import unnamed.ResourceLoader;
import unnamed.ScreenState;
import unnamed.SpacerItem;
import unnamed.StringTable;
import unnamed.Theme;

public final class SplashScreen implements CommandListener,
	ScreenListener, BackNavigable
{
	
	private GameScreen canvas;
	
	private MenuList menu;

	public SplashScreen()
	{
		super();
		
		// State 0 is what onCommand checks to pick the login-phase exit alert.
		ScreenState.getInstance().state = 0;

		canvas = ItMobile.getCanvas();
		canvas.enterBusy();
		
		ContainerForm form = new ContainerForm(null, false, true, 
				(byte) 2, true);
		Theme screen = new Theme(form);

		canvas.setCurrent(null);
		canvas.setParent(screen);
		
		// Yields after installing the empty screen, before the images load.
		Thread.yield();
		
		Image logo = ResourceLoader.loadImage("/logoBranding.png");
		form.add(new SpacerItem(), true, false, 0, 0);
		if (logo != null)
			form.add(new ImageItem(null, logo, 0, false, false), true, false, 0, 0);
		
		ProgressItem progress = new ProgressItem(ResourceLoader.getLoadingFont());
		progress.setCaption(StringTable.get("Loading4"), 0x5994C4);
		progress.background = ResourceLoader.loadImage("/connectingBack.png");
		form.add(progress, true, false, 0, 0);
		
		form.add(new SpacerItem(), true, true, 0, 0);

		menu = new MenuList(this);
		menu.leftCommand = new CommandItem
				(null, StringTable.get("Cancel"), null, null, (byte) -1, (byte) 1);
		canvas.softMenu = menu;

		canvas.exitBusy();
		canvas.release();
	}
	
	
	public final void onCommand(MenuList ml, byte commandIndex)
	{
		if (commandIndex == 1) {
			String q = StringTable.get("ExitApplication");
			if(ScreenState.getInstance().state == 0){
				AlertQueue.getInstance().enqueueAlert(StringTable.get("Exit"), StringTable.get("ExitApplicationLogin"), AlertType.INFO, 
						StringTable.get("Cancel"), StringTable.get("Ok"), null, (byte) 20, null, null, (byte) 17);
				// After this, a second Cancel press finds state 17 and takes the three-choice
				// branch.
				ScreenState.getInstance().state = 17;
				
			}else{
				AlertQueue.getInstance().enqueueAlert(StringTable.get("Exit"), q, AlertType.INFO, StringTable.get("Cancel"),
					StringTable.get("ExitApplicationMenu1"), StringTable.get("ExitApplicationMenu2"),
					(byte) 19, null, this, (byte) 17);
			}

		}

		
		if (commandIndex == 100) {
			return;
		}
	}
	
	
	
	//== Pattern
	
	public final void redraw() {
		canvas.release();
	}

	public final void onCaptionChanged(CaptionField field, boolean changed) { }

	public final void onEvent(byte state) { }
	
	/**
	 * Reinstalls the Cancel menu but sets no parent view.
	 */
	public final void show() {
		canvas.softMenu = menu;
		canvas.setParent(null);
	}

}
