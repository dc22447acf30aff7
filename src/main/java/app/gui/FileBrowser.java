package app.gui;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import unnamed.ActionCommand;
import unnamed.CommandItem;
import unnamed.DeviceInfo;
import unnamed.GameScreen;
import unnamed.ListItem;
import unnamed.MenuList;
import unnamed.MenuListener;
import unnamed.ResourceLoader;
import unnamed.ScreenState;
import unnamed.SectionedList;
import unnamed.SelectionListener;
import unnamed.SettingsStore;
import unnamed.StringTable;
import unnamed.Theme;
import unnamed.ContainerForm;

public final class FileBrowser implements MenuListener, SelectionListener, BackNavigable, Runnable {

    /**
     * 0 lists every readable file, 1 lists only .png, .jpg, .jpeg and .gif files, and 2 lists no
     * files, only folders; mode 2 also builds its roots from the phone's media folder properties.
     */
    private int mode;
    /**
     * A folder choice is returned only when the folder's free space, as reported by availableSize,
     * is greater than this value.
     */
    public int maxSize;
    private Theme fileMenu;
    private GameScreen display;
    /**
     * Filled by the first loadRoots call and reused by each later root listing.
     */
    private Vector rootPaths = new Vector();
    /**
     * Segments of the current folder from the root down, such as "C:/" then "Data/"; also the
     * monitor on which the worker waits and the UI thread notifies.
     */
    private Vector pathStack = new Vector();
    private SectionedList fileListView;
    /**
     * Maps each listed ListItem to the name opened when it is chosen; run() clears it before a new
     * folder is listed.
     */
    private Hashtable itemPaths = new Hashtable();
    /**
     * Name picked by the UI thread for the worker to open next, relative to buildPath(); null with
     * no folder request makes the worker list the roots.
     */
    private String pendingPath = null;
    
    /**
     * Entry placed at the top of each folder section; choosing it moves up one level.
     */
    private ListItem upItem = null;
    private BackNavigable parentListener;
    private boolean running = true;
    /** Set with each notify on pathStack, cleared by the worker when it takes it. */
    private boolean woken = false;
    private FileBrowserCallback callback;
    private ContainerForm form;
    private Object callbackData;
    /**
     * Set by the choose-folder command (id 4) and reset by the worker after it handles the
     * request.
     */
    private boolean loaded = false;
    private MenuList commandMenu;
    private boolean folderSelectMode;
    /**
     * Truncated int copy of the free space; run() falls back to freeSpaceLong when the value
     * exceeds the int range.
     */
    private int freeSpace;
    private long freeSpaceLong;
    private MailScreen mailScreen;
    private BackNavigable errorListener;
    
    /**
     * Must be called where ItMobile.getCanvas() is ready; the worker thread starts before this
     * returns, so the first listing happens in the background.
     */
    public FileBrowser(BackNavigable listener, boolean hiddenFiles, int mode, boolean folderSelectMode) {
        this.folderSelectMode = folderSelectMode;
        this.display = ItMobile.getCanvas();
        this.display.enterBusy();
        this.mode = mode;
        this.parentListener = listener;
        
        this.fileListView = new SectionedList(new ActionCommand(ResourceLoader.LIST_ICONS, 1), new ActionCommand(ResourceLoader.LIST_ICONS, 2), true);
        this.fileListView.scrollable = false;
        this.fileListView.setListener(this);
        
        this.form = new ContainerForm(null, false, true, (byte) 1, false);
        this.form.add(this.fileListView, true, true, 0, 0);
        this.form.layout();
        
        this.commandMenu = new MenuList(this);
        if(folderSelectMode)
        {
            // Command id 4 is handled by onCommand as "choose this folder" and id 1 as cancel.
            this.commandMenu.addItem(
                null, 
                StringTable.get("ChooseFolder"), 
                new ActionCommand(ResourceLoader.ACTION_ICONS, 12),
                null, 
                (byte) -1, 
                (byte) 4
                );
            this.commandMenu.addItem(
                    null, 
                    StringTable.get("Cancel"), 
                    new ActionCommand(ResourceLoader.ACTION_ICONS, 2),
                    null, 
                    (byte) -1, 
                    (byte) 1
                    );
            // Choose stays disabled until a folder is open: below when a stored path exists, or
            // later from onItemChanged.
            this.commandMenu.deactivate(0);
        }
        else
        {
            // Without folder selection, only a cancel soft key with command id 1 is offered.
            CommandItem cancel = new CommandItem(null, 
                    StringTable.get("Cancel"), 
                    null, 
                    null, 
                    (byte) 0, 
                    (byte) 1);
            this.commandMenu.rightCommand = cancel;
        }
        this.display.softMenu = this.commandMenu;
        
        String path;
        if((path=SettingsStore.getPath())==null || path.equals("file:///")) 
            this.fileMenu = new Theme(StringTable.get("FileManager"), "file:///", this.form);
        else {
            this.fileMenu = new Theme(StringTable.get("FileManager"), "file:///" + path, this.form);
            if(this.folderSelectMode)
                this.commandMenu.activate(0);
        }
        this.fileMenu.fileIcon = ResourceLoader.loadImage("/fileSystem.png");
        this.fileMenu.folderIcon = ResourceLoader.loadImage("/openfolder.png");
        this.display.setParent(this.fileMenu);
        
        this.upItem = new ListItem(
          new ActionCommand(ResourceLoader.LIST_ICONS, 0)
          , false
          , 2
          );

        // The worker opens the stored folder or the roots, then waits on pathStack for the next
        // request.
        Thread t = new Thread(this);
        t.start();
        
        this.display.exitBusy();
    }

