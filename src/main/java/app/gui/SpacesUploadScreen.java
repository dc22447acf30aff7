/*
 * Drives the screen for uploading one picture, taken with the camera or chosen from the file
 * system, together with a caption. A single instance builds its soft menus when it is constructed,
 * and builds a header with a scrollable form on the first show(); it keeps the slot numbers of the
 * status, progress and preview rows. The camera and file-browser callbacks store the picture in
 * pendingFile and enable the upload command. That command hands the picture to UploadService,
 * whose progress, finish and failure callbacks change the form only while uploadState is 1.
 * Account, cache and subscription callbacks show or hide menu items.
 */
package app.gui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import unnamed.MenuListener;
import unnamed.CacheRegistry;
import unnamed.DeviceInfo;
import unnamed.HeaderPanel;
import unnamed.GameScreen;
import unnamed.LabelItem;
import unnamed.CheckBoxItem;
import unnamed.MenuList;
import unnamed.Widget;
import unnamed.FontCatalog;
import unnamed.CommandItem;
import unnamed.AccountStore;
import unnamed.SettingsStore;
import unnamed.UploadService;
import unnamed.ImageItem;
import unnamed.SpacerItem;
import unnamed.ToggleItem;
import unnamed.ActionCommand;
import unnamed.Color;
import unnamed.ResourceLoader;
import unnamed.PendingUpload;
import unnamed.Navigator;
import unnamed.WrappedTextItem;
import unnamed.UiWidget;
import unnamed.ContainerForm;
import unnamed.DisplayCallback;
import unnamed.ItemListener;
import unnamed.CaptionField;
import unnamed.ScreenState;
import unnamed.StringTable;
import unnamed.RepaintRegion;

/**
 * One object implements every callback interface, so menus, alerts, the camera, the file browser
 * and the upload service all call back into this same screen.
 */
public final class SpacesUploadScreen implements MenuListener, ItemListener, Navigator, DisplayCallback, ScreenListener, unnamed.ScreenListener, BackNavigable, ImageCallback, FileBrowserCallback, CommandListener
{
	/**
	 * Private because the only instance is the static instance field. The menus are built before
	 * the screen registers with the account store.
	 */
	private SpacesUploadScreen()
	{
		display = ItMobile.getCanvas();
		uploadMenu();
		cancelMenu();

	
		attachListener();
	}


	/** 
	 * Creates the form menu and its items
	 * */
	private void uploadMenu()
	{
		final String TEXT_RETRY = StringTable.get("Retry");
		
		menu = new MenuList(this);
		
		// Menu items

		goToSpaceItem = menu.addItem(null, StringTable.get("GoToYourSpace"), new ActionCommand(ResourceLoader.spacesIcons, 2), null, (byte) -1, (byte) 12);
		// The last argument of each addItem is the action byte that onCommand receives: 12 go to
		// space, 3 create space, 4 content, 5 services, 13 cancel subscription, 11 download, 6
		// disconnect, 7 exit.
		createSpaceItem = menu.addItem(null, StringTable.get("CreateYourSpace"), new ActionCommand(ResourceLoader.spacesIcons, 1), null, (byte) -1, (byte) 3);
		contentItem = menu.addItem(null, "", new ActionCommand(ResourceLoader.contentIcons, 20), new ActionCommand(ResourceLoader.shortcutIcons, 9), (byte) 11, (byte) 4);
		menu.addItem(null, StringTable.get("Services"), new ActionCommand(ResourceLoader.menuIcons, 1), new ActionCommand(ResourceLoader.shortcutIcons, 10), (byte) 10, (byte) 5);
		cancelSubscriptionItem = menu.addItem(null, StringTable.get("CancelAutoSuscription"), new ActionCommand(ResourceLoader.menuIcons, 24), null, (byte) -1, (byte) 13);
		downloadItem = menu.addItem(null, StringTable.get("DownloadNewVersion"), new ActionCommand(ResourceLoader.menuIcons, 19), null, (byte) -1, (byte) 11);
		disconnectItem = menu.addItem(null, StringTable.get("Disconnect"), new ActionCommand(ResourceLoader.menuIcons, 3), null, (byte) -1, (byte) 6);
		menu.addItem(null, StringTable.get("Exit"), new ActionCommand(ResourceLoader.menuIcons, 2), null, (byte) -1, (byte) 7);
		
		// Both commands send action 2, so Retry runs the same upload branch again on whatever
		// pendingFile still holds; only the label differs.
		uploadCommand = new CommandItem(null, StringTable.get("UploadToSpaces"), null, null, (byte) -1, (byte) 2);
		retryCommand = new CommandItem(null, TEXT_RETRY, null, null, (byte) -1, (byte) 2);
		menu.leftCommand=uploadCommand;
		
		// downloadPending is still false from its field initializer here, so the download item
		// starts hidden until onDownloadStarted shows it.
		if (!downloadPending) menu.hideItem(downloadItem);


		// The left key stays disabled until a picture has been picked; show() and the picture
		// callbacks enable it.
		menu.leftEnabled = false;
		
		String accountId = AccountStore.getInstance().getAccountId();
		
		// Exactly one of go-to-space and create-space is hidden, depending on whether an account
		// id is stored; an empty id counts the same as null.
		if (accountId == null || accountId.length() == 0)
			menu.hideItem(goToSpaceItem);
		else
			menu.hideItem(createSpaceItem);
		
		menu.hideItem(contentItem);
		menu.hideItem(disconnectItem);

		menu.hideItem(cancelSubscriptionItem);
		// Only the exact string "true" shows the cancel item; any other stored value leaves it
		// hidden.
		String autoSuscActivated = SettingsStore.getAutoSubscription();
		if(autoSuscActivated.equals("true")){
			menu.showItem(cancelSubscriptionItem);
		}
	}
	
	
	/**
	 * Creates the preview and cancel menus and their items
	 */
	private void cancelMenu()
	{
		// Holds Preview (10) and Cancel (9), with Ok (8) on the left key.
		previewMenu = new MenuList(this);
		
		previewMenu.addItem(null, StringTable.get("Preview"), new ActionCommand(ResourceLoader.menuIcons, 14), null, (byte) -1, (byte) 10);
		previewMenu.addItem(null, StringTable.get("Cancel"), new ActionCommand(ResourceLoader.menuIcons, 2), null, (byte) -1, (byte) 9);
		previewMenu.leftCommand = new CommandItem(null, StringTable.get("Ok"), null, null, (byte) -1, (byte) 8);
		
		// Has soft keys only; its Cancel sends action 9, which onCommand answers by calling show()
		// again.
		cancelMenu = new MenuList(this);


		cancelMenu.leftCommand = new CommandItem(null, StringTable.get("Ok"), null, null, (byte) -1, (byte) 8);
		cancelMenu.rightCommand = new CommandItem(null, StringTable.get("Cancel"), new ActionCommand(ResourceLoader.menuIcons, 2), null, (byte) -1, (byte) 9);
	}
	
