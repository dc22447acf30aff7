package app.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import stub.StandInServer;
import unnamed.GameScreen;
import unnamed.MenuList;
import unnamed.MidletRunner;
import unnamed.Widget;

/** Starts the real ItMobile in Headless MicroEmulator with a JAD whose Servers the test names. */
final class AppStart {
    /**
     * Key codes given to MidletRunner.press. The negative values are the navigation, fire and soft
     * keys.
     */
    static final int FIRE = -5, DOWN = -2, UP = -1, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private AppStart() {
    }

    static ItMobile start(String servers, String... extraArgs) throws IOException {
        MidletRunner.start(ItMobile.class.getName(), jad(servers).getPath(), extraArgs);
        // Waits until the canvas is shown before tests press keys.
        MidletRunner.awaitShown(GameScreen.instance);
        return ItMobile.getInstance();
    }

    /** A JAD for ItMobile whose Servers the test names. */
    static File jad(String servers) throws IOException {
        File jad = File.createTempFile("ItMobile", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        // MIDlet-1 is name, icon and class, with the icon left empty. Servers is written on one
        // line, because the app splits it on ';'.
        out.write(("MIDlet-1: ItMobile,,app.gui.ItMobile\nMIDlet-Name: ItMobile\n"
            + "MIDlet-Vendor: ItMobile\nMIDlet-Version: 1.0.0\nServers: " + servers + "\n").getBytes("UTF-8"));
        out.close();
        return jad;
    }

    /** A local port that refuses connections. */
    static int deadPort() throws IOException {
        // Port 0 lets the system choose a free port. Once closed, connections to it are refused.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /** Waits until the condition's field holds, polling the event queue. */
    static void await(Check check, long millis) throws InterruptedException {
        // On time-out, the error lists the alert state, queue and soft menu to show what held the
        // screen.
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                AlertParams a = AlertQueue.getInstance().currentAlert;
                throw new AssertionError("timed out; alert showing " + AlertQueue.getInstance().alertShowing + ", type "
                    + (a == null ? "none" : String.valueOf(a.getType())) + ", queued " + AlertQueue.getInstance().alertQueue.size()
                    + (AlertQueue.getInstance().alertQueue.size() > 0 ? " (type " + ((AlertParams) AlertQueue.getInstance().alertQueue.elementAt(0)).getType() + ": " + ((AlertParams) AlertQueue.getInstance().alertQueue.elementAt(0)).getMessage() + ")" : "")
                    + ", soft menu " + GameScreen.instance.softMenu + ", current " + MidletRunner.display().getCurrent());
            }
            // Polls every 50 ms.
            Thread.sleep(50);
        }
    }

