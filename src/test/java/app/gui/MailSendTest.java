package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

import stub.StandInServer;
import unnamed.CaptionField;
import unnamed.GameScreen;
import unnamed.MailMessage;
import unnamed.MidletRunner;
import unnamed.SettingsStore;
import unnamed.StringTable;

/**
 * Writing: an address added to the book and put into To, an attachment, the mail sent and found
 * in the second account's inbox; then a draft saved on leaving and reopened from Drafts, and a
 * mail kept on the phone loaded back with its date and attachment preview.
 */
public class MailSendTest extends AppTest {
    /**
     * Looks up a field of the mail screen by name; a field that is not a CaptionField fails here
     * with a ClassCastException.
     */
    static CaptionField field(ItMobile app, String name) {
        return (CaptionField) AppStart.field(app.mailScreen, name);
    }

    @Test
    public void sendWithAttachmentThenKeepADraft() throws Exception {
        // report.txt is written into this folder so the file browser lists it under c/.
        File c = AppStart.phoneFolder();
        server = StandInServer.start(0, "stubs/server/seed.txt");
        // Bob signs in before the app starts, so he is online to get the newMail notice; the
        // constructor returns only after his roster has ended.
        Peer bob = new Peer(server, "bob@example.com", "bob123");
        final ItMobile app = AppStart.startAtForm(server);
        AppStart.signInToList(app, "alice@example.com", "alice123");
        AppStart.chooseMenu(StringTable.get("Correo"));
        // The seeded inbox must be listed before any menu is chosen.
        MailReadTest.awaitSubjects("Minutes;Photos;Hello;");

        // New mail; To from the address book, after adding Bob to it.
        AppStart.chooseMenu(StringTable.get("NewMail"));
        AppStart.chooseMenu(StringTable.get("AddAddress"));
        MidletRunner.press(AppStart.LEFT_SOFT);
        AppStart.type(app, field(app, "nameField"), "Bob");
        AppStart.type(app, field(app, "addressField"), "bob@example.com");
        MidletRunner.press(AppStart.LEFT_SOFT);
        // The address book then holds exactly one row, Bob, and FIRE on it fills To.
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return MailReadTest.rows().size() == 1;
            }
        }, 5000);
        MidletRunner.press(AppStart.FIRE);
        assertEquals("bob@example.com", field(app, "toField").getText());
        AppStart.type(app, field(app, "subjectField"), "Report");
        AppStart.type(app, field(app, "bodyField"), "Attached.");

        // Attach (alert 46, then the file browser): the chosen file is read into the mail.
        File file = new File(c, "report.txt");
        // Five bytes, compared byte for byte with what the server stores.
        FileOutputStream f = new FileOutputStream(file);
        f.write("12345".getBytes("UTF-8"));
        f.close();
        AppStart.chooseMenu(StringTable.get("AttachFile"));
        AppStart.awaitAlert(46);
        MidletRunner.press(AppStart.LEFT_SOFT);
        // The browser lists the roots: FIRE opens c/, DOWN past the up entry, FIRE chooses the file.
        ProfileSteps.awaitListing("c/", true);
        MidletRunner.press(AppStart.FIRE);
        ProfileSteps.awaitListing("report.txt", true);
        MidletRunner.press(AppStart.DOWN);
        MidletRunner.press(AppStart.FIRE);
        // Back on the mail screen only after the browser has closed and the file has been read.
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return AppStart.menuOf(GameScreen.instance.softMenu) == app.mailScreen;
            }
        }, 5000);
        // Pending events are handled before Send, so the attachment is part of the mail.
        MidletRunner.flush();

        MidletRunner.press(AppStart.LEFT_SOFT);
        assertTrue(server.waitFor("<mailSend to='bob@example.com'", 10000));
        // The mail reaches Bob's inbox after the mailSend element, so the test polls for it.
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return server.mails("bob@example.com", "inbox").size() == 1;
            }
        }, 10000);
        StandInServer.Mail sent = server.mails("bob@example.com", "inbox").get(0);
        assertEquals("Report", sent.subject);
        assertEquals("Attached.", sent.body);
        // Each attachment is an array of name and bytes.
        assertEquals("report.txt", sent.attachments.get(0)[0]);
        assertEquals("12345", new String((byte[]) sent.attachments.get(0)[1], "UTF-8"));
        // Saving to Sent is on here, so Alice's sent folder holds one copy.
        assertEquals(1, server.mails("alice@example.com", "sent").size());
        String line = bob.await("<newMail ");
        // Greater than 0 rather than at least 0, because the line starts with "<newMail " and the
        // subject can never be at index 0.
        assertTrue(line, line.indexOf("subject='Report'") > 0);

        // A new mail left with a subject (ñ takes two bytes): saved as a draft (alert 26, Yes), reopened from Drafts.
        MailReadTest.awaitSubjects("Minutes;Photos;Hello;");
        AppStart.chooseMenu(StringTable.get("NewMail"));
        AppStart.type(app, field(app, "subjectField"), "Plans año");
        // Send with no To: the error (alert 33) returns to the mail, no save-draft question after it.
        MidletRunner.press(AppStart.LEFT_SOFT);
        AppStart.awaitAlert(33);
        MidletRunner.press(AppStart.LEFT_SOFT);
        // No alert is left over, and the mail screen has the soft menu again.
        assertTrue(!AlertQueue.getInstance().alertShowing && AppStart.menuOf(GameScreen.instance.softMenu) == app.mailScreen);
        AppStart.chooseMenu(StringTable.get("Back"));
        AppStart.awaitAlert(26);
        // The right soft key answers Yes.
        MidletRunner.press(AppStart.RIGHT_SOFT);
        MailReadTest.awaitSubjects("Minutes;Photos;Hello;");
        AppStart.chooseMenu(StringTable.get("Folders"));
        // The folders count the saved draft, and a new mail (alert 16, Ok) at once.
        assertEquals("Drafts (0/1)", ((unnamed.ListItem) MailReadTest.rows().elementAt(1)).entries.elementAt(0));
        // Bob sends straight over the protocol; saveSent='false' keeps a copy out of his own sent
        // folder.
        bob.send("<mailSend to='alice@example.com' cc='' subject='Later' body='' saveSent='false' attachments='0'/>");
        AppStart.awaitAlert(16);
        MidletRunner.press(AppStart.RIGHT_SOFT);
        // The total of 4 is the three seeded mails plus Later.
        assertEquals("Inbox (3/4)", ((unnamed.ListItem) MailReadTest.rows().elementAt(0)).entries.elementAt(0));
        // Bob is no longer needed once the notice has arrived.
        bob.close();
        // From Inbox, one DOWN reaches Drafts.
        MidletRunner.press(AppStart.DOWN);
        MidletRunner.press(AppStart.FIRE);
        MailReadTest.awaitSubjects("Plans año;");
        MidletRunner.press(AppStart.FIRE);
        // The draft is open in the editor once the left soft key reads Send.
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return GameScreen.instance.softMenu != null && GameScreen.instance.softMenu.leftCommand != null
                    && StringTable.get("Send").equals(GameScreen.instance.softMenu.leftCommand.label);
            }
        }, 5000);
        assertEquals("Plans año", field(app, "subjectField").getText());

        // A mail kept with its date and an attachment's preview, marked read, loads back whole.
        MailMessage kept = new MailMessage();
        kept.id = "k1";
        kept.date = Calendar.getInstance();
        kept.date.setTime(new Date(1000000000000L));
        // The fourth argument is the preview; it comes back at index 4 of the attachment's array.
        kept.addAttachment(null, "a.png", null, "p");
        // Saved under key "k" with flag 0; the load below uses the same key and flag.
        SettingsStore.saveMail("k", kept, (byte) 0);
        // The mail is rewritten by its id "k1" between saving and loading; the loaded mail is
        // read.
        SettingsStore.rewriteMail("k1");
        Vector back = SettingsStore.loadSavedMails("k", (byte) 0, "k");
        assertEquals(1, back.size());
        kept = (MailMessage) back.elementAt(0);
        // The date is kept to the millisecond.
        assertEquals(1000000000000L, kept.date.getTime().getTime());
        assertTrue(kept.read);
        assertEquals("p", ((Object[]) kept.attachments.elementAt(0))[4]);
    }
}