	/**
	 * Resets the initialisation flag and the upload state, and registers
	 * the screen as a listener of the account store.
	 */
	public void attachListener()
	{
		// Clearing the flag makes the next show() run its initialisation block again, including
		// the registration with CacheRegistry.
		initialized = false;
		AccountStore.getInstance().addListener(this);
		
		uploadState = 0;

	}

	/**
	 * Drops the form and its widgets so that the next show() rebuilds them and reassigns the slot
	 * numbers; the menus are kept. pendingFile is also dropped here, but uploadState is not reset.
	 */
	public void clear()
	{
		initialized = false;
		header = null;

		form = null;
		cameraBox = null;
		fileBox = null;
		captionField = null;
		pendingFile = null;
		downloadPending = false;			
	}
	
	/**
	 * Hides the content item first, so it is visible only when the registry currently has a
	 * selected entry; the refresh then repaints the item in either case.
	 */
	private void refreshContentItem()
	{
		menu.hideItem(contentItem);
		// The server's content entry names the item; without one it stays hidden.
		if (CacheRegistry.instance.selectedEntry != null)
		{
			menu.setCommandLabel(contentItem, CacheRegistry.instance.selectedEntry.text);
			menu.showItem(contentItem);
		}
		menu.refreshItem(contentItem);
	}
	
