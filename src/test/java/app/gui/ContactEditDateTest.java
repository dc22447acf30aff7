package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import stub.StandInServer;
import unnamed.CaptionField;
import unnamed.MidletRunner;
import unnamed.StringTable;

/** Editing a contact: a birthday that is not a date is refused and nothing is sent. */
public class ContactEditDateTest extends AppTest {
    @Test
    public void anInvalidBirthdayIsRefused() throws Exception {
        server = StandInServer.start(0, "stubs/server/seed.txt");
        final ItMobile app = AppStart.startAtForm(server);
        AppStart.signInToList(app, "alice@example.com", "alice123");
        Contacts.choose(app, 0, 1);
        // Typing starts only once the edit form shows the seeded birthday, so the new text
        // replaces a value that has already loaded.
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return Contacts.screen() instanceof ContactEditForm
                    && "02/11/1985".equals(((CaptionField) AppStart.field(Contacts.screen(), "birthdayField")).getText());
            }
        }, 10000);
        AppStart.type(app, (CaptionField) AppStart.field(Contacts.screen(), "birthdayField"), "31-12-1990");
        MidletRunner.press(AppStart.LEFT_SOFT); // Save
        AppStart.awaitAlert(2);
        assertEquals(StringTable.get("InvalidDate"), AlertQueue.getInstance().currentAlert.getMessage());
        // The 300 ms wait checks that nothing arrives: a false result means no update was sent in
        // that time.
        assertFalse(server.waitFor("<updateContact", 300));
    }
}
