package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.StandInServer;
import unnamed.CaptionField;
import unnamed.GameScreen;
import unnamed.MidletRunner;

/**
 * Text entry follows the native-input choice: off, a field is typed in place with multi-tap and
 * the edit menu's Ok (command 55) ends the edit; on, the field is typed in the phone's TextBox
 * (TextInputScreen).
 */
public class TextEntryTest extends AppTest {
    @Test
    public void typedInPlaceThenThroughTheTextBox() throws Exception {
        server = StandInServer.start(0, "stubs/server/seed.txt");
        final ItMobile app = AppStart.startAtForm(server);
        final CaptionField user = app.session.loginFields[0];
        // Native input is turned off before focusing, so FIRE edits the field in place.
        app.session.setNativeInput(false);
        // Emptied first, so only the typed letters are checked.
        user.setText("");
        AppStart.focus(user);
        MidletRunner.press(AppStart.FIRE);
        assertTrue(user.isEditing());
        assertSame(app.session, AppStart.menuOf(GameScreen.instance.softMenu));
        assertEquals(55, GameScreen.instance.softMenu.leftCommand.commandId);
        // 2, 2 2 (b after a pause), 9 9 9 (y): a, b, y as the keys cycle
        MidletRunner.press('2');
        // Each pause must outlast the multi-tap timeout: it commits the letter, so the next press
        // of the same key starts a new one.
        Thread.sleep(1500);
        MidletRunner.press('2');
        MidletRunner.press('2');
        Thread.sleep(1500);
        MidletRunner.press('9');
        MidletRunner.press('9');
        MidletRunner.press('9');
        Thread.sleep(1500);
        MidletRunner.press(AppStart.LEFT_SOFT); // Ok
        assertTrue(!user.isEditing());
        // Only the letters are checked, not their case.
        assertEquals("aby", user.getText().toLowerCase());
        assertEquals(2, GameScreen.instance.softMenu.rightCommand.commandId); // the form's own keys again
        // The edit menu's Symbols: Insert puts a symbol at the caret, Cancel none; the form comes back still edited.
        MidletRunner.press(AppStart.FIRE);
        MidletRunner.press(AppStart.RIGHT_SOFT);
        MidletRunner.press(AppStart.LEFT_SOFT); // Insert
        MidletRunner.press(AppStart.RIGHT_SOFT);
        MidletRunner.press(AppStart.RIGHT_SOFT); // Cancel
        assertTrue(user.isEditing() && user.getText().length() == 4);
        assertEquals(55, GameScreen.instance.softMenu.leftCommand.commandId);
        MidletRunner.press(AppStart.LEFT_SOFT);
        // The password is typed in place masked: its editor is a password one (inputType 2).
        AppStart.focus(app.session.passwordFields[0]);
        MidletRunner.press(AppStart.FIRE);
        // The field read back is a boxed Byte, so the expected value must be a byte too: an int 2
        // would not equal it.
        assertEquals((byte) 2, AppStart.field(AppStart.field(app.session.passwordFields[0], "editor"), "inputType"));
        MidletRunner.press(AppStart.LEFT_SOFT);

        // Native input on again: FIRE opens the phone's text box, whose text comes back.
        app.session.setNativeInput(true);
        // With native input on, the text goes through the phone's text box.
        AppStart.type(app, user, "alice@example.com");
    }
}
