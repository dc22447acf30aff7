/*
 * MIDlet entry point holding process-wide state: the single instance, the shared canvas, the
 * session and mail screens, and the server list. The first startApp loads resources and strings,
 * starts the canvas, fills shared icon caches, and parses the Servers property. It then builds the
 * screens, reads header mode, shows the splash and connects. Server choice keeps a three-entry
 * fallback order: chooseServer fills it, connectServer opens a connection and advances
 * currentServer, and setServer retries with that value. Static helpers apply themes, and
 * showScreen and showOnCanvas switch the display.
 */
package app.gui;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ActionCommand;
import unnamed.BaseWidget;
import unnamed.CacheRegistry;
import unnamed.ContainerForm;
import unnamed.DeviceInfo;
import unnamed.FontCatalog;
import unnamed.GameScreen;
import unnamed.HeaderPanel;
import unnamed.MenuList;
import unnamed.RepaintRegion;
import unnamed.ResourceLoader;
import unnamed.SettingsStore;
import unnamed.SoundPlayer;
import unnamed.StringTable;
import unnamed.TabBar;
import unnamed.UiWidget;
import unnamed.Theme;
import unnamed.UploadService;

public class ItMobile extends MIDlet
{
	public MainScreen session;
	public MailScreen mailScreen;
	public SpacesUploadScreen uploadScreen;
	public String language = "spa";
	public byte mode = 0;
	
	
	private static GameScreen canvas = GameScreen.instance;
	
	/**
	 * Set by the first startApp, so getInstance returns null before the MIDlet starts.
	 */
	private static ItMobile instance = null;
	
	/**
	 * Each element is a String[] holding a host and an optional port.
	 */
	private Vector servers = new Vector();
	/**
	 * Servers to try in order: the chosen one and the next two, wrapping round the list.
	 */
	private int[] serverOrder = new int[3];
	/**
	 * Index into servers of the next server to try; it stays -1 until chooseServer runs.
	 */
	private int currentServer = -1;
	/**
	 * Set once the fallback order is used up; from then on, each attempt moves to the next index
	 * in the list.
	 */
	private boolean serverExhausted = false;
	private Display display;
	private boolean headerMode = false;
	public String headerNumber = null;
	/**
	 * Last Displayable passed to showScreen, restored when startApp runs again.
	 */
	private Displayable lastScreen = null;
	
	public static ItMobile getInstance() {
		return instance;
	}
	
	public static GameScreen getCanvas() {
		return canvas;
	}
	
	public ItMobile()
	{
		super();
		
		display = Display.getDisplay(this);
	}
	
	public final Display getDisplay() {
		return display;
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		notifyDestroyed();
	}
	
	protected void pauseApp() {
	}

