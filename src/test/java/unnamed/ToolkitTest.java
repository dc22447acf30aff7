package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The toolkit on the real GameScreen under MicroEmulator: a form painted by RenderLoop, focus,
 * a check box, multi-tap typing, the soft-key menu and a sectioned list with nothing selected.
 */
public class ToolkitTest {
    /**
     * These are raw key codes, not Canvas game-action constants such as Canvas.FIRE.
     */
    private static final int FIRE = -5, DOWN = -2, UP = -1, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * One host MIDlet serves the whole class, and each test installs its own parent on the shared
     * GameScreen.instance.
     */
    @BeforeClass
    public static void startHost() {
        MidletRunner.start(ToolkitHost.class.getName(), null);
        MidletRunner.awaitShown(GameScreen.instance);
    }

    @AfterClass
    public static void stopHost() {
        MidletRunner.stop();
    }

    /**
     * Sleeps so the render thread can paint, then calls flush before any pixel is read.
     */
    private static void waitPainted(long ms) throws InterruptedException {
        Thread.sleep(ms);
        MidletRunner.flush();
    }

    @Test
    public void formIsPaintedAndTakesFocusTicksAndMultiTap() throws Exception {
        ContainerForm form = new ContainerForm(null, false, true, (byte) 1, false);
        CaptionField field = new CaptionField("Name", 0, GameScreen.instance.getSideWidth(), null);
        CheckBoxItem box = new CheckBoxItem("Save password", 0, GameScreen.instance.getSideWidth(),
            FontCatalog.defaultFont);
        form.add(new LabelItem("Sign in", 0, -1, FontCatalog.defaultFont, false), true, false, 0, 0);
        form.add(field, true, true, 0, 0);
        form.add(box, true, true, 0, 0);
        form.layout();
        GameScreen.instance.setParent(new Theme("Title", null, form));
        waitPainted(400);
        // RenderLoop painted the theme's title bar and the form: neither is plain white.
        int painted = 0;
        // Samples column 10 of the top 60 rows; masking with 0xFFFFFF drops the alpha byte, so
        // only the colour is compared with white.
        for (int y = 0; y < 60; y++) {
            if ((MidletRunner.pixel(10, y) & 0xFFFFFF) != 0xFFFFFF) {
                painted++;
            }
        }
        assertTrue("title bar painted", painted > 0);
        // After layout the field holds the focus, not the label above it.
        assertTrue(field.focused);

        MidletRunner.press(DOWN);
        assertFalse(field.focused);
        assertTrue(box.focused);
        MidletRunner.press(FIRE);
        assertTrue(box.isChecked());

        MidletRunner.press(UP);
        assertTrue(field.focused);
        // With native input off, FIRE starts typing in the field itself and the last FIRE ends it.
        CaptionField.nativeInputDisabled = true;
        MidletRunner.press(FIRE);
        // Three quick presses of 2 cycle a, b, c, so the text is the one letter c.
        MidletRunner.press('2');
        MidletRunner.press('2');
        MidletRunner.press('2');
        MidletRunner.press(FIRE);
        assertEquals("c", field.getText());
    }

    @Test
    public void multiTapPauseStartsANewLetter() throws Exception {
        ContainerForm form = new ContainerForm(null, false, true, (byte) 1, false);
        CaptionField field = new CaptionField(null, 0, GameScreen.instance.getSideWidth(), null);
        form.add(field, true, true, 0, 0);
        form.layout();
        GameScreen.instance.setParent(new Theme(form));
        CaptionField.nativeInputDisabled = true;
        MidletRunner.press(FIRE);
        MidletRunner.press('2');
        MidletRunner.press('2');
        // This is longer than the multi-tap pause. The two presses of 2 gave b and this 2 starts a
        // new a; 3 gives d and 4 gives g; delete removes g, leaving bad.
        Thread.sleep(1300);
        MidletRunner.press('2');
        MidletRunner.press('3');
        MidletRunner.press('4');
        MidletRunner.press(-204); // the phone's delete key
        MidletRunner.press(FIRE);
        assertEquals("bad", field.getText());
    }

    /** Records the commands a MenuList fires. */
    static final class Recorder implements CommandListener {
        StringBuffer fired = new StringBuffer();

        public void onCommand(MenuList source, byte commandId) {
            fired.append(commandId).append(' ');
        }
    }

    @Test
    public void softKeysMenuAndShortcuts() throws Exception {
        Recorder recorder = new Recorder();
        MenuList menu = new MenuList(recorder);
        // Ids 1, 10, 11 and 12 are what Recorder logs. The byte before each id is the digit key
        // that fires it, 3 and 5 below.
        menu.leftCommand = new CommandItem(null, "Ok", null, null, (byte) -1, (byte) 1);
        menu.addItem(null, "First", null, null, (byte) -1, (byte) 10);
        int hidden = menu.addItem(null, "Hidden", null, null, (byte) 3, (byte) 11);
        menu.addItem(null, "Third", null, null, (byte) 5, (byte) 12);
        menu.hideItem(hidden);
        ContainerForm form = new ContainerForm(null, false, true, (byte) 1, false);
        form.add(new LabelItem("Menu", 0, -1, FontCatalog.defaultFont, false), true, false, 0, 0);
        GameScreen.instance.setParent(new Theme(form));
        GameScreen.instance.softMenu = menu;

        MidletRunner.press(LEFT_SOFT);
        assertEquals("1 ", recorder.fired.toString());
        // A hidden item's shortcut does nothing; a visible one fires.
        MidletRunner.press('3');
        MidletRunner.press('5');
        assertEquals("1 12 ", recorder.fired.toString());
        // With no right command the right soft key opens the menu; DOWN and FIRE choose.
        MidletRunner.press(RIGHT_SOFT);
        assertTrue(GameScreen.instance.currentScreen == menu);
        MidletRunner.press(DOWN);
        // One DOWN moves the selection past the hidden item to Third, so FIRE fires 12 and closes
        // the menu.
        MidletRunner.press(FIRE);
        assertEquals("1 12 12 ", recorder.fired.toString());
        assertTrue(GameScreen.instance.currentScreen == null);
        // The left soft key does not fire while the menu is open.
        MidletRunner.press(RIGHT_SOFT);
        MidletRunner.press(LEFT_SOFT);
        assertEquals("1 12 12 ", recorder.fired.toString());
        // Pressed again, the right soft key closes the menu without firing.
        MidletRunner.press(RIGHT_SOFT);
        assertTrue(GameScreen.instance.currentScreen == null);
        // Reset, since every test shares GameScreen.instance.
        GameScreen.instance.softMenu = null;
    }

    @Test
    public void sectionedListWithNothingSelected() {
        SectionedList list = new SectionedList(null, null, true);
        list.appendSection("", "", false);
        // An empty section: the selection is past its end, and activate runs no item.
        list.activate();
        list.addItem("", new ListItem(null, false, 1));
        // Cleared, with no section added again: nothing is selected.
        list.clearAll();
        assertNull(list.getSelectedItem());
        list.activate();
        assertNull(list.getSelectedSection());
    }
}