    /**
     * Fills the list with one "root" section holding the root entries; the root set is built only
     * once.
     */
    private void loadRoots() {
        if(this.rootPaths.size()==0) {
            if(this.mode == 2) {
                String photos = System.getProperty("fileconn.dir.photos");
                String videos = System.getProperty("fileconn.dir.videos");
                String sounds = System.getProperty("fileconn.dir.tones");
                String memcard = System.getProperty("fileconn.dir.memorycard");
                String documents = System.getProperty("fileconn.dir.private");
                if(photos != null)
                    this.rootPaths.addElement(photos.substring(8));
                if(videos != null)
                    this.rootPaths.addElement(videos.substring(8));
                if(sounds != null)
                    this.rootPaths.addElement(sounds.substring(8));
                // The memory card is offered only if it opens and reports free space; I/O or bad
                // URL errors simply leave it out.
                if(memcard != null) {
                    try {
                        FileConnection mc = (FileConnection)Connector.open(memcard);
                        if(mc != null && mc.availableSize() > 0) 
                            this.rootPaths.addElement(memcard.substring(8));
                        mc.close();
                    } catch(IOException e) {
                    } catch(IllegalArgumentException ie) {
                    }
                }
                if(documents != null)
                    this.rootPaths.addElement(documents.substring(8));
                // A phone that names none of these folders offers all its roots.
                if(this.rootPaths.size() == 0) {
                    Enumeration rootEnum = FileSystemRegistry.listRoots();
                    while(rootEnum.hasMoreElements())
                        this.rootPaths.addElement(rootEnum.nextElement());
                }
                // The folders files were saved to before (SettingsStore's transfer paths).
                String[] transferPaths = SettingsStore.getTransferPaths();
                for(int i = 0; i < transferPaths.length; ++i) {
                    String folder = transferPaths[i].startsWith("file:///") ? transferPaths[i].substring(8) : transferPaths[i];
                    // Skips folders already offered, so a transfer folder equal to a media folder
                    // appears once.
                    if(!this.rootPaths.contains(folder))
                        this.rootPaths.addElement(folder);
                }
            } else {
                Enumeration rootEnum = FileSystemRegistry.listRoots(); 
                while(rootEnum.hasMoreElements()) 
                    this.rootPaths.addElement(rootEnum.nextElement()); 
            }
        }
        this.display.enterBusy();
        // Clears the previous listing and puts the styles back before the root section is added.
        this.fileListView.clearAll();
        this.fileListView.secondaryStyle = new ActionCommand(ResourceLoader.LIST_ICONS, 2);
        this.fileListView.primaryStyle = new ActionCommand(ResourceLoader.LIST_ICONS, 1);
        this.fileListView.appendSection("root", "root", true);
        this.display.exitBusy();
        for(int i = 0; i < this.rootPaths.size(); ++i) {
            try {
                ListItem root = new ListItem(this.fileListView.secondaryStyle, false, 2);
                root.entries = new Vector();
                String path = (String)this.rootPaths.elementAt(i);
                root.entries.addElement(path);
                this.display.enterBusy();
                this.fileListView.addItem("root", root);
                this.display.exitBusy();
                // Choosing a root later sets pendingPath to this path, and run() opens it relative
                // to an empty pathStack.
                this.itemPaths.put(root, path);
            } catch(IndexOutOfBoundsException ioob) {
                throw ioob;
            }
        }
    }