	protected void startApp() {
		//Hack para evitar que cargue una segunda vez la escena
		if ( instance == null ) {
			instance = this;
		} else {
			//Si pasamos por esta vía tenemos la aplicación en fondo.
			display.setCurrent(lastScreen);
			return;
		}
		
		// A failed load of resources or strings ends startup here, before the canvas is shown.
		try {
			ResourceLoader.init();
			FontCatalog.init();
			StringTable.loadDefault();
			StringTable.loadLanguage();
			
			//Load language
			language = StringTable.get("AppLanguage");
			
			// Codes other than spa, eng and por leave languageId unchanged.
			if(language.equals("spa")==true){
				BaseWidget.languageId = 2;
			}else if(language.equals("eng")==true){
				BaseWidget.languageId = 1;
			}else if(language.equals("por")==true){
				BaseWidget.languageId = 3;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			return;
		}
		
		canvas.setFullScreenMode(true);
		canvas.updateSize();
		display.setCurrent(canvas);
		canvas.start();
		
		//Set variables
		CacheRegistry.shared.cache.newMessageImage = ResourceLoader.loadImage("/newMessage.png");
		CacheRegistry.shared.cache.unreadMailImage = ResourceLoader.loadImage("/unreadmail_icon.png");
		CacheRegistry.shared.cache.mailTabIcon = ResourceLoader.loadIcon((byte) 0);
		CacheRegistry.shared.cache.contactsTabIcon = ResourceLoader.loadIcon((byte) 1);
		CacheRegistry.shared.cache.chatTabIcon = ResourceLoader.loadIcon((byte) 3);
		CacheRegistry.shared.cache.settingsTabIcon = ResourceLoader.loadIcon((byte) 6);
		CacheRegistry.shared.cache.actionIcon = new ActionCommand(ResourceLoader.iconSheet, 9);
		
		/////////////// Cargamos servers
		String servJad = getAppProperty("Servers");
		// E.g. 'hostA:1863;hostB' gives {hostA, 1863} and {hostB}.
		String[] serv = RepaintRegion.split(servJad, ';');
		for (int n=0; n<serv.length; n++)
		{
			String[] connStr = RepaintRegion.split(serv[n].trim(), ':');
			servers.addElement(connStr);
		}
		mailScreen = new MailScreen();
		uploadScreen = SpacesUploadScreen.instance;
		
		String mver = getAppProperty("MIDlet-Version");
		// Uses the stored version when the descriptor has no MIDlet-Version.
		if (mver == null) mver = SettingsStore.getAppVersion();
		session = new MainScreen(mver);
		
		//Header Mode
		String headerNumberString = getAppProperty("Header-Number");
		// A non-blank Header-Number turns header mode on and keeps the number. Otherwise header
		// mode follows Header-Phone, compared to 'true' regardless of case.
		if(headerNumberString==null||headerNumberString.trim().length()==0){
			String headerPhone = getAppProperty("Header-Phone");
			headerMode = headerPhone!=null&&headerPhone.toLowerCase().equals("true")?true:false;
		}else{
			headerMode = true;
			headerNumber = headerNumberString;
		}
		session.headerMode = headerMode;
		// The saved settings, and the thread that plays the notifications.
		ConfigurationScreen.applySaved();
		SoundPlayer.instance.start();
				
		// The splash installs itself on the canvas as it is built.
		new SplashScreen();
		// Connects once the splash and the screens are built: an error alert comes over them.
		// Must run before setServer, which connects to currentServer as chosen here.
		chooseServer(false);
		setServer();
		session.showMain();
	}
	
	// Picks the saved (or a random) server, followed by the next two as fallbacks
	private void chooseServer(boolean random)
	{
		int n;
		
		serverExhausted = false;
		// When random is true, the saved index is ignored.
		currentServer = (random)? -1 : SettingsStore.getServer();
		
		// An unset or out-of-range index becomes 0 with one server, else a random index.
		if (currentServer == -1 || currentServer >= servers.size()) {
			if(servers.size()==1){
				currentServer = 0;
			}else{
				Random rnd = new Random(System.currentTimeMillis());
				currentServer = rnd.nextInt(servers.size());
			}
		}
		serverOrder[0] = currentServer;
		
		// The next two indices wrap at the list end. E.g. 4 servers starting at 3 give {3,0,1}; 2
		// servers starting at 1 give {1,0,1}; one server gives {0,0,0}.
		n = (currentServer + 1);
		if (n >= servers.size()) n = 0; 
		serverOrder[1] = n;
		
		n = (n + 1);
		if (n >= servers.size()) n = 0; 
		serverOrder[2] = n;
				
	}
	
	// Stores the matching server as the current one and connects to the given host
	public final void connect(String host, String port)
	{
		int n;
		String[] servSaved;
		
		// An entry without a port matches any port, and only the first matching index is saved.
		for (n=0; n<servers.size(); n++)
		{
			servSaved = (String[]) servers.elementAt(n);
			if (servSaved[0].equals(host))
				if (servSaved.length==1 || (servSaved.length>1 && servSaved[1].equals(port))) {
					SettingsStore.saveServer(String.valueOf(n));
					break;
				}
		}
		
		UploadService service = UploadService.getInstance();
		getAppProperty("Sdk_KEY");
		// Integer.parseInt throws NumberFormatException if port is not numeric.
		service.open(host, Integer.parseInt(port), headerMode);
	}
	
	// Connects to the stored connection if there is one, else to the given server
	// and moves on to the next fallback server; synchronized with setServer, since a connection
	// that fails at once calls setServer from its thread before this has moved on
	public final synchronized void connectServer(int server)
	{
		// -1 picks a random server and rebuilds the fallback order.
		if (server == -1) {
			chooseServer(true);
			server = currentServer;
		}
		SettingsStore.saveServer(String.valueOf(server));
		// The port defaults to 80 when the entry has none.
		String[] servStr = (String[]) servers.elementAt(server);
		String[] c;
		// When getConnection()[0] is set, that stored connection is opened instead and
		// currentServer is left alone.
		if ( (c = SettingsStore.getConnection())[0] == null )
		{
			UploadService service = UploadService.getInstance();
			getAppProperty("Sdk_KEY");
			service.open(servStr[0], 
				(servStr.length>1)? Integer.parseInt(servStr[1]):80, 
				headerMode);
			
			// After exhaustion, currentServer steps through the whole list, wrapping to 0.
			if (serverExhausted)
			{
				currentServer = (currentServer + 1);
				if (currentServer >= servers.size()) currentServer = 0;
			} 
			else {
				// currentServer becomes the entry after server in serverOrder. E.g. with {2,0,1},
				// connecting to 2 sets 0 and to 0 sets 1. Connecting to 1, the last entry, finds
				// no next one, so currentServer becomes 0 and serverExhausted is set.
				boolean found = false;
				for (int n = 0; n<serverOrder.length; n++) {
					if (serverOrder[n] == server) 
					{
						if (n < serverOrder.length-1)
						{
							found = true;
							currentServer = serverOrder[n+1];
						}
						break;
					}
				}
				if (!found) {
					currentServer = 0;
					serverExhausted = true;
				}
			}

		} else {
			UploadService service = UploadService.getInstance();
			getAppProperty("Sdk_KEY");
			service.open(c[0], Integer.parseInt(c[1]), headerMode);
		}
	}
	
	
	//=== Connection
	public final synchronized void setServer()
	{
		// Retries with currentServer as chooseServer or the last connectServer left it.
		connectServer(currentServer);
	}
	
	public final void showScreen(Displayable d) {
		GameScreen.instance.enterBusy();
		display.setCurrent(d);
		GameScreen.instance.exitBusy();
		// Recorded for showOnCanvas and for the restart path of startApp.
		lastScreen = d;
		GameScreen.instance.release();
	}
	
	/**
	 * Shows the view with its soft menu on the canvas, switching the display to the canvas
	 * first when another screen (a TextBox, the camera) is showing.
	 */
	public final void showOnCanvas(UiWidget view, MenuList menu) {
		if (canvas != lastScreen) {
			showScreen(canvas);
		}
		canvas.enterBusy();
		canvas.softMenu = menu;
		canvas.setParent(view);
		canvas.exitBusy();
		canvas.release();
	}
	
	public final Displayable getLastScreen() {
		return lastScreen;
	}
	
	//=== Redirection
	public static void setupTabs()
	{
		// Hands MenuList four icons from the tab icon sheet, at indices 2, 3, 4 and 1 in that
		// order.
		MenuList.setTabIcons
		(new ActionCommand(ResourceLoader.tabIconSheet, 0x2), //#1
		 new ActionCommand(ResourceLoader.tabIconSheet, 0x3), //#2
		 new ActionCommand(ResourceLoader.tabIconSheet, 0x4), //#3
		 new ActionCommand(ResourceLoader.tabIconSheet, 0x1)
		);

		
	}
	
	/**
	 * Picks tab-bar artwork by device model. Three listed models get the alternate top images, one
	 * model its own arrow pair, and one model (also in the first list) the second tab set. It then
	 * sets the static form and Theme logos shared by every screen.
	 */
	public static void applyMainTheme(TabBar tabBar) {
		//Para el top del tab bar
		if ( DeviceInfo.getInstance().isModel("m7600") ||
			 DeviceInfo.getInstance().isModel("kp570") ||
			 DeviceInfo.getInstance().isModel("e75") ) {
			tabBar.setFillImage( ResourceLoader.loadImage("/topFull3.png") );
			tabBar.leftEdgeImage = ResourceLoader.loadImage("/topLeftFull3.png");
		} else {
			tabBar.setFillImage( ResourceLoader.loadImage("/topFull2.png") );
			tabBar.leftEdgeImage = ResourceLoader.loadImage("/topLeftFull2.png");
		}
		
		//Para la flecha
		if (DeviceInfo.getInstance().isModel("gt-b3410"))
		{
			tabBar.arrowImage = ResourceLoader.loadImage("/arrow_tab_delphi.png");
			tabBar.arrowBlinkImage = ResourceLoader.loadImage("/arrow_blink_tab_delphi.png");
		} else {
			tabBar.arrowImage = ResourceLoader.loadImage("/arrow_tab.png");
			tabBar.arrowBlinkImage = ResourceLoader.loadImage("/arrow_blink_tab.png");			
		}
		
		boolean newTabs = DeviceInfo.getInstance().isModel("e75");

		if (!newTabs)
		{
			tabBar.setSelectedLeftImage( ResourceLoader.loadImage("/tabselleft.png") );
			tabBar.setSelectedImage( ResourceLoader.loadImage("/tabsel.png") );
			tabBar.setBackLeftImage( ResourceLoader.loadImage("/tabbackleft.png") );
			tabBar.tabBlinkLeftImage = ResourceLoader.loadImage("/tabblinkleft.png");
			tabBar.tabBlinkImage = ResourceLoader.loadImage("/tabblink.png");
			tabBar.tabBackImage = ResourceLoader.loadImage("/tabback.png");			
		} else {
			tabBar.setSelectedLeftImage( ResourceLoader.loadImage("/tabselleft2.png") );
			tabBar.setSelectedImage( ResourceLoader.loadImage("/tabsel2.png") );
			tabBar.setBackLeftImage( ResourceLoader.loadImage("/tabbackleft2.png") );
			tabBar.tabBlinkLeftImage = ResourceLoader.loadImage("/tabblinkleft2.png");
			tabBar.tabBlinkImage = ResourceLoader.loadImage("/tabblink2.png");
			tabBar.tabBackImage = ResourceLoader.loadImage("/tabback2.png");
		}
		
		tabBar.messengerImage = ResourceLoader.loadImage("/wmessenger.png");

		//Form design
		ContainerForm.backgroundImage = ResourceLoader.loadImage("/bg2.png");
		ContainerForm.logoRightImage = ResourceLoader.loadImage("/logDerecha.png");
		
		Theme.logoTopLeft = ResourceLoader.loadImage("/logTopLeft.png");
		Theme.logoTopRepeat = ResourceLoader.loadImage("/logTopRepeat.png");
		Theme.logoRight = ResourceLoader.loadImage("/logDerecha.png");
		ResourceLoader.loadImage("/logTopLeft.png");
		ResourceLoader.loadImage("/logTopRepeat.png");
	}
	
	public static void applyMailTheme(HeaderPanel panel)
	{
		// Sets the mail header panel's artwork, then resets the shared background and Theme logos
		// as applyMainTheme does.
		panel.markerImage = ResourceLoader.loadImage("/mailHeader.png");
		panel.trailingImage = ResourceLoader.loadImage("/MailNodeDef.png");
		panel.spareImage = ResourceLoader.loadImage("/MailNodeSel.png");
		panel.fillImage = ResourceLoader.loadImage("/topMail.png");
		panel.leftEdgeImage = ResourceLoader.loadImage("/topLeftMail.png");
		panel.closeImage = ResourceLoader.loadImage("/mailTitle.png");
		
		ContainerForm.backgroundImage = ResourceLoader.loadImage("/bg2.png");
		
		Theme.logoTopLeft = ResourceLoader.loadImage("/logTopLeft.png");
		Theme.logoTopRepeat = ResourceLoader.loadImage("/logTopRepeat.png");
		Theme.logoRight = ResourceLoader.loadImage("/logDerecha.png");
		ResourceLoader.loadImage("/logTopLeft.png");
		ResourceLoader.loadImage("/logTopRepeat.png");
	}

	//=== Telephone call
	public final void callNumber(String num)
	{
		try {
			// Hands a tel: URI to the platform; a ConnectionNotFoundException is printed and
			// otherwise ignored.
			platformRequest("tel:"+num);
		} catch (ConnectionNotFoundException ex) {
			ex.printStackTrace();
		}
	}
}