    /** Starts against the server and waits for the login form. */
    static ItMobile startAtForm(StandInServer server, String... extraArgs) throws Exception {
        // One server, so UploadService allows 3 attempts before the error.
        final ItMobile app = AppStart.start("127.0.0.1:" + server.port(), extraArgs);
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                // The form's own soft keys: the splash screen's have a right command too.
                return app.session != null && app.session.loginFields != null
                    && menuOf(GameScreen.instance.softMenu) == app.session && GameScreen.instance.softMenu.rightCommand != null;
            }
        }, 10000);
        return app;
    }

    /**
     * Types the address and password into the form's fields through the phone's text box and
     * chooses Login (right soft key).
     */
    static void signIn(ItMobile app, String user, String password) throws Exception {
        type(app, app.session.loginFields[0], user);
        type(app, app.session.passwordFields[0], password);
        MidletRunner.press(RIGHT_SOFT);
    }

    /** Moves the focus down the form to the widget (from the top, up first). */
    static void focus(Widget widget) {
        // At most 12 presses each way. Going up first means the pass down starts from the top, so
        // a form with more stops than that fails.
        for (int i = 0; i < 12 && !widget.focused; i++) {
            MidletRunner.press(UP);
        }
        for (int i = 0; i < 12 && !widget.focused; i++) {
            MidletRunner.press(DOWN);
        }
        if (!widget.focused) {
            throw new AssertionError("cannot focus " + widget);
        }
    }

    /**
     * FIRE on the field opens the native TextBox (MainScreen.editField); the text is set there
     * and its OK command sent, as the phone does.
     */
    static void type(ItMobile app, final unnamed.CaptionField field, final String text) throws Exception {
        type(app, field, text, text);
    }

    /** As type, waiting for the field to show shown (what the screen makes of the text). */
    static void type(ItMobile app, final unnamed.CaptionField field, String text, final String shown) throws Exception {
        focus(field);
        MidletRunner.press(FIRE);
        await(new Check() {
            public boolean holds() {
                return MidletRunner.display().getCurrent() instanceof TextBox;
            }
        }, 10000);
        TextBox box = (TextBox) MidletRunner.display().getCurrent();
        // Set on the TextBox directly, as if typed on the phone.
        box.setString(text);
        command(box, Command.OK);
        await(new Check() {
            public boolean holds() {
                // Waits for the canvas to be current again, so the next key press reaches the
                // form, not the TextBox.
                return shown.equals(field.getText()) && MidletRunner.display().getCurrent() == GameScreen.instance;
            }
        }, 5000);
        MidletRunner.flush();
    }

    /** Ticks the check box through the widgets: focus and FIRE. */
    static void tick(unnamed.CheckBoxItem box) {
        focus(box);
        // FIRE only when unticked; a ticked box is left as it is.
        if (!box.isChecked()) {
            MidletRunner.press(FIRE);
        }
        if (!box.isChecked()) {
            throw new AssertionError("not ticked");
        }
    }

    /** Signs in and waits for the contact list of the account. */
    static void signInToList(final ItMobile app, String user, String password) throws Exception {
        signIn(app, user, password);
        awaitContactList(app);
    }

    /** Waits until the contact list is shown with its rows. */
    static void awaitContactList(final ItMobile app) throws InterruptedException {
        await(new Check() {
            public boolean holds() {
                // No alert may be showing, or the next keys would go to the alert.
                return app.session.contactsPage != null && app.session.contactsPage.getItemCount() > 0
                    && GameScreen.instance.softMenu == app.session.contactMenu && !AlertQueue.getInstance().alertShowing;
            }
        }, 10000);
    }

    /** Waits until an alert of the type is showing. */
    static void awaitAlert(final int type) throws InterruptedException {
        await(new Check() {
            public boolean holds() {
                AlertParams a = AlertQueue.getInstance().currentAlert;
                // The alert must also own the soft menu, so key presses reach it.
                return AlertQueue.getInstance().alertShowing && a != null && a.getType() == type
                    && menuOf(GameScreen.instance.softMenu) instanceof AlertScreen;
            }
        }, 10000);
        MidletRunner.flush();
    }

    /** The listener of a soft menu (the screen whose keys these are), or null. */
    static Object menuOf(MenuList menu) {
        if (menu == null) {
            return null;
        }
        return field(menu, "listener");
    }

    /** A private field of the object (the screens and widgets keep theirs private), from its class or a superclass. */
    static Object field(Object o, String name) {
        // The nearest class declaring the name wins.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // declared higher up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name + " in " + o.getClass());
    }

    /** The commands added to the displayable. */
    static Vector commands(Displayable d) {
        try {
            // getCommands is reached by reflection.
            Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            return (Vector) getCommands.invoke(d);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sends the displayable's command of the type (Command.OK, BACK, ...), as the phone does. */
    static void command(Displayable d, int type) {
        Vector commands = commands(d);
        // The first command of the type is sent.
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getCommandType() == type) {
                MidletRunner.display().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command of type " + type + " on " + d);
    }

    /**
     * The phone's folder file:///c/ in a new user.home: MicroEmulator's JSR-75 file system
     * (--impl org.microemu.cldc.file.FileSystem) maps it to user.home/.microemulator/filesystem/c.
     * The stand-in server stores uploads in home/uploads.
     */
    static File phoneFolder() throws IOException {
        File home = java.nio.file.Files.createTempDirectory("itmobile-home").toFile();
        // Changes user.home for the whole test JVM, not just this test.
        System.setProperty("user.home", home.getPath());
        System.setProperty("standin.uploads", new File(home, "uploads").getPath());
        File c = new File(home, ".microemulator/filesystem/c");
        c.mkdirs();
        return c;
    }

    /**
     * From the contact list: Exit (left soft key) asks with alert 19; its menu entries are
     * chosen with the right soft key, DOWN and FIRE: 0 sign out and exit, 1 sign out, forget me and
     * exit. The last FIRE ends the MIDlet, so it is not flushed.
     */
    static void exitFromMainMenu(int entry) throws Exception {
        MidletRunner.press(LEFT_SOFT);
        awaitAlert(19);
        // The right soft key opens the alert's menu of choices.
        MidletRunner.press(RIGHT_SOFT);
        for (int i = 0; i < entry; i++) {
            MidletRunner.press(DOWN);
        }
        // The last FIRE goes straight to the display, because press would flush a MIDlet that has
        // ended.
        org.microemu.DisplayAccess last = MidletRunner.display();
        last.keyPressed(FIRE);
        last.keyReleased(FIRE);
    }

    /** Waits until the MIDlet has ended. */
    static void awaitEnded(final ItMobile app) throws InterruptedException {
        await(new Check() {
            public boolean holds() {
                // Ended once another MIDlet, or none, is current.
                return org.microemu.MIDletBridge.getCurrentMIDlet() != app;
            }
        }, 10000);
    }

    /**
     * Opens the soft menu (right soft key) and chooses the item with the label: DOWN until it is
     * the selected one, then FIRE.
     */
    static void chooseMenu(String label) throws Exception {
        // Read before RIGHT_SOFT opens it.
        MenuList menu = GameScreen.instance.softMenu;
        MidletRunner.press(RIGHT_SOFT);
        Vector v = (Vector) field(menu, "items");
        // One pass more than the item count, so every item is checked even when nothing starts
        // selected.
        for (int i = 0; i <= v.size(); i++) {
            int s = ((Integer) field(menu, "selected")).intValue();
            // A negative selection means no item is selected yet.
            if (s >= 0 && label.equals(((unnamed.CommandItem) v.elementAt(s)).label)) {
                MidletRunner.press(FIRE);
                return;
            }
            MidletRunner.press(DOWN);
        }
        throw new AssertionError("no menu item " + label);
    }

    interface Check {
        boolean holds();
    }
}