    /**
     * Adds a section for one folder and lists its entries; when navigated_down is true, the folder
     * is the stack path plus ltitle, otherwise the stack path itself, with ltitle used only for
     * the title.
     */
    private void openDirectory(String ltitle, boolean navigated_down) {
        String path = this.buildPath();
        if(!path.endsWith("/") || path.equals("file://")) path = new StringBuffer().append(path).append('/').toString();
        if(navigated_down) path = new StringBuffer().append(path).append(ltitle).toString();
        String title = ltitle;
        if(!navigated_down) {
            int lastSlash;
            // Scans back from the character before the trailing slash to the previous slash, so
            // "C:/Data/Images/" gives the title "Images/".
            for(lastSlash = ltitle.length() - 2; lastSlash >= 0 && ltitle.charAt(lastSlash) != '/'; --lastSlash);
            title = ltitle.substring(lastSlash + 1, ltitle.length());
        }
        this.upItem.setFocus(false);
        
        this.display.enterBusy();
        this.fileListView.appendSection(title, title, true);
        // The up entry comes first in every folder section.
        this.fileListView.addItem(title, this.upItem);
        this.display.exitBusy();
        
        FileConnection connection = null;
        try {
            connection = (FileConnection)Connector.open(path, Connector.READ);
            Enumeration list = connection.list();
            
            // on the w395 no folder may be chosen at the C: root
            if(DeviceInfo.getInstance().isModel("w395") && path.equals("file:///C:/"))
            {
                this.commandMenu.deactivate(0);
            }
            
            // Kept both truncated and full; run() compares one of them with maxSize when a folder
            // is chosen.
            this.freeSpace = (int)connection.availableSize();
            this.freeSpaceLong = connection.availableSize();
            connection.close();
            String s = "";
            while(list.hasMoreElements()) {
                String item = (String)list.nextElement();
                FileConnection ic = null;
                try {
                    ic = (FileConnection)Connector.open(new StringBuffer().append(path).append(s).append(item).toString(), Connector.READ);
                } catch(IOException ioe) {
                    ioe.printStackTrace();
                    continue;
                } catch(SecurityException se) {
                    se.printStackTrace();
                    continue;
                } catch(IllegalArgumentException ie) {
                    ie.printStackTrace();
                    continue;
                }
                boolean isDirectory = false;
                boolean valid = false;
                try {
                    // entries ending in / count as folders as well
                    isDirectory = ic.isDirectory() || item.endsWith("/");
                    // Folders are kept; files only when they are non-empty and readable.
                    valid = isDirectory || (ic.fileSize() > 0 && ic.canRead());
                } catch(Exception e) {
                    // An entry whose details cannot be read is skipped as well.
                    e.printStackTrace();
                } finally {
                    ic.close();
                }
                // Folders get icon 2 in every mode; files get icon 3 only in mode 0, or in mode 1
                // for image extensions.
                if(valid) {
                    ActionCommand style = null;
                    if(isDirectory) {
                        style = new ActionCommand(ResourceLoader.LIST_ICONS, 2);
                    } else if(this.mode == 0)
                        style = new ActionCommand(ResourceLoader.LIST_ICONS, 3);
                                            else if(this.mode == 1) {
                        if(item.toLowerCase().endsWith(".png") 
                          || item.toLowerCase().endsWith(".jpg") 
                          || item.toLowerCase().endsWith(".jpeg") 
                          || item.toLowerCase().endsWith(".gif"))
                            style = new ActionCommand(ResourceLoader.LIST_ICONS, 3);
                    }
                    if(style != null) {
                        ListItem li = new ListItem(style, false, 2);
                        li.entries = new Vector();
                        li.entries.addElement(item);
                        // Stores the bare entry name; run() later joins it to buildPath() to open
                        // it.
                        this.itemPaths.put(li, item);
                        this.display.enterBusy();
                        this.fileListView.addItem(title, li);
                        this.display.exitBusy();
                    }
                }
            }
        } catch(IOException ioex) {
            ioex.printStackTrace();
        } catch(SecurityException se) {
            // run() shows the permission alert
            throw se;
        } catch(Throwable t) {
            t.printStackTrace();
        } finally {
            // Closing again after the close above has no effect.
            try {
                if(connection != null) connection.close();
            } catch(IOException e) {
            }
        }
    }

