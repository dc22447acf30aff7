package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import stub.StandInServer;
import unnamed.ContainerForm;
import unnamed.GameScreen;
import unnamed.HeaderPanel;
import unnamed.MidletRunner;
import unnamed.SectionedList;
import unnamed.StringTable;

/** The inbox from the server, a mail read and marked read, deleting into the trash and from it. */
public class MailReadTest extends AppTest {
    /** The rows of the list on the screen (a mail view: header strip over a form with the list). */
    static Vector rows() {
        HeaderPanel panel = (HeaderPanel) GameScreen.instance.screen;
        // The list is the second item of the form.
        return ((SectionedList) ((ContainerForm) panel.content).getItemAt(1)).getAllItems();
    }

    /** The subjects of the mail rows shown, separated by ';'. */
    static String subjects() {
        // Until the mail view shows, this returns no subjects, so waits keep polling instead of
        // failing on the cast.
        if (!(GameScreen.instance.screen instanceof HeaderPanel)) {
            return "";
        }
        String s = "";
        Vector rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.elementAt(i) instanceof MailScreen.MailRow) {
                // Only mail rows count; every subject ends with ';', so an empty folder gives "".
                s += ((MailScreen.MailRow) rows.elementAt(i)).header.subject + ";";
            }
        }
        return s;
    }

    static void awaitSubjects(final String expected) throws InterruptedException {
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                // Also waits for no alert, so the key presses that follow reach the list and not
                // an alert.
                return expected.equals(subjects()) && !AlertQueue.getInstance().alertShowing;
            }
        }, 10000);
    }

    @Test
    public void readMarkAndDeleteIntoAndFromTrash() throws Exception {
        server = StandInServer.start(0, "stubs/server/seed.txt");
        final ItMobile app = AppStart.startAtForm(server);
        AppStart.signInToList(app, "alice@example.com", "alice123");

        // The main menu opens the inbox: newest first, the read one without the unread mark.
        AppStart.chooseMenu(StringTable.get("Correo"));
        awaitSubjects("Minutes;Photos;Hello;");
        // Minutes, the newest, is the read one, and Photos is unread.
        assertTrue(((MailScreen.MailRow) rows().elementAt(0)).header.read);
        assertFalse(((MailScreen.MailRow) rows().elementAt(1)).header.read);

        // FIRE on Photos opens it; it is then marked read on the server.
        MidletRunner.press(AppStart.DOWN);
        MidletRunner.press(AppStart.FIRE);
        assertTrue(server.waitFor("<mailMarkRead id='m2'/>", 10000));
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                // Index 1 is Photos in either order, as the middle of three. A form with more than
                // five items is the mail's own view, not the list.
                return server.mails("alice@example.com", "inbox").get(1).read
                    && GameScreen.instance.screen instanceof HeaderPanel
                    && ((HeaderPanel) GameScreen.instance.screen).content instanceof ContainerForm
                    && ((ContainerForm) ((HeaderPanel) GameScreen.instance.screen).content).getItemCount() > 5;
            }
        }, 10000);

        // Delete (alert 18, Yes): outside trash it moves to the trash.
        AppStart.chooseMenu(StringTable.get("Delete"));
        AppStart.awaitAlert(18);
        MidletRunner.press(AppStart.RIGHT_SOFT);
        awaitSubjects("Minutes;Hello;");
        // Moved, not deleted: m2 is now the first mail in the trash.
        assertEquals("m2", server.mails("alice@example.com", "trash").get(0).id);

        // In the trash, the marked mail is deleted for good (alert 17).
        AppStart.chooseMenu(StringTable.get("Folders"));
        // Four DOWNs from the first folder reach the trash.
        for (int i = 0; i < 4; i++) {
            MidletRunner.press(AppStart.DOWN);
        }
        MidletRunner.press(AppStart.FIRE);
        awaitSubjects("Photos;");
        // Deleting for good acts on marked mails, so the mail is marked first.
        AppStart.chooseMenu(StringTable.get("Mark"));
        AppStart.chooseMenu(StringTable.get("DeleteMarked"));
        AppStart.awaitAlert(17);
        MidletRunner.press(AppStart.RIGHT_SOFT);
        assertTrue(server.waitFor("<mailDelete id='m2'/>", 10000));
        // An empty string means no mail rows are shown.
        awaitSubjects("");
        assertEquals(0, server.mails("alice@example.com", "trash").size());
    }
}
