package app.gui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.StandInServer;
import unnamed.CaptionField;
import unnamed.MidletRunner;

/** A contact's profile comes from the server; an edited phone goes to it and comes back. */
public class ContactProfileTest extends AppTest {
    @Test
    public void theProfileIsFilledAndAnEditedPhoneComesBack() throws Exception {
        server = StandInServer.start(0, "stubs/server/seed.txt");
        final ItMobile app = AppStart.startAtForm(server);
        AppStart.signInToList(app, "alice@example.com", "alice123");

        // Bob (row 0): View info
        ContactScreen profile = Contacts.openProfile(app, 0);
        // Opening the profile asks the server for it by the contact's id.
        assertTrue(server.waitFor("<profile id='bob@example.com'/>", 1000));
        String shown = Contacts.profileValues(profile);
        // The ';' after each value stops "5559876" from matching the start of a longer number.
        assertTrue(shown, shown.contains("Bob;") && shown.contains("Jones;") && shown.contains("5559876;")
            && shown.contains("Lisbon;") && shown.contains("02/11/1985;"));
        MidletRunner.press(AppStart.LEFT_SOFT); // Close
        AppStart.awaitContactList(app);

        // Edit: a new phone, Save
        Contacts.choose(app, 0, 1);
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                // The fields take FIRE once the profile has arrived (their listener is set then).
                Object phone = Contacts.screen() instanceof ContactEditForm ? AppStart.field(Contacts.screen(), "phoneField") : null;
                return phone != null && "5559876".equals(((CaptionField) phone).getText())
                    && AppStart.field(phone, "listener") != null;
            }
        }, 10000);
        // Typing needs FIRE on the field, and FIRE works only after the wait above.
        AppStart.type(app, (CaptionField) AppStart.field(Contacts.screen(), "phoneField"), "5550000");
        MidletRunner.press(AppStart.LEFT_SOFT); // Save
        // The update carries only the edited phone, not the whole profile.
        assertTrue(server.waitFor("<updateContact id='bob@example.com' phone='5550000'/>", 5000));
        AppStart.awaitContactList(app);

        // A freshly loaded profile shows that the phone was stored on the server.
        shown = Contacts.profileValues(Contacts.openProfile(app, 0));
        assertTrue(shown, shown.contains("5550000;"));
    }
}