    /**
     * userdata is passed back unchanged to onResult and onCancel.
     */
    public final void setCallback(FileBrowserCallback callback, Object userdata) {
        this.callback = callback;
        this.callbackData = userdata;
    }

    /** Set listener handed to the alerts shown by the browser */
    public final void setListener(BackNavigable listener) {
        this.errorListener = listener;
    }

    /**
     * Shows the canvas again unless an Alert was the last screen or the canvas is already shown,
     * and clears any pending request.
     */
    public final void show() {
        AlertQueue.getInstance();
        if(!((Object) ItMobile.getInstance().getLastScreen() instanceof Alert) && this.display != ItMobile.getInstance().getLastScreen()) {
            ItMobile.getInstance().showScreen(this.display);
        }
        this.display.setParent(this.fileMenu);
        // Back from an alert, the browser's own keys come back too.
        this.display.softMenu = this.commandMenu;
        this.pendingPath = null;
    }

    private String buildPath() {
        StringBuffer result = new StringBuffer();
        result.append("file://");
        for(int i = 0; i < this.pathStack.size(); ++i) {
            try {
                String s;
                if(!(s = result.toString()).endsWith("/") || s.equals("file://")) result.append("/");
                result.append(this.pathStack.elementAt(i));
            } catch(IndexOutOfBoundsException ioob) {
                throw ioob;
            }
        }
        return result.toString();
    }

    /**
     * Runs on the UI thread; it records the request and wakes the worker, which does the actual
     * I/O.
     */
    public final void onItemChanged(Object item) {
        if(this.folderSelectMode)
        {
            // enable "ok"
            this.commandMenu.activate(0);
        }
        if(item == this.upItem) {
            // Going up pops two segments and reopens the parent by name, because the worker pushes
            // the name back after opening it; ["C:/","Data/","Img/"] gives pendingPath "Data/"
            // with ["C:/"] left.
            if(this.pathStack.size() > 1) {
                this.pendingPath = (String)this.pathStack.elementAt(this.pathStack.size() - 2);
                this.pathStack.removeElementAt(this.pathStack.size() - 1);
                this.pathStack.removeElementAt(this.pathStack.size() - 1);
            } else {
                // At a root or the root list, going up clears the stack; with pendingPath null the
                // worker lists the roots.
                this.pathStack.removeAllElements();
                this.pendingPath = null;
                if(this.folderSelectMode)
                {
                    // disable "ok"
                    this.commandMenu.deactivate(0);
                }
            }
            synchronized(this.pathStack) {
                this.woken = true;
                this.pathStack.notifyAll();
            }
        } else if(this.itemPaths.containsKey(item)) {
            // Any listed root, folder or file; the worker decides from the file system whether it
            // is a folder.
            this.pendingPath = (String)this.itemPaths.get(item);
            synchronized(this.pathStack) {
                this.woken = true;
                this.pathStack.notifyAll();
            }   
        }
        else
        {    
            // Selecting something that is neither up nor a listed entry disables choose when
            // nothing is pending.
            if(this.pendingPath == null && this.folderSelectMode)
            {
                this.commandMenu.deactivate(0);
            }      
        }
    }

    public final void onChanged() {
    }

