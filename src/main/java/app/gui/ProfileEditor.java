/*
 * Builds and runs a profile editing screen: a form holding a display name, a personal status, a
 * seven-entry state drop-down, a read-only email field and a picture item, hosted in a Theme on
 * the shared GameScreen canvas. The picture always sits at position 10 of itemForm. Every method
 * that swaps it (cached reload, setPicture, file selection, upload start) removes and reinserts at
 * 10 between canvas.enterBusy and exitBusy. Choosing a file through FileBrowser builds a 32x32
 * preview and marks an upload as pending. Ok then sends the changed name and status, reports a new
 * state to the parent listener and uploads the file. The static state is 0 from a started upload
 * until setPicture or reloadCachedPicture runs, and 1 otherwise, so a later editor shows an
 * "Updating" label instead of the picture.
 */
package app.gui;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

import unnamed.GameScreen;
import unnamed.Theme;
import unnamed.LabelItem;
import unnamed.Message;
import unnamed.MenuList;
import unnamed.FontCatalog;
import unnamed.CommandItem;
import unnamed.AccountListener;
import unnamed.AccountStore;
import unnamed.UploadService;
import unnamed.SpacerItem;
import unnamed.PictureItem;
import unnamed.ActionCommand;
import unnamed.ResourceLoader;
import unnamed.UiWidget;
import unnamed.ContainerForm;
import unnamed.StringTable;
import unnamed.RepaintRegion;

/**
 * Of the listener callbacks it implements, only item selection, text edit state, file selection,
 * cancel and command handling do work; the rest have empty bodies.
 */
public final class ProfileEditor implements AccountListener, unnamed.ItemListener, unnamed.ClientListener, ScreenListener, FileBrowserCallback, BackNavigable, unnamed.CommandListener
{
    /**
     * On Ok its trimmed text is compared with displayName to decide whether a new name is sent.
     */
    private unnamed.CaptionField displayNameField;
    private unnamed.CaptionField statusField;
    private unnamed.CaptionField emailField;
    
    /**
     * Set only by the constructor; onCommand compares against them but never updates them, so a
     * second Ok in the same editor still compares against the original values.
     */
    private String displayName;
    private String personalStatus;
    private PictureItem pictureItem;
    /**
     * Each entry's value is an Integer equal to the order it was added, 0 to 6.
     */
    private unnamed.DropDownList stateChoice;   
    private Image pictureImage;
    private MenuList menu;
    private CommandItem okCommand ;
    private CommandItem cancelCommand;
    /**
     * Parent screen: shown again after Ok or Cancel, and told of a changed state through onEvent.
     */
    private BackNavigable listener;
    private Theme profileForm;
    private GameScreen canvas;
    private ContainerForm itemForm;
    /**
     * Ok calls listener.onEvent only when the selected entry's value differs from this code.
     */
    private byte stateCode;
    /**
     * Shared by all instances: 1 puts the picture in slot 10, 0 puts the "Updating" label there.
     * onCommand sets it to 0 after an upload call succeeds, and setPicture and reloadCachedPicture
     * set it back to 1.
     */
    private static int state = 1;
    private String pictureTitle;
    /**
     * Width given to each new PictureItem; most picture rebuilds refresh it from the canvas side
     * width first.
     */
    private int size;
    /**
     * Set once a file has been chosen, even when only the placeholder could be shown; Ok uploads
     * uploadPath while it is set and clears it only after the call succeeds.
     */
    private boolean uploadPending;
    private Image previewImage;
    private String email;

    public final void redraw()
    {
        canvas.release();
    }

    public final void reloadCachedPicture()
    {
        // The shared state is reset first, so later editors show the picture again; the bytes come
        // from AccountStore, not from any constructor argument.
        state = 1;
        if(AccountStore.getInstance().getPicture() != null)
        {
	        byte[] picture = AccountStore.getInstance().getPicture();
	    	pictureImage = Image.createImage(picture, 0, picture.length);
	    	// size is refreshed only on this branch; the default tile below reuses the current
	    	// size.
	    	size = canvas.getSideWidth();
	        pictureItem = new PictureItem(pictureTitle, pictureImage, size);
        }
        else
        {
        	pictureItem = new PictureItem(pictureTitle, ResourceLoader.loadImage("/userTile32x32.png"), size);        	
        }
        pictureItem.setListener(this);
        canvas.enterBusy();
        // Slot 10 follows the spacer, name label and field, status label and field, state label
        // and drop-down, spacer, email field and spacer, which fill positions 0 to 9.
        itemForm.removeAt(10);
        itemForm.insert(10, pictureItem, true, true, 0, 0, 0);
        canvas.exitBusy();
        canvas.release();
    }
    
