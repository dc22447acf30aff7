/*
 * Shows a closing-in-progress screen on the shared canvas with no soft menu. The screen holds the
 * branding logo when it loads, and below it a progress item captioned with the closing text, set
 * between spacers. The constructor installs the still-empty screen before filling the form, and
 * show() reinstalls it. Commands and events are ignored.
 */
package app.gui;

import javax.microedition.lcdui.Image;

import unnamed.CaptionField;
import unnamed.CommandListener;
import unnamed.ContainerForm;
import unnamed.GameScreen;
import unnamed.ImageItem;
import unnamed.MenuList;
import unnamed.ProgressItem;
import unnamed.ResourceLoader;
import unnamed.SpacerItem;
import unnamed.StringTable;
import unnamed.Theme;

public final class ClosingScreen implements CommandListener, ScreenListener,
BackNavigable {

	private GameScreen canvas;

	private Theme closingForm;

	public ClosingScreen()
	{
		super();
		canvas = ItMobile.getCanvas();
		ContainerForm form = new ContainerForm(null, false, true, 
				(byte) 2, true);
		
		closingForm = new Theme(form);

		canvas.navigationOnly = true;
		canvas.enterBusy();
		canvas.setCurrent(null);
		canvas.setParent(closingForm);

		// Yields between installing the empty screen and loading its images, letting other threads
		// run.
		Thread.yield();
		
		Image logo = ResourceLoader.loadImage("/logoBranding.png");
		form.add(new SpacerItem(), true, false, 0, 0);
		if (logo != null)
			form.add(new ImageItem(null, logo, 0, false, false), true, false, 0, 0);
		
		ProgressItem progress = new ProgressItem(ResourceLoader.getClosingFont());
		progress.setCaption(StringTable.get("ClosingApp"), 0x5994C4);
		progress.background = ResourceLoader.loadImage("/connectingBack.png");
		form.add(progress, true, false, 0, 0);
		
		form.add(new SpacerItem(), true, true, 0, 0);

		canvas.softMenu = null;
		canvas.exitBusy();
		// Repaints once the form is filled and the busy section has ended.
		canvas.release();
	}

	public final void onCommand(MenuList ml, byte commandIndex)
	{
	}



	//== Pattern

	public final void redraw() {
		canvas.release();
	}

	public final void onCaptionChanged(CaptionField field, boolean changed) { }

	public final void onEvent(byte state) {
	}

	public final void show() {
		canvas.softMenu = null;
		canvas.setParent(closingForm);
	}

}