	/**
	 * Brings the canvas forward, builds the form on first use, then syncs the menu state and the
	 * soft keys with the current picture, account and edit mode.
	 */
	public void show()
	{
		//If the last displayable is not displayed
		
		System.out.println("*ESTADO ACTUAL: "+ScreenState.getInstance().state);
		System.out.println("*ESTADO PREVIO: "+ScreenState.getInstance().previousState);
		// The canvas is pushed only if it is not already the last screen and no Alert is on top,
		// so a queued alert is not covered.
		if ( !(ItMobile.getInstance().getLastScreen() instanceof Alert) && display!=ItMobile.getInstance().getLastScreen())
		{
			ItMobile.getInstance().showScreen (display);
		}
		
		// Widget changes are made between enterBusy and exitBusy; the release at the end is the
		// same call that redraw() uses.
		display.enterBusy();
		
		ItMobile.getInstance().mode = ScreenMode.UPLOADS;
		
		if (!initialized)
		{
			// Remembers the width in use when the form is laid out; check boxes and the caption
			// field are created with this width.
			sideWidth = GameScreen.instance.getSideWidth();
			final int canvasWidth = sideWidth;
			
			// The header is null only before the first show or after clear(), so the form is built
			// once per such cycle.
			if (header == null)
			{
				header = new HeaderPanel();
				
				header.markerImage = ResourceLoader.loadImage("/spacesUploadHeader.png");
				header.fillImage = ResourceLoader.loadImage("/topMail.png");
				header.leftEdgeImage = ResourceLoader.loadImage("/topLeftMail.png");
				header.closeImage = ResourceLoader.loadImage("/spacesLogo.png");
				header.setLabel(StringTable.get("Spaces_UploadPictureTitle"));
				
				ContainerForm.backgroundImage = ResourceLoader.loadImage("/bg2.png");
				form = new ContainerForm(null, false, true, (byte) 1, true);
				form.autoScroll = true;
				form.scrollable = true;
				
				form.add(new SpacerItem(2) ,true,false,0x000000,0);
				
				// These zero-height spacers reserve rows. Their returned slot numbers are later
				// passed to setItem to swap in status text, the progress item or the preview.
				statusSlot = form.add(new SpacerItem(0) ,true,false,0x000000,0);
				pictureSlot = form.add(new SpacerItem(0) ,true,false,0x000000,0);
				
				form.add(new LabelItem(StringTable.get("Spaces_Label_SelectPicture"), 0, -1, FontCatalog.defaultFont, false) ,true,false,0x000000,0);
				
				cameraBox = new CheckBoxItem(StringTable.get("Spaces_CheckBox_Camera"), 0, canvasWidth, ResourceLoader.loadImage("/CameraChecked.png"), ResourceLoader.loadImage("/Camera.png"), FontCatalog.defaultFont);
				// Both check boxes are always created, but each one is added to the form and
				// listened to only when the device reports the matching capability.
				if ( DeviceInfo.getInstance().hasCamera() ){
					cameraBox.setListener(this);
					form.add(cameraBox ,true,true,0x000000,0);
				}
				fileBox = new CheckBoxItem(StringTable.get("Spaces_CheckBox_File"), 0, canvasWidth, ResourceLoader.loadImage("/FileChecked.png"), ResourceLoader.loadImage("/File.png"), FontCatalog.defaultFont);
				if (DeviceInfo.getInstance().hasFileSystem())
				{
					fileBox.setListener(this);
					form.add(fileBox ,true,true,0x000000,0);
				}
				
				previewSlot = form.add(new SpacerItem(0) ,true,false,0x000000,0);
				
				// Is given ItemListScreen's instance and this screen as its listener;
				// onItemSelected and onStateChanged react to it.
				captionField = new CaptionField(StringTable.get("Spaces_PictureCaption"), 0, canvasWidth, ItemListScreen.getInstance());
				captionField.setListener(this);
				
				form.add(captionField ,true,true,0x000000,0);
				form.layout();
				
				header.setChild(form);
			}
			
			CacheRegistry.instance.addListener(this);
			
			initialized = true;
		}
		
		
		// A caption width that differs from the current side width means the layout is stale, so
		// the form and the header are invalidated to be laid out again.
		if (captionField.width != GameScreen.instance.getSideWidth())
		{
			if (form != null)
			{
				sideWidth = GameScreen.instance.getSideWidth();
				
				form.invalidate();
				header.invalidate();
			}
		}
		
		// Upload is allowed only when a picture is pending and no upload is in progress
		// (uploadState 1).
		if (pendingFile!=null && uploadState!=1)
			menu.leftEnabled = true;
		else
			menu.leftEnabled = false;
		
		String accountId = AccountStore.getInstance().getAccountId();
		if (accountId == null || accountId.length() == 0)
			menu.hideItem(goToSpaceItem);
		else
			menu.hideItem(createSpaceItem);

		// Update items
		
		updateAccountState(accountId);

		// The banner belongs to CacheRegistry, so it is re-parented to this header on every show.
		CacheRegistry.instance.banner.setParent(header);
		header.setBanner(CacheRegistry.instance.banner);
		
		
		// While the caption is being edited in place, the edit menu takes the soft keys instead of
		// the main menu.
		display.softMenu = CaptionField.editingInPlace() ? editMenu : menu;

		if(captionField.hasPendingScroll()){
			System.out.println("Entro ScrollToLast");
			form.scrollToLast();
			header.setChild(form);
		}	
		display.setParent( header);
		display.exitBusy();
		display.release( );
	}

