package app.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import stub.StandInServer;
import unnamed.GameScreen;
import unnamed.MidletRunner;
import unnamed.PendingUpload;

/**
 * A failed upload: the server's description is shown and Retry sends the same picture again.
 * The picture is emptied after it was chosen, so the server refuses it.
 */
public class SpacesUploadRetryTest extends AppTest {
    @Test
    public void aFailedUploadIsRetried() throws Exception {
        File c = AppStart.phoneFolder();
        File photo = new File(c, "photo.gif");
        // A GIF header followed by text: the file is picked but cannot be decoded.
        byte[] bytes = "GIF89a not really a picture".getBytes("UTF-8");
        Files.write(photo.toPath(), bytes);
        server = StandInServer.start(0, "stubs/server/seed.txt");
        Uploads.startAtUploads(server, "alice@example.com", "alice123");

        Uploads.pickFile("c/", "photo.gif");
        // It can't be decoded: the preview is not available (alert 38).
        AppStart.awaitAlert(38);
        MidletRunner.press(AppStart.LEFT_SOFT);
        Uploads.awaitPicture();
        final PendingUpload upload = (PendingUpload) AppStart.field(SpacesUploadScreen.instance, "pendingFile");
        // Emptied after it was picked and before sending, so the send carries size 0.
        Files.write(photo.toPath(), new byte[0]);
        MidletRunner.press(AppStart.LEFT_SOFT);

        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                // State 5 follows the refused send; state 3 below follows the stored one.
                return upload.getState() == 5;
            }
        }, 10000);
        // Lets the event thread update the status row and the soft menu before they are read.
        MidletRunner.flush();
        // The size is the file's at send time (0), not the one it had when picked.
        assertTrue(server.received().contains("<upload caption='' name='photo.gif' size='0'/>"));
        Object status = ((unnamed.ContainerForm) AppStart.field(SpacesUploadScreen.instance, "form"))
            .getItemAt((Integer) AppStart.field(SpacesUploadScreen.instance, "statusSlot"));
        // The status item's first saved entry holds the server's description.
        assertEquals("The picture is empty", String.valueOf(((java.util.Vector) AppStart.field(status, "savedItems")).elementAt(0)));
        assertEquals(AppStart.field(SpacesUploadScreen.instance, "retryCommand"), GameScreen.instance.softMenu.leftCommand);

        // The file is whole again: Retry sends the same picture, and it is stored.
        Files.write(photo.toPath(), bytes);
        // The same PendingUpload object is watched after Retry, so the retry reuses it rather than
        // making a new one.
        MidletRunner.press(AppStart.LEFT_SOFT);
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return upload.getState() == 3;
            }
        }, 10000);
        // The stored copy must equal the restored bytes, not the empty ones.
        assertArrayEquals(bytes, Files.readAllBytes(new File(server.uploadFolder().toFile(), "p1-photo.gif").toPath()));
    }
}
