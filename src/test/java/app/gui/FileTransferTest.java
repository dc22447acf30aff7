package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import stub.StandInServer;
import unnamed.MidletRunner;

/**
 * Bob offers two files: Alice accepts the first into a folder (the emulator's file system under
 * a temporary user.home), where it is written; she declines the second and Bob is told. With a
 * stored start folder the browser opens there, and going up from it lists the roots.
 */
public class FileTransferTest extends AppTest {
    @Test
    public void acceptedFileIsWrittenIntoTheFolderAndADeclinedOneIsNot() throws Exception {
        File c = AppStart.phoneFolder();
        // The sub folder gives the browser a sub/ row to wait for when it later starts in c/.
        new File(c, "sub").mkdir();
        server = StandInServer.start(0, "stubs/server/seed.txt");
        // The browser and the write both need the emulator's file system implementation.
        final ItMobile app = AppStart.startAtForm(server, "--impl", "org.microemu.cldc.file.FileSystem");
        Peer bob = new Peer(server, "bob@example.com", "bob123");
        AppStart.signInToList(app, "alice@example.com", "alice123");

        // Accept (right soft key), FIRE on the first root (c/), Options > Choose.
        bob.send("<file chat='c1' with='alice@example.com' name='note.txt' data='SGVsbG8='/>");
        AppStart.awaitAlert(9);
        MidletRunner.press(AppStart.RIGHT_SOFT);
        ProfileSteps.awaitListing("c/", true);
        MidletRunner.press(AppStart.FIRE);
        // A fixed pause for the folder to open, since nothing is awaited before Options.
        Thread.sleep(500);
        MidletRunner.press(AppStart.RIGHT_SOFT);
        MidletRunner.press(AppStart.FIRE);
        // The server numbers offered files: this first one is f1 and the next is f2.
        assertTrue(server.waitFor("<acceptFile id='f1'", 10000));
        final File saved = new File(c, "note.txt");
        // Waits for all five bytes, not just for the file to exist, which may happen first.
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return saved.length() == 5;
            }
        }, 10000);
        assertEquals("Hello", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

        // Decline (left soft key): Bob is told, nothing is written.
        bob.send("<file chat='c1' with='alice@example.com' name='other.txt' data='QUI='/>");
        AppStart.awaitAlert(9);
        MidletRunner.press(AppStart.LEFT_SOFT);
        String declined = bob.await("<fileDeclined ");
        assertTrue(declined, declined.contains("id='f2'") && declined.contains("by='alice@example.com'"));
        assertFalse(new File(c, "other.txt").exists());

        // The "Path" record store holds the start folder; two bytes store "c/" with no terminator.
        RecordStore stored = RecordStore.openRecordStore("Path", true);
        stored.addRecord("c/".getBytes(), 0, 2);
        stored.closeRecordStore();
        bob.send("<file chat='c1' with='alice@example.com' name='third.txt' data='QUI='/>");
        AppStart.awaitAlert(9);
        MidletRunner.press(AppStart.RIGHT_SOFT);
        ProfileSteps.awaitListing("sub/", true);
        // FIRE here goes up from c/, so the roots are listed again.
        MidletRunner.press(AppStart.FIRE);
        ProfileSteps.awaitListing("c/", true);
        bob.close();
    }
}