    public final void onFileSelected(String url, int fileSize)
    {
    	DataInputStream in = null;
    	FileConnection conn = null;
        
		// A collection is requested before the full image is decoded; a decode that still fails
		// with an error lands in the Throwable branch below.
		System.gc();
         
        size = GameScreen.instance.getSideWidth();
        Image uploadImage = null;
        try
        {
            // Opened read-only, and only to measure and decode the file.
            conn = (FileConnection)Connector.open(url, Connector.READ);
        	// Only files strictly below MAX_FILE_SIZE_USABLE are decoded; a file of exactly
        	// 2097152 bytes gets the warning, and the current picture and pending upload stay as
        	// they were.
        	if( (int)conn.fileSize() < (MAX_FILE_SIZE_USABLE))
        	{
                in = conn.openDataInputStream();
		    	uploadImage = Image.createImage(in);
		    	// uploadPath follows the picture only once it is accepted, so a refused file leaves
		    	// the pending one in place.
		    	uploadPath = url;
		    }
    		else
        	{ 		
    			AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubFileSizeTooLarge"), StringTable.get("FileSizeTooLarge"),
    					AlertType.WARNING, StringTable.get("Ok"), null, null, (byte) 25, this, this, (byte) 18);
        	}
        }
        catch (SecurityException se)
        {
            AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubAccessDenied"), StringTable.get("FileSystemPermissionDenied"),
            		AlertType.ERROR, StringTable.get("Ok"), null, null, (byte) 25, this, this, (byte) 18);
        }
        catch (IOException ioex)
        {
        	ioex.printStackTrace();
            AlertQueue.getInstance().enqueueAlert(StringTable.get("Spaces_UploadPictureTitle"), StringTable.get("ImageNotAvailable"),
            		AlertType.ERROR, StringTable.get("Ok"), null, null, (byte) 2, null, this, (byte) 18);
        }
        catch (Throwable e)
        {
			AlertQueue.getInstance().enqueueAlert(StringTable.get("Preview"), StringTable.get("MaxSizeProfile"),
					AlertType.WARNING, StringTable.get("Ok"), null, null, (byte) 2, null, this, (byte) 18);
        	canvas.enterBusy();
        	itemForm.removeAt(10);
            Image notpreview = ResourceLoader.loadImage("/UserTileNotPreview.png");
            pictureItem = null;
            pictureItem = new PictureItem(StringTable.get("Preview"), notpreview, size);
            pictureItem.setFocus(true);
            pictureItem.setListener(this);
            itemForm.insert(10, pictureItem, true, true, 0, 0, 0);
        	uploadPath = url;
        	uploadPending = true;
        	canvas.exitBusy();
        }
        finally
        {
        	// The stream is closed before its connection, and any error from closing is swallowed.
        	if (conn != null)
            {
                try {
	                if (in != null)
	                {
	                    in.close();
	                }
	                conn.close();
                }
                catch (Throwable e) {}
            }
        }

        // The preview is built only after the file has been closed
        if (uploadImage != null)
        {
        	try {	        		        		
	        	// The decoded image serves only to build the 32x32 preview; the upload later reads
	        	// the file again from uploadPath.
	        	previewImage = RepaintRegion.scale(uploadImage,32, 32);
	        	canvas.enterBusy();
	            itemForm.removeAt(10);
	            pictureItem = null;
	            pictureItem = new PictureItem(StringTable.get("Preview"), previewImage, size);
	            pictureItem.setFocus(true);
	            pictureItem.setListener(this);
	            itemForm.insert(10, pictureItem, true, true, 0, 0, 0);
	            uploadPending = true;
	            canvas.exitBusy();
	            canvas.release();
            }
        	catch (Throwable e)
        	{
        		e.printStackTrace();
    			AlertQueue.getInstance().enqueueAlert(StringTable.get("Preview"), StringTable.get("MaxSizeProfile"),
    					AlertType.WARNING, StringTable.get("Ok"), null, null, (byte) 2, null, this, (byte) 18);	    			
	        	canvas.enterBusy();
	        	itemForm.removeAt(10);
	            Image notpreview = ResourceLoader.loadImage("/UserTileNotPreview.png");
	            pictureItem = null;    			
	            pictureItem =new PictureItem(StringTable.get("Preview"), notpreview, size);
	            pictureItem.setFocus(true);
	            pictureItem.setListener(this);
	            itemForm.insert(10, pictureItem, true, true, 0, 0, 0);	    		        	
	        	uploadPending = true;
	        	canvas.exitBusy();
	    	}
        }
    }
    /**
     * These account and session callbacks, down to onConnectionLost, have empty bodies, so such
     * events do not change this screen.
     */
    public final void onMessageReceived(String address, String name, String alertClass, String alertMessage, String alertTypeString, String before, boolean immediate) {}

    public final void onDisconnected() {}

    public final void onLoggedOut() {}

    public final void onContactAdded(String address, String nick) {}

    public final void onOwnProfileLoaded(String address, String contactId, String nick, Calendar alertDate, boolean alertEnabled, int alertInterval, boolean ignore, String group, String notes, String picAddress) {}

    public final void onAuthorizationRequest(String address, String name) {}

    public final void onSessionClosed() {}

    public final void onFileOffer(String address, String name, String alertClass, String alertMessage, String alertType, boolean immediate) {}

    public final void onConnectionState(byte fatalError) {}

    public final void onTypingNotification(String address, String flag, boolean set) {}

    public final void onInvitation(String address, String oldGroup, String newGroup) {}

    public final void onDismissed() {}

    public final void onLoginStarted() {}

    public final void onGroupsReceived(String[] address) {}

    public final void onMessage(Message message) {}

    public final void onServerMessage(byte code, String address, String text, boolean offline) {}

    public final void onParticipants(String name, String[] values) {}

    public final void onProfileLoaded(String address, String nick, String status, String personalMessage, Calendar time, String avatarId, String email, String picAddress, String description, boolean favorite) {}

    public final void onNudge(String address, String name) {}

    public final void onContactRemoved(String address) {}

    public final void onEmailNotification(String address, String newNickname) {}

    public final void onContactBlocked(String item) {}

    public final void onLoginStateChanged(byte status, String address, boolean combined, boolean currentAccess) {}

    public final void onPersonalMessageChanged(String address) {}

    public final void onChatMessage(String address, String name, String value) {}

    public final void onOfflineMessage(String address, String name, String status, String message) {}

    public final void onSessionJoined(String address, boolean flag, String text) {}

    /**
     * Empty body: neither displayName nor displayNameField is changed here.
     */
    public final void setDisplayName(String name) {}

    public final void onSearchResult(String status, boolean create, boolean custom, String[] names) {}

    public final void onSessionEnded(String address) {}

    public final void onConnectionLost(boolean origin) {}

    /**
     * Toggle notifications are ignored; stateChoice is read only when Ok is pressed.
     */
    public final void onItemToggled(UiWidget item, boolean value)
    {
    }
    
    /**
     * URL of the last accepted file as given by the file browser; onCommand passes it to
     * uploadPicture.
     */
    private String uploadPath;
    public final void setPicture (byte[] image)
    {
    	// Replaces whatever fills slot 10 (label, preview or placeholder) with the decoded
    	// picture, and sets state to 1 so later editors show it too.
    	canvas.enterBusy();
        itemForm.removeAt(10);
            
    	pictureImage = Image.createImage(image, 0, image.length);
		size = canvas.getSideWidth();
        String title = StringTable.get("displayPicture");
        pictureItem = new PictureItem(title, pictureImage, size);
        pictureItem.setListener(this);
        itemForm.insert(10, pictureItem, true, true, 0, 0, 0);
        state = 1;
        canvas.exitBusy();
        canvas.release();
    }
    public final void onItemSelected(UiWidget item)
    {
    	// This local canvas shadows the field of the same name for the rest of the method.
    	GameScreen canvas = ItMobile.getCanvas();
		if(item == pictureItem)
		{
		    // The editor is both callback and listener, so a chosen file comes back through
		    // onFileSelected and a cancelled browse through onCancel.
		    final FileBrowser fileBrowser = new FileBrowser(this, false, 1, false);
		    fileBrowser.setCallback(this, null);
		    fileBrowser.setListener(this);
		    fileBrowser.show();
		}
		else // text fields are edited in a separate screen
		{
			String title = StringTable.get("DisplayName");
		    if(item == displayNameField)
		    {
		    	TextInputScreen textEditor = new TextInputScreen(title, (unnamed.CaptionField) item, 0, 129, canvas, this, null);
		    	// The email address is the default text, matching Ok, which sends the email as the
		    	// display name when the field is left empty.
		    	textEditor.useDefaultText = true;
		    	textEditor.defaultText = email;
		    	// With native input disabled, the editor screen is built but not shown from here.
		    	if(unnamed.CaptionField.nativeInputDisabled)
		        {
		            return;
		        }
				ItMobile.getInstance().showScreen(textEditor.getDisplayable()); 
			}
		    else if(item == statusField)
		    {
		    	TextInputScreen textEditor = new TextInputScreen(StringTable.get("PersonalStatus"), (unnamed.CaptionField) item, 0, 129, canvas, this, null);
		    	if(unnamed.CaptionField.nativeInputDisabled)
		        {
		            return;   
		        }
				ItMobile.getInstance().showScreen(textEditor.getDisplayable());
		    }
		}
   }

   
    public final void onEvent(byte status)
    {
    }
    /** While a field is edited in place, the edit menu (Ok 55, Symbols 54) stands in. */
    public final void onStateChanged(unnamed.CaptionField textField, boolean start)
    {
        // Ending an in-place edit puts this screen's Ok/Cancel menu back.
        canvas.softMenu = start ? unnamed.CaptionField.createEditMenu(this) : this.menu;
        canvas.release();
    }
    public final void onInvitationAccepted(String fieldName, String value)
    {
    }
    
    public final void onCancel(Object userData)
    {
        // A cancelled browse leaves slot 10 and the pending upload untouched; the form is only
        // invalidated and the canvas released.
        profileForm.invalidate();
        canvas.release();
    }
    
    public final void show()
    {
    	unnamed.ScreenState.getInstance().state = 5;
        // Form and commands are reattached on every show, since the same canvas hosts other
        // screens (onItemSelected gets it from ItMobile.getCanvas).
        canvas.setParent(profileForm);
        menu.leftCommand = okCommand;
        menu.rightCommand = cancelCommand;
        canvas.softMenu = unnamed.CaptionField.editingInPlace() ? unnamed.CaptionField.createEditMenu(this) : menu;
        // When the last screen was an Alert, the canvas is not shown from here.
        if(!(ItMobile.getInstance().getLastScreen() instanceof Alert))
        {
        	ItMobile.getInstance().showScreen(canvas);
        }
		// A change in the canvas side width since construction is detected through
		// emailField.width; size is updated and the form is laid out again.
		if(emailField.width != GameScreen.instance.getSideWidth())
		{
			size = GameScreen.instance.getSideWidth();
			itemForm.layout();
		}
    }
    
    public final void onResult(String folderPath, Object userData)
    {
    }
    
    public final boolean isModal()
    {
        return false;
    }
    
    public final void onCommand(MenuList menu, byte command)
    {
        switch (command)
        {
            case 1:
		        // Worked case: with displayName "Ann" and field text " Ann ", the trimmed text
		        // matches, so null is sent for the name.
		        String newDisplayName = displayNameField.getText().trim();
		        String newPersonalStatus = statusField.getText().trim();
		        if((displayName == null && displayNameField.getText().trim().equals("")) || (displayName != null && displayName.equals(newDisplayName)))
		        {
		        	newDisplayName = null;
		        }
		        
		        // An empty field overrides that result: the email address is sent as the name,
		        // even when the original name was null.
		        if(displayNameField.getText().trim().equals(""))
		        {
		        	newDisplayName = email;
		        }
		        
		        // Example: a null personalStatus with an empty field first gives null, then the
		        // next check turns it into a single space, so an empty status is always sent as "
		        // ".
		        if((personalStatus == null && statusField.getText().trim().equals(""))||(personalStatus != null && personalStatus.equals(newPersonalStatus)))
		        {
		        	newPersonalStatus = null;
		        }
		        if(statusField.getText().trim().equals(""))
		        {
		        	newPersonalStatus = " ";
		        }
		        // Each argument is null when that value is unchanged.
		        UploadService.getInstance().getServerListener().updateProfile(newDisplayName, newPersonalStatus);

	        	// The selected entry's Integer, 0 to 6, as added in the constructor.
	        	byte selectedState = ((Integer)stateChoice.getSelectedItem()).byteValue();

	            if (stateCode != selectedState)
	            {
	            	listener.onEvent(selectedState);
                }
        		
            	if (uploadPending)
        		{
					// On IllegalArgumentException or SecurityException the parent is shown with no
					// alert; on each failure uploadPending stays true and the preview stays in
					// slot 10.
					try {
						UploadService.getInstance().getServerListener().uploadPicture(uploadPath);
					} catch (IllegalArgumentException e)
					{
						e.printStackTrace();
						listener.show();
						return;
					} catch (SecurityException e)
					{
						e.printStackTrace();
						listener.show();
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						AlertQueue.getInstance().enqueueAlert(StringTable.get("Spaces_UploadPictureTitle"), StringTable.get("ImageNotAvailable"),
			            		AlertType.ERROR, StringTable.get("Ok"), null, null, (byte) 2, null, this, (byte) 18);
						listener.show();
						return;
					}  
					// Only after a successful call is the pending flag cleared and slot 10
					// switched to the "Updating" label, with the shared state set to 0.
					uploadPending = false;
        			canvas.enterBusy();
        			itemForm.removeAt(10);
        			LabelItem updateLabel = new LabelItem(StringTable.get("Updating"), 0, -1, FontCatalog.defaultFont, false);
        			itemForm.insert(10, updateLabel, true, false, 0, 0, 1);
        			itemForm.layout();
        			state = 0;
        			canvas.exitBusy();
        			
        		}
            	listener.show();
		            return;
            case 3:
			// Cancel returns to the parent without sending the name, status, state or picture.
			listener.show();
				return;
            // Codes 2 and 100, and any code not listed, do nothing.
            case 2:
                return;  
            default:
                return;
            case 100:
            	return;
            case 54:
                unnamed.CaptionField.showSymbols();
                return;
            case 55:
		        // Ends the in-place edit and restores the Ok/Cancel menu in place of the edit
		        // menu.
		        unnamed.CaptionField.commit();
		        canvas.enterBusy();
	            canvas.softMenu = this.menu;
	            canvas.exitBusy();
                canvas.release();
                return;
        }
    }
    
    public final void onError(String message)
    {
    }
	@Override
	public final void onCaptionChanged(unnamed.CaptionField f, boolean changed) {
	}
        
	/**
	 * 2097152 bytes is 2 MiB (2 * 1024 * 1024); onFileSelected requires a size strictly below it.
	 */
	private final static int MAX_FILE_SIZE_USABLE = 2097152;
    
    public ProfileEditor(BackNavigable l, String email, String displayName, String personalStatus, byte[] picture, byte stateCode)
    {
        this.displayName = displayName;
        this.personalStatus = personalStatus;
        this.stateCode = stateCode;
        listener = l;
        canvas = ItMobile.getCanvas();
        // size starts as the canvas side width, which also sizes the three text fields below.
        size = canvas.getSideWidth();
        this.email = email;
        canvas.enterBusy();
        
        this.itemForm = new ContainerForm(null, false, true, (byte) 1, true);
        profileForm = new Theme(StringTable.get("ViewEditProfile"), null, this.itemForm);
        canvas.setParent(profileForm);
        
        // Icon for the state code passed in, shown as the drop-down's current icon.
        ActionCommand onlineImage = ResourceLoader.statusIcon(stateCode); 
        displayNameField = new unnamed.CaptionField(null, 0, size, ItemListScreen.getInstance());
        statusField = new unnamed.CaptionField(null, 0, size, ItemListScreen.getInstance());
        emailField = new unnamed.CaptionField(StringTable.get("Correo"), 0, size, ItemListScreen.getInstance());
        emailField.setEnabled(false);
        stateChoice = new unnamed.DropDownList(0, displayNameField.width, true, FontCatalog.defaultFont);
        
        ActionCommand powerOnCategory = ResourceLoader.statusIcon((byte) 0);
        ActionCommand powerOffCategory = ResourceLoader.statusIcon((byte) 1);
        ActionCommand idleImage = ResourceLoader.statusIcon((byte) 3);
        ActionCommand disconnectIcon = ResourceLoader.statusIcon((byte) 6);
        
        // Icons follow the order of the seven entries added below: entry 0 gets icon 0, entries 1
        // and 4 icon 1, entries 2, 3 and 5 icon 3, and entry 6 icon 6.
        stateChoice.addIcon(powerOnCategory);
        stateChoice.addIcon(powerOffCategory);  
        stateChoice.addIcon(idleImage); 
        stateChoice.addIcon(idleImage);
        stateChoice.addIcon(powerOffCategory); 
        stateChoice.addIcon(idleImage);
        stateChoice.addIcon(disconnectIcon);
        stateChoice.setSelectedIcon(onlineImage);
        
        profileForm.icon = ResourceLoader.loadImage("/verPerfil.png");
        
        String title = StringTable.get("DisplayName");
                
        // The order of these adds fixes the picture at position 10, which the other methods rely
        // on.
        this.itemForm.add(new SpacerItem(), true, false, 0, 0);
        this.itemForm.add(new LabelItem(title, 0, 0xffffffff, FontCatalog.defaultFont, false), true, false, 0, 0, 1);
        if (displayName != null) 
        {
            this.displayNameField.setText(displayName);
        }
        this.itemForm.add(this.displayNameField, true, true, 0, 0);
        this.displayNameField.setListener(this);
                
       this.itemForm.add(new LabelItem(StringTable.get("PersonalStatus"), 0, 0xffffffff, FontCatalog.defaultFont, false), true, false, 0, 0, 1);
        if (personalStatus != null) 
        {
            this.statusField.setText(personalStatus);
        }
        this.itemForm.add(this.statusField, true, true, 0, 0);
        this.statusField.setListener(this);
                
        this.itemForm.add(new LabelItem(StringTable.get("State"), 0, 0xffffffff, FontCatalog.defaultFont, false), true, false, 0, 0, 1);
        this.stateChoice.addItem(StringTable.get("Status_Online"), new Integer(0));
        this.stateChoice.addItem(StringTable.get("Status_Busy"), new Integer(1));
        this.stateChoice.addItem(StringTable.get("Status_BeRightBack"), new Integer(2));
        this.stateChoice.addItem(StringTable.get("Status_Away"), new Integer(3));
        this.stateChoice.addItem(StringTable.get("Status_OnThePhone"), new Integer(4));
        this.stateChoice.addItem(StringTable.get("Status_OutToLunch"), new Integer(5));
        this.stateChoice.addItem(StringTable.get("Status_Offline"), new Integer(6));
        // Example: a stateCode of 3 selects the Away entry, whose value is also 3.
        this.stateChoice.selectOption(stateCode);
        this.stateChoice.setListener(this);
        this.itemForm.add(this.stateChoice, true, true, 0, 0, 0);
        itemForm.add(new SpacerItem(), true, false, 0, 0); 
        this.itemForm.add(this.emailField, true, false, 0, 0);
        this.emailField.setText(email);
        itemForm.add(new SpacerItem(), true, false, 0, 0);
        title = StringTable.get("displayPicture");
        pictureTitle = title;
        // When state is 0 because an earlier editor started an upload, the "Updating" label takes
        // the picture's place; inserting at 10 into the ten items added so far places it last.
        if(state == 1)
        {
	        if(picture != null)
	        {
		    	pictureImage = Image.createImage(picture, 0, picture.length);
		        pictureItem = new PictureItem(title, pictureImage, size);
	        }
	        else
	        {
		        pictureItem = new PictureItem(title, ResourceLoader.loadImage("/userTile32x32.png"), size);
	        }
	        pictureItem.setListener(this);
	        this.itemForm.add(pictureItem, true, true, 0, 0);
        }
        else
        {
        	LabelItem updateLabel = new LabelItem(StringTable.get("Updating"), 0, -1, FontCatalog.defaultFont, false);
			itemForm.insert(10, updateLabel, true, false, 0, 0, 1);
        }
         
        this.itemForm.layout();
        
        menu = new MenuList(this);
        // Ok and Cancel are built with 1 and 3 as their last argument, the codes that onCommand
        // handles for saving and leaving.
        okCommand = new CommandItem(null, StringTable.get("Ok"), null, null, (byte)-1, (byte)1);
        cancelCommand = new CommandItem(null, StringTable.get("Cancel"), null, null, (byte)-1, (byte)3);
        menu.leftCommand = okCommand;
        menu.rightCommand = cancelCommand;
        canvas.softMenu = menu;
        canvas.exitBusy();
        
        // Registration with AccountStore comes last, after the form and menu exist.
        AccountStore.getInstance().addListener(this);       
    }
}