    /**
     * Worker loop: lists the first view, then waits for each request and handles it until running
     * is cleared, a file or folder is returned, or a permission failure ends it.
     */
    public final void run() {
        String s = null;
        boolean root = true;
        // Only the first pass opens the stored folder; a later root pass lists the roots.
        boolean start = true;
        
        try {
            while(this.running) {
                // Asks for garbage collection when under 256 KB (262144 bytes) is free.
                if(Runtime.getRuntime().freeMemory() < 256 * 1024) System.gc();
                if(root) {
                    root = false;
                    
                    // start in the stored folder, if there is one
                    String startDirectory = SettingsStore.getPath();
                    if(start && startDirectory != null && !startDirectory.equals("file:///"))
                    {
                        // split the start folder into the path stack
                        String path = startDirectory;
                        // Splits at each slash and keeps the slash, so "C:/Data/" pushes "C:/" and
                        // "Data/"; text after the last slash is not pushed.
                        int i = 0;
                        int pos = path.indexOf("/", i);
                        while(pos != -1)
                        {
                            this.pathStack.addElement(path.substring(i, pos + 1));
                            i = pos + 1;
                            pos = path.indexOf("/", i);
                        }
                        // The stack already holds the full folder, so navigated_down is false and
                        // the stored path serves only for the title.
                        this.openDirectory(startDirectory, false);
                    }
                    else
                    {
                        this.loadRoots();
                    }
                    start = false;
                    this.display.release();
                }
                synchronized(this.pathStack) {
                    try {
                        // A wake-up that came while the worker was busy is not lost.
                        while(!this.woken && this.running) this.pathStack.wait();
                    } catch(InterruptedException e) {
                    }
                    this.woken = false;
                }
                // close() sets running false and wakes the worker, which leaves here without
                // acting.
                if(!this.running) break;
                if(this.loaded) {
                    long size = this.freeSpace;
                    long maxSize = this.maxSize;
                    if(this.freeSpaceLong > Integer.MAX_VALUE) size = this.freeSpaceLong;
                    // When free space exceeds maxSize, the current folder is returned; otherwise a
                    // storage-full alert, which comes back to the browser, is queued and the loop
                    // waits for another choice.
                    if(size > maxSize) {
                        // Stops the loop before the parent screen and callback run, so no later
                        // wake-up reopens the browser.
                        this.close();
                        boolean dismissScreen;
                        // The parent screen is shown only if no queued alert was shown instead.
                        if(!(dismissScreen = AlertQueue.getInstance().showQueuedAlert())) this.parentListener.show();
                        String path = this.buildPath();
                        if(this.callback != null) {
                            try {
                                this.callback.onResult(path, this.callbackData);
                                if(ScreenState.getInstance().state == 13) this.parentListener.show();
                                break;
                            } catch(Throwable t) {
                            }
                        }
                        break;
                    }
                    if(ItMobile.getInstance().mode == ScreenMode.MAIL) {
                        AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubFileBrowser"), StringTable.get("StorageFull"), AlertType.WARNING, StringTable.get("Ok"), null, null, (byte) 32, null, this.errorListener, (byte) 18);
                    } else {
                        AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubFileBrowser"), StringTable.get("StorageFull"), AlertType.WARNING, StringTable.get("Ok"), null, null, (byte) 25, this, this.errorListener, (byte) 18);
                    }
                    // Clears the request so the next wake is treated as navigation.
                    this.loaded = false;
                } else if(this.pendingPath != null) {
                    String path = this.buildPath();
                    if(!path.endsWith("/") || path.equals("file://")) path = new StringBuffer().append(path).append('/').toString();
                    s = new StringBuffer().append(path).append(this.pendingPath).toString();
                    FileConnection connection = null;
                    int fileSize = 0;
                    boolean isDirectory;
                    
                    try {
                        connection = (FileConnection)Connector.open(s, Connector.READ);
                        // entries ending in / count as folders as well
                        isDirectory = connection.isDirectory() || connection.getName().endsWith("/");
                        // The size is cut to int for onFileSelected.
                        if(!isDirectory) fileSize = (int)connection.fileSize();
                    } catch(SecurityException se) {
                        if(ItMobile.getInstance().mode == ScreenMode.MAIL) {
                            AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubAccessDenied"), StringTable.get("FileSystemPermissionDenied"), AlertType.ERROR, StringTable.get("Ok"), null, null, (byte) 32, null, this.errorListener, (byte) 18);
                        } else {
                            AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubAccessDenied"), StringTable.get("FileSystemPermissionDenied"), AlertType.ERROR, StringTable.get("Ok"), null, null, (byte) 25, null, this.errorListener, (byte) 18);
                        }
                        // A permission failure on the chosen entry ends the worker; an I/O failure
                        // leaves the browser waiting for another choice.
                        break;
                    } catch(IOException ioe) {
                        ioe.printStackTrace();
                        continue;
                    } finally {
                        if(connection != null) {
                            try {
                                connection.close();
                            } catch(Throwable t) {
                            }
                        }
                    }
                    
                    if(isDirectory) 
                    {
                        // The old mapping is dropped so items from the previous folder no longer
                        // resolve.
                        this.itemPaths.clear();
                        this.display.enterBusy();
                        this.fileListView.clearAll();
                        this.display.exitBusy();
                        // The name "..." lists the roots instead of opening a folder.
                        if(this.pendingPath.equals("...")) {
                            this.loadRoots();
                        } else {
                            this.openDirectory(this.pendingPath, true);
                            // Pushed after openDirectory, which builds the folder URL from the
                            // stack plus this name.
                            this.pathStack.addElement(this.pendingPath);
                        }
                        this.display.release();
                    } else {
                        // A file ends browsing: the worker stops and the callback gets the full
                        // URL and truncated size.
                        this.close();
                        if(this.callback != null) {
                            try {
                                if(this.mode == 1) {
                                    commandMenu.keepOpen = false;
                                }
                                this.display.release();
                                this.callback.onFileSelected(s, fileSize);
                            } catch(Throwable t) {
                                System.out.println("Exception in fileBrowserFileSelected(...) handler: " + t.toString());
                                t.printStackTrace();
                            }
                        }
                        if(ScreenState.getInstance().state != 18) this.parentListener.show();
                        break;
                    }
                } else {
                    // A wake-up with no choice and no pending name means the roots should be shown
                    // on the next pass.
                    root = true;
                }
                if(root) {
                    // The title shows the plain scheme at the root list and the last opened URL
                    // otherwise.
                    this.fileMenu.setPath("file:///");
                } else {
                    this.fileMenu.setPath(s);
                    String current = this.buildPath();
                    current.substring(8, current.length());
                }
            }
        } catch(SecurityException se) {
            this.mailScreen = ItMobile.getInstance().mailScreen;
            if(ScreenState.getInstance().state != 13) {
                AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubAccessDenied"), StringTable.get("FileSystemPermissionDenied"), AlertType.ERROR, StringTable.get("Ok"), null, null, (byte) 25, null, this.errorListener, (byte) 18);
                return;
            } else if(this.mailScreen.previousState == MailScreen.STATE_COMPOSE) {
                AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubAccessDenied"), StringTable.get("FileSystemPermissionDenied"), AlertType.ERROR, StringTable.get("Ok"), null, null, (byte) 33, null, null, (byte) 18);
            } else {
                AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubAccessDenied"), StringTable.get("FileSystemPermissionDenied"), AlertType.ERROR, StringTable.get("Ok"), null, null, (byte) 35, null, null, (byte) 18);
            }
            // After the alert is queued, the mail screen is moved back to its mail list.
            this.mailScreen.setState((short) MailScreen.STATE_MAIL_LIST);
            return;
        } catch(Throwable t) {
            t.printStackTrace();
            AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubAccessDenied"), StringTable.get("FileSystemPermissionDenied"), AlertType.ERROR, StringTable.get("Ok"), null, null, (byte) 2, this, this.errorListener, (byte) 18);
        }
    }

