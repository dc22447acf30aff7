/*
 * Drives the camera from the upload screen twice and checks what the upload screen keeps as its
 * pending file. The first pass leaves the viewfinder with Back and expects no file. The second
 * pass takes a photo and confirms it with OK, then expects a PNG from the camera rather than from
 * a file. The helpers read the canvas's private Command fields by reflection and send each command
 * as the phone would.
 */
package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import stub.StandInServer;
import unnamed.GameScreen;
import unnamed.MidletRunner;
import unnamed.PendingUpload;

/**
 * The camera through the stand-in camera (stubs/camera): Back leaves no picture; a photo taken
 * and confirmed is the upload screen's pending picture.
 */
public class CameraTest extends AppTest {
    @Test
    public void aPhotoReachesTheUploadScreen() throws Exception {
        // These properties and the phone folder are set before the server and the app start, so
        // the app runs with them from its first call.
        System.setProperty("supports.video.capture", "true");
        System.setProperty("video.snapshot.encodings", "encoding=png encoding=jpeg");
        AppStart.phoneFolder();
        server = StandInServer.start(0, "stubs/server/seed.txt");
        Uploads.startAtUploads(server, "alice@example.com", "alice123");
        final CameraCanvas camera = CameraCanvas.instance;

        // Back from the viewfinder: no picture
        openCamera();
        command(camera, "backCommand");
        awaitUploadScreen();
        assertNull(AppStart.field(SpacesUploadScreen.instance, "pendingFile"));

        // Take photo, then OK
        openCamera();
        command(camera, "takePhotoCommand");
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                // OK is added to the canvas only after a shot, so waiting for both OK and a
                // preview image keeps OK from being sent too early.
                return AppStart.commands(camera).contains(AppStart.field(camera, "okCommand"))
                    && AppStart.field(camera, "previewImage") != null;
            }
        }, 10000);
        command(camera, "okCommand");
        awaitUploadScreen();
        PendingUpload picture = (PendingUpload) AppStart.field(SpacesUploadScreen.instance, "pendingFile");
        assertFalse(picture.fromFile);
        assertTrue(picture.name, picture.name.endsWith(".png"));
        assertEquals("\u0089PNG", new String(picture.data, 0, 4, "ISO-8859-1"));
        assertTrue(GameScreen.instance.softMenu.leftEnabled);
    }

    /** Ticks Camera on the upload screen and waits for the viewfinder (state 1). */
    private static void openCamera() throws Exception {
        AppStart.focus((unnamed.Widget) AppStart.field(SpacesUploadScreen.instance, "cameraBox"));
        MidletRunner.press(AppStart.FIRE);
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                // The viewfinder is showing only when this canvas is current and its state is 1.
                return MidletRunner.display().getCurrent() == CameraCanvas.instance
                    && Integer.valueOf(1).equals(AppStart.field(CameraCanvas.instance, "state"));
            }
        }, 5000);
    }

    private static void awaitUploadScreen() throws InterruptedException {
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return MidletRunner.display().getCurrent() == GameScreen.instance
                    && AppStart.menuOf(GameScreen.instance.softMenu) == SpacesUploadScreen.instance;
            }
        }, 5000);
        MidletRunner.flush();
    }

    /** Sends the canvas's command, as the phone does when its key is pressed. */
    private static void command(CameraCanvas camera, String name) {
        Command c = (Command) AppStart.field(camera, name);
        // Fails with the command's name if the canvas doesn't offer it now, instead of sending a
        // command the phone couldn't.
        assertTrue(name + " is not offered", AppStart.commands(camera).contains(c));
        MidletRunner.display().commandAction(c, camera);
        MidletRunner.flush();
    }
}
