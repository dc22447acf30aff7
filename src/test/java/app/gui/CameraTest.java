package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import stub.StandInServer;
import unnamed.GameScreen;
import unnamed.MidletRunner;
import unnamed.PendingUpload;

/**
 * The camera through the stand-in camera (stubs/camera): Back leaves no picture; a photo taken
 * and confirmed is the upload screen's pending picture; a sound recording ends in the data
 * buffer.
 */
public class CameraTest extends AppTest {
    @Test
    public void aPhotoReachesTheUploadScreenAndARecordingTheBuffer() throws Exception {
        System.setProperty("supports.video.capture", "true");
        System.setProperty("video.snapshot.encodings", "encoding=png encoding=jpeg");
        Uploads.phoneFolder();
        server = StandInServer.start(0, "stubs/server/seed.txt");
        Uploads.startAtUploads(server, "alice@example.com", "alice123");
        final CameraCanvas camera = CameraCanvas.instance;

        // Back from the viewfinder: no picture
        openCamera();
        command(camera, "backCommand");
        awaitUploadScreen();
        assertNull(Uploads.get(SpacesUploadScreen.instance, "pendingFile"));

        // Take photo, then OK
        openCamera();
        command(camera, "takePhotoCommand");
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return commands(camera).contains(field(camera, "okCommand")) && field(camera, "previewImage") != null;
            }
        }, 10000);
        command(camera, "okCommand");
        awaitUploadScreen();
        PendingUpload picture = (PendingUpload) Uploads.get(SpacesUploadScreen.instance, "pendingFile");
        assertFalse(picture.fromFile);
        assertTrue(picture.name, picture.name.endsWith(".png"));
        assertEquals("\u0089PNG", new String(picture.data, 0, 4, "ISO-8859-1"));
        assertTrue(GameScreen.instance.softMenu.leftEnabled);

        // Start audio, Record, Stop: the recording is in the data buffer
        // Start audio is one of the camera's commands, chosen as the phone does.
        openCamera();
        MidletRunner.display().commandAction((Command) field(camera, "startAudioCommand"), camera);
        MidletRunner.flush();
        command(camera, "startRecordCommand");
        Thread.sleep(200);
        command(camera, "stopRecordCommand");
        byte[] data = (byte[]) field(camera, "data");
        assertEquals("RIFF", new String(data, 0, 4, "ISO-8859-1"));
        assertTrue(data.length > 44 + 1000);
    }

    /** Ticks Camera on the upload screen and waits for the viewfinder (state 1). */
    private static void openCamera() throws Exception {
        AppStart.focus((unnamed.Widget) Uploads.get(SpacesUploadScreen.instance, "cameraBox"));
        MidletRunner.press(AppStart.FIRE);
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return MidletRunner.display().getCurrent() == CameraCanvas.instance
                    && Integer.valueOf(1).equals(field(CameraCanvas.instance, "state"));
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
        Command c = (Command) field(camera, name);
        assertTrue(name + " is not offered", commands(camera).contains(c));
        MidletRunner.display().commandAction(c, camera);
        MidletRunner.flush();
    }

    private static Vector commands(Displayable d) {
        try {
            Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            return (Vector) getCommands.invoke(d);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object o, String name) {
        try {
            return Uploads.get(o, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