    /**
     * Called on the UI thread for soft-key commands; 1 cancels, 4 chooses the current folder, 5
     * passes key code 8 to the current list item, and 2 and 3 do nothing.
     */
    public final void onCommand(MenuList menu, byte commandId) {
        boolean dismissScreen = false;
        if(commandId == 1) {
            // Stops the worker before the callback runs; a failing onCancel handler is logged and
            // the parent screen is still shown.
            this.close();
            if(this.callback != null) {
                try {
                    this.callback.onCancel(this.callbackData);
                    dismissScreen = AlertQueue.getInstance().showQueuedAlert();
                } catch(Throwable t) {
                    System.out.println("Exception in fileBrowserCanceled(...) handler: " + t.toString());
                    t.printStackTrace();
                }
            }
            if(!dismissScreen) this.parentListener.show();
            return;
        }

        if(commandId == 4) {
            // The worker checks loaded first, so a choice made with a pending name still returns
            // the folder.
            this.loaded = true;
            synchronized(this.pathStack) {
                this.woken = true;
                this.pathStack.notifyAll();
            }   
        }
        
        if(commandId==2)
        {
            return;
        }
        
        if(commandId==3)
        {
            return;
        }
        
        if(commandId==5)
        {
            this.display.enterBusy();
            this.fileListView.dispatchKeyToCurrent(8);
            this.display.exitBusy();
            
            // go up one level when there is no up entry
            if(this.upItem == null) {
                if(this.pathStack.size() > 1) {
                    this.pendingPath = (String)this.pathStack.elementAt(this.pathStack.size() - 2);
                    this.pathStack.removeElementAt(this.pathStack.size() - 1);
                    this.pathStack.removeElementAt(this.pathStack.size() - 1);
                } else {
                    this.pathStack.removeAllElements();
                    this.pendingPath = null;
                }
                synchronized(this.pathStack) {
                    this.woken = true;
                    this.pathStack.notifyAll();
                }
            }
            return;
        }
    }

    /**
     * Clears running and wakes the worker so it leaves its wait; calling it more than once has no
     * further effect.
     */
    private void close() {
        this.running = false;
        synchronized(this.pathStack) {
            this.woken = true;
            this.pathStack.notifyAll();
        }
    }

    public final void onEvent(byte keyCode) {
    }

}
