package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.StandInServer;
import unnamed.CacheRegistry;
import unnamed.CaptionField;
import unnamed.CheckBoxItem;
import unnamed.GameScreen;
import unnamed.MidletRunner;
import unnamed.SoundPlayer;

/**
 * Settings from the main menu: boxes unticked on the chat, mail and general tabs are saved,
 * applied (masks, native input, save-sent, online notice), shown again on reopening, and the
 * changed notification flags reach the server; Back leaves without saving. Start in Hotmail
 * opens the inbox at sign-in.
 */
public class SettingsTest extends AppTest {
    @Test
    public void savedSettingsAreAppliedShownAgainAndSentToTheServer() throws Exception {
        server = StandInServer.start(0, "stubs/server/seed.txt");
        final ItMobile app = AppStart.startAtForm(server);
        AppStart.signInToList(app, "alice@example.com", "alice123");

        ConfigurationScreen settings = openSettings(app);
        // Opened on the chat tab: sound and SMS off.
        untick(box(settings, "messengerSound"));
        untick(box(settings, "messengerNotifyImSms"));
        // The mail tab: notifications off clear the dependent boxes and lock them.
        MidletRunner.press(AppStart.RIGHT);
        untick(box(settings, "hotmailSaveSent"));
        untick(box(settings, "hotmailTurnOnNotifications"));
        // Turning notifications off has cleared the sound box.
        assertFalse(box(settings, "hotmailSound").isChecked());
        AppStart.focus(box(settings, "hotmailSound"));
        MidletRunner.press(AppStart.FIRE);
        // FIRE on the locked box does not tick it.
        assertFalse("locked while notifications are off", box(settings, "hotmailSound").isChecked());
        // The general tab: the phone's own text input off.
        MidletRunner.press(AppStart.RIGHT);
        untick(box(settings, "nativeTextInput"));
        MidletRunner.press(AppStart.LEFT_SOFT); // Save
        AppStart.awaitContactList(app);

        assertEquals(1, mask("normalMask")); // vibrate only
        // The high-priority mask is 0 after the changes above.
        assertEquals(0, mask("highPriorityMask"));
        assertTrue(CaptionField.nativeInputDisabled);
        assertFalse(app.mailScreen.saveSent);
        // The online notice's box was not touched, so it stays on.
        assertTrue(CacheRegistry.config.notifyOnline);
        assertTrue(server.waitFor("<setting name='notifyImSms' value='false'", 5000));
        assertTrue(server.waitFor("<setting name='turnOnNotifications' value='false'", 5000));
        assertEquals("false", server.setting("alice@example.com", "notifyImSms"));
        // notifyEmailSms is also false on the server, although its box was not touched here.
        assertEquals("false", server.setting("alice@example.com", "notifyEmailSms"));

        // Reopened: the saved values; a change left with Back is not saved.
        settings = openSettings(app);
        assertFalse(box(settings, "messengerSound").isChecked());
        assertTrue(box(settings, "messengerVibrate").isChecked());
        assertFalse(box(settings, "hotmailTurnOnNotifications").isChecked());
        assertFalse(box(settings, "nativeTextInput").isChecked());
        // Ticked again, then left with Back: the mask is still 1 and the box stays unticked when
        // reopened.
        AppStart.focus(box(settings, "messengerSound"));
        MidletRunner.press(AppStart.FIRE);
        MidletRunner.press(AppStart.RIGHT_SOFT); // Back
        AppStart.awaitContactList(app);
        assertEquals(1, mask("normalMask"));
        settings = openSettings(app);
        assertFalse(box(settings, "messengerSound").isChecked());

        // Start in Hotmail (general tab, the row above Spaces): the next sign-in opens the inbox.
        MidletRunner.press(AppStart.RIGHT);
        MidletRunner.press(AppStart.RIGHT);
        AppStart.focus((unnamed.Widget) AppStart.field(settings, "serviceList"));
        MidletRunner.press(AppStart.FIRE);
        // Two UPs from the current entry reach Start in Hotmail.
        MidletRunner.press(AppStart.UP);
        MidletRunner.press(AppStart.UP);
        MidletRunner.press(AppStart.FIRE);
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return GameScreen.instance.currentScreen == null; // the list has closed
            }
        }, 5000);
        MidletRunner.press(AppStart.LEFT_SOFT); // Save
        AppStart.awaitContactList(app);
        // Disconnect, then sign in from the form; the inbox opens instead of the contact list.
        AppStart.chooseMenu(unnamed.StringTable.get("Disconnect"));
        MidletRunner.press(AppStart.RIGHT_SOFT); // Sign in: the form keeps the fields
        MailReadTest.awaitSubjects("Minutes;Photos;Hello;");
    }

    /** The main menu (right soft key), its entry Settings. */
    static ConfigurationScreen openSettings(ItMobile app) throws Exception {
        return (ConfigurationScreen) openMainMenuEntry("Configuration");
    }

    /** Opens the main menu and chooses the entry of the string key; returns the listener of the soft menu then. */
    static Object openMainMenuEntry(String key) throws Exception {
        AppStart.chooseMenu(unnamed.StringTable.get(key));
        return AppStart.menuOf(GameScreen.instance.softMenu);
    }

    static CheckBoxItem box(ConfigurationScreen settings, String name) {
        return (CheckBoxItem) AppStart.field(settings, name);
    }

    /**
     * Fails if the box was already unticked, so each setting is sure to go from on to off.
     */
    static void untick(CheckBoxItem box) {
        AppStart.focus(box);
        assertTrue(box.isChecked());
        MidletRunner.press(AppStart.FIRE);
        assertFalse(box.isChecked());
    }

    static int mask(String name) {
        // Read by reflection, so the field must hold an Integer.
        return ((Integer) AppStart.field(SoundPlayer.instance, name)).intValue();
    }
}