	/**
	 * Dispatches on the source menu first, then on the action byte that the item was created with.
	 */
	public void onCommand(MenuList source, byte action)
	{
		if (source == menu)
		{
			// Both browser actions queue a confirmation alert whose data is either the account id
			// or a fixed address; the alert calls back to this screen.
			if (action == 12)
			{
				AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubBrowserAMX"), StringTable.get("BrowserAlertAMX"), AlertType.WARNING, StringTable.get("Ok"), StringTable.get("Cancel"), null, (byte) 47, AccountStore.getInstance().getAccountId(), this, (byte) 18);

				String deviceId = DeviceInfo.getInstance().getModel();

				// Any model outside these thirteen strings also gets an alert about browser
				// multitasking; the listed models get only the first alert.
				if ( !deviceId.equals("3600slide") &&
				    !deviceId.equals("n85") &&
				    !deviceId.equals("6210navigator") &&
				    !deviceId.equals("2680s") &&
				    !deviceId.equals("5130c") &&
				    !deviceId.equals("5800d") &&
				    !deviceId.equals("5530c") &&
				    !deviceId.equals("e75") &&
				    !deviceId.equals("n97") &&
				    !deviceId.equals("5610 xpressmusic") &&
				    !deviceId.equals("e63") &&
				    !deviceId.equals("5310xpressmusic") &&
				    !deviceId.equals("n86") )
				{
					AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubAccessDenied"), StringTable.get("Alert_MultitaskUnsupported_InternetBrowser"), AlertType.WARNING, StringTable.get("Ok"), null, null, (byte) 29, null, this, (byte) -1);
				}
			}
			else if (action == 3)
			{
				AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubBrowserAMX"), StringTable.get("BrowserAlertAMX"), AlertType.WARNING, StringTable.get("Ok"), StringTable.get("Cancel"), null, (byte) 47, "http://mobile.spaces.live.com", this, (byte) 18);

				String deviceId = DeviceInfo.getInstance().getModel();

				if ( !deviceId.equals("3600slide") &&
				    !deviceId.equals("n85") &&
				    !deviceId.equals("6210navigator") &&
				    !deviceId.equals("2680s") &&
				    !deviceId.equals("5130c") &&
				    !deviceId.equals("5800d") &&
				    !deviceId.equals("5530c") &&
				    !deviceId.equals("e75") &&
				    !deviceId.equals("n97") &&
				    !deviceId.equals("5610 xpressmusic") &&
				    !deviceId.equals("e63") &&
				    !deviceId.equals("5310xpressmusic") &&
				    !deviceId.equals("n86") )
				{
					AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubBrowser"), StringTable.get("Alert_MultitaskUnsupported_InternetBrowser"), AlertType.WARNING, StringTable.get("Ok"), null, null, (byte) 30, null, this, (byte) -1);
				}
			} else if (action == 11)
			{
				// The download action is passed to the session as its command 43, with no source
				// menu.
				ItMobile.getInstance().session.onCommand(null, (byte) 43);
			} else if (action == 13)
			{
				// Only the last alert argument differs: 17 when ScreenState is 0, otherwise 18.
				if(ScreenState.getInstance().state == 0)
				AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubAutosuscription"), StringTable.get("CancelAutoSuscConfirm"), AlertType.INFO, StringTable.get("Ok"), StringTable.get("Cancel"), null, (byte) 31, null, this, (byte) 17);
				else
				AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubAutosuscription"), StringTable.get("CancelAutoSuscConfirm"), AlertType.INFO, StringTable.get("Ok"), StringTable.get("Cancel"), null, (byte) 31, null, this, (byte) 18);

			}
			else if (action == 2)
			{
				// uploadState is set to 1 first, so that the progress, finish and failure
				// callbacks, including the calls from the catch blocks below, are not ignored.
				uploadState = 1;
				pendingFile.setState((byte) 0);
				captionField.setEnabled(false);
				if (cameraBox != null) cameraBox.setEnabled(false);
				fileBox.setEnabled(false);
				menu.leftEnabled = false;
				
				// The caption is read after the field is disabled, so no further edits can reach
				// this upload.
				String description = captionField.getText();

				display.enterBusy();
				// Any old status text is cleared, and the pending file's progress item takes the
				// picture row.
				form.setItem(statusSlot, new SpacerItem(0), true, false, 0x000000, 0, 0);
				form.setItem(pictureSlot, pendingFile.progressItem, true, false, 0x000000, 0, 0);
				form.layout();
				display.exitBusy();
				
				// A file picked in the browser is uploaded from its path; a camera picture is
				// uploaded from the bytes held in memory.
				if (pendingFile.fromFile)
				{
					try
					{
						UploadService.getInstance().getServerListener().uploadFile(description, pendingFile.name, pendingFile.path);
					}
					catch (IllegalArgumentException illegal)
					{
						illegal.printStackTrace();
						onUploadFailed(pendingFile.name, null);
						AlertQueue.getInstance().enqueueAlert(StringTable.get("Spaces_UploadPictureTitle"), StringTable.get("Spaces_Alert_ErrorUploadingFile"),
								AlertType.ERROR, StringTable.get("Ok"), null, null, (byte) 30, null, this, (byte) -1);
					}
					catch (SecurityException sec)
					{
						onUploadFailed(pendingFile.name, null);
						AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubAccessDenied"), StringTable.get("FileSystemPermissionDenied"),
								AlertType.ERROR, StringTable.get("Ok"), null, null, (byte) 30, null, this, (byte) -1);
						// On a permission error the method returns here, before the
						// display.release at the end of the branch.
						return;
					}
					catch (IOException ioe)
					{
						ioe.printStackTrace();
						
						onUploadFailed(pendingFile.name, null);
						AlertQueue.getInstance().enqueueAlert(StringTable.get("Spaces_UploadPictureTitle"), StringTable.get("Spaces_Alert_ErrorUploadingFile"),
								AlertType.ERROR, StringTable.get("Ok"), null, null, (byte) 30, null, this, (byte) -1);
					}
				}
				else
				{
					UploadService.getInstance().getServerListener().uploadData(description, pendingFile.name, pendingFile.data);
				}
				
				display.release();
			}
			else if (action == 1)
			{
				// Resets the form, then leaves Retry enabled on the left key.
				uploadState = 0;
				reset();

				display.enterBusy();
				menu.leftCommand = retryCommand;
				menu.leftEnabled = true;
				
				display.exitBusy();
				display.release();
			}
			else if (action == 9)
			{
				// reset() already puts a spacer in the picture slot; this sets it again inside its
				// own busy section.
				reset();
				
				display.enterBusy();
				form.setItem(pictureSlot, new SpacerItem(0), true, false, 0x000000, 0, 0);
				display.exitBusy();
			}
			else if (action == 4)
			{
				// A selected entry of type 0 opens its link, type 1 forces a new login, and any
				// other type opens the profile for its id in contact list 0.
				if (CacheRegistry.instance.selectedEntry != null)
				{
					if (CacheRegistry.instance.selectedEntry.type == 0)
					{
						ItMobile.getInstance().session.openLink(CacheRegistry.instance.selectedEntry.link);
					}
					else if (CacheRegistry.instance.selectedEntry.type == 1)
					{
						ItMobile.getInstance().mailScreen.relogin(true); // forced re login
					}
					else
					{
						ItMobile.getInstance().session.showProfile(AccountStore.getInstance().getContactList((byte) 0).getContact(CacheRegistry.instance.selectedEntry.id), false);						
					}
				}
			} 
			else if (action == 5)
			{
				ItMobile.getInstance().mode = 0;
				ItMobile.getInstance().session.showServices();
			}
			else if (action == 6)
			{
				// Disconnecting drops the pending picture and the upload state before the
				// session's command 15 runs from its main menu.
				pendingFile = null;
				uploadState = 0;
				ItMobile.getInstance().mode = 0;
				ItMobile.getInstance().session.onCommand(ItMobile.getInstance().session.mainMenu, (byte) 15);
			} else if (action == 7)
			{
				// Leaves upload mode before the exit confirmation alert is queued.
				ItMobile.getInstance().mode = 0;
				
				AlertQueue.getInstance().enqueueAlert(StringTable.get("Exit"), StringTable.get("ExitApplication"), AlertType.INFO,
						StringTable.get("Cancel"), StringTable.get("ExitApplicationMenu1"), StringTable.get("ExitApplicationMenu2"), (byte) 19, null, this, (byte) 18);
			}

		}
		else if (source == cancelMenu)
		{
			// Only Cancel (9) is handled here; it shows this screen again.
			if (action == 9)
			{
				show();
			}
		}
		else if (source == editMenu)
		{
			// Actions 54 and 55 come from the edit menu made by CaptionField.createEditMenu in
			// onStateChanged.
			if (action == 54)
			{
				CaptionField.showSymbols();
			}
			else if (action == 55)
			{
				// After the caption is committed, the main menu takes the soft keys back.
				CaptionField.commit();
				
				display.enterBusy();
				display.softMenu = menu;
				display.exitBusy();
				display.release();
			}
		}
	}
	
	/**
	 * Called when a new version download starts; the flag also keeps the item visible if the menu
	 * is built again.
	 */
	public void onDownloadStarted()
	{
		downloadPending = true;
		menu.showItem(downloadItem);
	}
	
	/**
	 * Returns the form to its empty state: both boxes are enabled and unchecked, the caption is
	 * empty, the picture and preview rows are spacers, and Upload is shown but disabled. The
	 * status row is left as it is.
	 */
	private void reset()
	{
		uploadState = 0;

		display.enterBusy();
		captionField.setEnabled(true);
		if (cameraBox != null) 
		{
			cameraBox.setEnabled(true);
			cameraBox.setChecked(false);
		}
		fileBox.setEnabled(true);
		fileBox.setChecked(false);
		
		captionField.setText("");
		form.setItem(pictureSlot, new SpacerItem(0), true, false, 0x000000, 0, 0);
		form.setItem(previewSlot, new SpacerItem(0), true, false, 0x000000, 0, 0);
		
		menu.leftCommand= uploadCommand;
		menu.leftEnabled = false;
		form.layout();
		display.exitBusy();
		
		// pendingFile is cleared last, after the widgets no longer refer to a picture.
		pendingFile = null;
	}
	
	public void onItemSelected(UiWidget item)
	{
		if (item == captionField)
		{
			// Opens native text input of any kind, limited to 255 characters, which writes back
			// into the caption field; it is not shown when native input is turned off.
			TextInputScreen textInput = new TextInputScreen(StringTable.get("Spaces_PictureCaption"), (CaptionField) item, TextField.ANY, 255, display, this, null);
			
			if (!CaptionField.nativeInputDisabled) ItMobile.getInstance().showScreen(textInput.getDisplayable());
		}
	}
	
	public void onCaptionChanged(CaptionField textField, boolean changed){}
	public void onEvent(byte state) {}

	/**
	 * Takes a file chosen in the browser, decodes it only to make a preview, and keeps the path
	 * for the later upload.
	 */
	public void onFileSelected(String filePath, int fileSize)
	{
		// The limit is 2048 * 1024 = 2,097,152 bytes. A file of 2,097,153 bytes is refused here
		// before it is opened.
		if (fileSize > MAX_FILE_SIZE)
		{
			// As the preview alert below: type 38 with state 18, so the file browser does not put
			// this screen back over the alert.
			AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubFileSizeTooLarge"), StringTable.get("FileSizeTooLarge"), AlertType.WARNING, StringTable.get("Ok"), null, null, (byte) 38, null, this, (byte) 18);
			return;
		}
		
		boolean preview = false;
		FileConnection fileConn = null;
		InputStream in = null;
		
		Image image;
		
		try
		{
			// The file is opened read-only and decoded straight from its stream. If decoding
			// fails, only the preview is lost.
			fileConn = (FileConnection) Connector.open(filePath, Connector.READ);
			image = Image.createImage(in = fileConn.openDataInputStream());
		}
		catch (SecurityException sec){
			AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubAccessDenied"), StringTable.get("FileSystemPermissionDenied"),AlertType.ERROR, StringTable.get("Ok"), null, null, (byte) 30, null, this, (byte) -1);
			return;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			// An unreadable image still becomes the pending file with a placeholder preview, so it
			// can still be uploaded.
			image = ResourceLoader.loadImage("/SpacesPreviewNotAvailable.png");
			preview = true;
		}
		catch (OutOfMemoryError oome)
		{
			// Running out of memory while decoding is handled like an I/O error: a collection is
			// requested and the placeholder is used.
			System.gc();
			image = ResourceLoader.loadImage("/SpacesPreviewNotAvailable.png");
			preview = true;
		}
		finally
		{
			// The stream and the connection are closed on every path, including the early return.
			// Errors from close are ignored, so they cannot hide the outcome of the decode.
			try
			{
				if (in != null)
					in.close();
				if (fileConn != null)
					fileConn.close();
			}
			catch (Throwable t){}
		}

		// Keeps the text after the last '/'; for a path ending in /pics/b.jpg this gives b.jpg,
		// and a path with no '/' is kept whole.
		String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
		pendingFile = new PendingUpload(fileName, fileSize, filePath, null);
		
		// Resizing image
		int tamaño=image.getWidth();
		int alto=image.getHeight();
		// The shift binds tighter than the comparison, so the threshold is three quarters of the
		// canvas width. With a width of 240 it is 720 >> 2 = 180, and wider images are scaled.
		if(tamaño>(display.getCanvasWidth()*3)>>2){
			try{ 
				int finWidth = GameScreen.instance.getSideWidth();
				// Height keeps the aspect ratio: a 640x480 image scaled to a side width of 200
				// becomes 200 x 480*200/640 = 200x150.
				Image smallImage = RepaintRegion.scale(image, finWidth, (image.getHeight()*finWidth)/image.getWidth());
			
			
				image=smallImage;
			}
			catch (OutOfMemoryError oome)
			{
				System.gc();
				image = ResourceLoader.loadImage("/SpacesPreviewNotAvailable.png");
				preview = true;
				
			}
			
		}
		ImageItem previewItem;
		previewItem = new ImageItem(StringTable.get("Preview") + ":", image, 0, false, true);

		// The preview is drawn on the same light background in both picture callbacks.
		previewItem.fillColor = NOTE_COLOR;
		
		display.enterBusy();
		// The file box is checked and the camera box unchecked to show where the pending picture
		// came from.
		fileBox.setChecked( true );
		if (cameraBox != null) cameraBox.setChecked( false );
		
		
		form.setItem(pictureSlot, new SpacerItem(0), true, false, 0x000000, 0, 0);
		form.setItem(previewSlot, previewItem, true, false, 0x000000, 0, 0);
		
		menu.leftCommand = uploadCommand;
		menu.leftEnabled = true;
		
		display.exitBusy();

		display.release();
		

		// The alert comes after the form is released, so the preview is already shown beneath it.
		if (preview)
		{
			// Preview not available alert
			AlertQueue.getInstance().enqueueAlert(StringTable.get("Multimedia_PreviewNotAvailable"), StringTable.get("SpacesPreviewNotAvailable"),
					AlertType.INFO, StringTable.get("Ok"), null, null, (byte) 38, null, this, (byte) 18);
		}
	}
	
	
	public void onResult(String folderPath, Object userData){}
	public void onCancel(Object userData) {}
	public void commandAction(Command c, Displayable d) {}
	
	/**
	 * Ignored unless an upload is running. The first progress report moves the pending file from
	 * state 0 to state 2.
	 */
	public void onUploadProgress(int percent)
	{
		if (uploadState != 1) return;
		
		if (pendingFile.getState() == 0) pendingFile.setState((byte) 2);
		pendingFile.setProgress(percent);
		
		display.release();
	}
	
	
	/**
	 * Shows the sent message with the returned id in the status row, then resets the form for the
	 * next picture.
	 */
	public void onUploadFinished(String spacesId)
	{
		if (uploadState != 1) return;
		
		pendingFile.setState((byte) 3);
		
		WrappedTextItem status;
		Vector txt = new Vector();
		txt.addElement(StringTable.format("SpacesFileSent", new String[] { spacesId } ));
		status = new WrappedTextItem(null, txt, colors,colors,colors,colors);
		
		// This 2 lasts only until reset() below, which sets uploadState back to 0.
		uploadState = 2;
		
		display.enterBusy();
		form.setItem(statusSlot, status, true, false, 0x000000, 0, 3);
		display.exitBusy();
	
		// reset() leaves the status row untouched, so the success message stays visible on the
		// empty form.
		reset();
		
		display.release();
	}
	
	public void onUploadFailed(String state, String description)
	{
		// This returns without action unless an upload is in progress. The catch blocks in
		// onCommand rely on uploadState already being 1 when they call this method.
		if (uploadState != 1) return;
		
		// Unlike a finished upload, the pending file is kept, so Retry (action 2) can send it
		// again.
		pendingFile.setState((byte) 5);
		
		WrappedTextItem status = null;
		Vector txt = new Vector();
		
		// Without a description no status text is set, and the status row keeps whatever it held.
		if (description != null)
		{
			txt.addElement(StringTable.formatText(description, new String[] { state }));
			status = new WrappedTextItem(null, txt, colors,colors,colors,colors);
		}

		uploadState = 2;
		
		display.enterBusy();
		
		// The controls are enabled again and the progress row is cleared, but the preview is kept.
		menu.leftCommand = retryCommand;
		menu.leftEnabled = true;
		form.setItem(pictureSlot, new SpacerItem(0), true, false, 0x000000, 0, 0);
		
		if (status != null) form.setItem(statusSlot, status, true, false, 0x000000, 0, 3);
		
		if (cameraBox != null) cameraBox.setEnabled(true);
		fileBox.setEnabled(true);
		captionField.setEnabled(true);
		
		display.exitBusy();
		
		display.release();
	}
	
	/**
	 * Opens the camera or the file browser for the box that was activated; each reports back
	 * through onImageLoaded or onFileSelected.
	 */
	public void onActivated(ToggleItem checkBox)
	{
		if (cameraBox != null && checkBox == cameraBox)
		{
			CameraCanvas.instance.reset();
			CameraCanvas.instance.setListener(this);
			CameraCanvas.instance.setCallback(this,null);
			CameraCanvas.instance.show();
		}
		else if (checkBox == fileBox)
		{
			FileBrowser browser = new FileBrowser(this, false, 1, false);
			browser.setCallback(this, null);
			browser.setListener(this);
			browser.show();
		}
		else
		{
			// Any other toggle only triggers a repaint.
			display.release();
		}
	}
	
	public void onFocusChanged(ToggleItem checkBox){}
	
	/**
	 * Takes a picture from the camera as raw bytes along with an optional preview image.
	 */
	public void onImageLoaded(String fileName, byte[] bytes, Object[] args, Image preview)
	{
		// The same 2,097,152-byte limit is applied to the byte array, but this alert passes 30 and
		// -1 instead of 38 and 18.
		if (bytes.length > MAX_FILE_SIZE)
		{
			AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubFileSizeTooLarge"), StringTable.get("FileSizeTooLarge"), AlertType.WARNING, StringTable.get("Ok"), null, null, (byte) 30, null, this, (byte) -1);
			return;
		}
		
		// Without a path, the upload branch in onCommand sends these bytes from memory.
		pendingFile = new PendingUpload(fileName, bytes, null);

		boolean noPreviewAvailable = false;
		if (preview == null)
		{
			preview = ResourceLoader.loadImage("/SpacesPreviewNotAvailable.png");
			noPreviewAvailable = true;
		}

		ImageItem previewItem;
		previewItem = new ImageItem(StringTable.get("Preview") + ":", preview, 0, false, true);

		previewItem.fillColor = NOTE_COLOR;
		
		// A collection is requested after the captured bytes are held, before the form is changed.
		System.gc();
		display.enterBusy();
		if (cameraBox != null) cameraBox.setChecked(true);
		fileBox.setChecked(false);
		form.setItem(statusSlot, new SpacerItem(0), true, false, 0x000000, 0, 0);
		form.setItem(previewSlot, previewItem, true, false, 0x000000, 0, 0);
		menu.leftCommand = uploadCommand;
		menu.leftEnabled = true;
		
		display.exitBusy();
		display.release();
		

		if (noPreviewAvailable)
		{
			// Preview not available alert
			AlertQueue.getInstance().enqueueAlert(StringTable.get("Multimedia_PreviewNotAvailable"), StringTable.get("SpacesPreviewNotAvailable"),
					AlertType.INFO, StringTable.get("Ok"), null, null, (byte) 30, null, this, (byte) -1);
		}
	}
	
	/**
	 * Repaints the current screen through the display.
	 */
	public void redraw()
	{
		display.release();
	}
	
	/**
	 * Action 100 refreshes the content item and selects it; 101 only refreshes it.
	 */
	public void navigate(int action)
	{
		if (action == 100)
		{
			refreshContentItem();
			menu.selectItem(contentItem);
		} else if (action == 101)
		{
			refreshContentItem();
		}
	}
	
	
	public void showDisconnectItem()
	{
		menu.showItem(disconnectItem);
	}
	
	/**
	 * Syncs the space items and the status row with the account. A missing or empty id shows
	 * create-space with a notice; otherwise it shows go-to-space and an empty status row.
	 */
	public void updateAccountState(String accountId)
	{
		// Before the first show the form is null, so account changes then are ignored; show()
		// calls this again.
		if(menu!=null && form!=null){
	
			display.enterBusy();
			Widget status;
			
			if (accountId == null || accountId.length () == 0)
			{
				menu.hideItem(goToSpaceItem);
				menu.showItem(createSpaceItem);
				Vector txt = new Vector();
	
				txt.addElement(StringTable.get("Spaces_Notification_NoAccount"));
				status = new WrappedTextItem(null, txt, colors,colors,colors,colors);
			}
			else
			{
				menu.showItem(goToSpaceItem);
				menu.hideItem(createSpaceItem);
				status = new SpacerItem(0);
			}
		
			
			form.setItem(statusSlot, status, true, false, 0x000000, 0, 3);
			
			display.exitBusy();
		}
	}
	
	public void hideDisconnectItem()
	{
		menu.hideItem(disconnectItem);
	}

	/**
	 * A code of "0" counts as success: the menu item is hidden and the stored setting is removed
	 * whether or not this screen is active.
	 */
	public void onSubscriptionCancelled(String code) {
		
		if (code.equalsIgnoreCase("0")){
			menu.hideItem(cancelSubscriptionItem);
			SettingsStore.deleteAutoSubscription();
		}
			// Result alerts are queued only while upload mode is active. As in onCommand,
			// ScreenState 0 selects 17 as the last alert argument, otherwise 18.
			if (ItMobile.getInstance().mode == ScreenMode.UPLOADS) {			
					if (code.equalsIgnoreCase("0")){
						if(ScreenState.getInstance().state == 0)
						AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubAutosuscription"), StringTable.get("AutoSuscriptionCancelledOK"), AlertType.INFO,
								StringTable.get("Ok"), null, null, (byte) 30, null, this, (byte) 17);
						else
						AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubAutosuscription"), StringTable.get("AutoSuscriptionCancelledOK"), AlertType.INFO,
								StringTable.get("Ok"), null, null, (byte) 30, null, this, (byte) 18);

					}else{
						if(ScreenState.getInstance().state == 0)
						AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubAutosuscription"), StringTable.get("AutoSuscriptionCancelledKO"), AlertType.ERROR,
								StringTable.get("Ok"), null, null, (byte) 30, null, this, (byte) 17);
						else{
						AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubAutosuscription"), StringTable.get("AutoSuscriptionCancelledKO"), AlertType.ERROR,
								StringTable.get("Ok"), null, null, (byte) 30, null, this, (byte) 18);
						}
					}
				
			}	
		
	}
	
	/**
	 * Shows or hides the cancel-subscription item to match the reported state;
	 * onSubscriptionUpdated does the same.
	 */
	public void onSubscriptionChecked(boolean active)
	{
		if (active)
		{
			showCancelSubscriptionItem();
		}
		else
		{
			menu.hideItem(cancelSubscriptionItem);
		}
	}
	
	public void onSubscriptionUpdated(boolean active)
	{
		if (active)
		{
			showCancelSubscriptionItem();
		}
		else
		{
			menu.hideItem(cancelSubscriptionItem);
		}
	}
	
	private void showCancelSubscriptionItem()
	{
		menu.showItem(cancelSubscriptionItem);
	}
	
	
	// Static resources
	private static final int NOTE_COLOR = 0xDBE8F7;
	
	/**
	 * 2 MB in bytes, checked against file sizes and captured byte arrays.
	 */
	private static final int MAX_FILE_SIZE = 2048 * 1024; // 2 MB
	
	// Static objects
	
	/** Singleton instance */
	public static volatile SpacesUploadScreen instance = new SpacesUploadScreen();
	
	/** Colour used by the status messages */
	private static final Color colors = new Color(0xF9ED97);
	
	/** The display object */
	private GameScreen display;
	
	/** The navigation menu */
	private MenuList menu;
	/**
	 * Both menus are built in cancelMenu(), which the constructor calls.
	 */
	private MenuList previewMenu;
	private MenuList cancelMenu;
	/** The soft keys while the caption is edited in place (onStateChanged). */
	private MenuList editMenu;
	
	/** Flag if the component has been initialised */
	private boolean initialized = false;
	
	/** The screen width in the moment the form was laid out */
	private int sideWidth = 0;
	
	/** Widget containing the header of the screen */
	private HeaderPanel header;
	
	/** Widget containing the form components */
	private ContainerForm form;
	
	/** The webcam and file CheckBoxes */
	private CheckBoxItem cameraBox;
	private CheckBoxItem fileBox;
	
	/** CaptionField that holds the caption for the uploaded picture */
	private CaptionField captionField;
	
	/** Navigation commands for the upload state */
	private CommandItem uploadCommand;
	private CommandItem retryCommand;
	
	/** Menu's items reference */
	private int goToSpaceItem;
	private int createSpaceItem;
	private int contentItem;
	private int cancelSubscriptionItem;
	private int downloadItem;
	private int disconnectItem;
	
	/** The slot number for the preview item */
	private int previewSlot;
	
	/** The slot number for the status message */
	private int statusSlot;
	
	/** The slot number that holds the upload progress item */
	private int pictureSlot;
	
	/** Flag that indicates if the new version download is pending */
	private boolean downloadPending = false;
	
	/** Do I have a picture pending to be sent ? */
	private PendingUpload pendingFile;
	
	/** The state of the pending upload: 0 idle, 1 uploading, 2 finished or failed */
	private byte uploadState;

	/** While the caption is edited in place, the edit menu (Ok 55, Symbols 54) stands in. */
	public void onStateChanged( CaptionField field, boolean isEditable )
	{
		// A new edit menu is built each time editing starts. When editing stops, the main menu is
		// restored and the last edit menu stays in the field.
		if (isEditable)
		{
			editMenu = CaptionField.createEditMenu(this);
		}
		display.softMenu = isEditable ? editMenu : menu;
		display.release();
	}
	
	public void onItemToggled(UiWidget item, boolean selected) {}
	
}
