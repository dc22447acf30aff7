/*
 * Writes a 40 by 30 PNG into the phone folder, signs alice in, picks that file in the profile
 * editor and confirms with the left soft key. It checks that the server saw the upload notice with
 * the file's exact byte count, then the data. Both the server's copy and the account store must
 * hold the same bytes. The reopened editor must show the returned picture at height 30 instead of
 * the 32-pixel preview.
 */
package app.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

import stub.StandInServer;
import unnamed.AccountStore;
import unnamed.ContainerForm;
import unnamed.GameScreen;
import unnamed.MidletRunner;

/** A picture file chosen in the profile editor is uploaded, comes back from the server and is kept. */
public class ProfilePictureTest extends AppTest {
    @Test
    public void aPictureFileIsUploadedAndShownBack() throws Exception {
        File face = new File(AppStart.phoneFolder(), "face.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", face);
        // Read back from disk so the expected size and content are those of the encoded file.
        byte[] bytes = Files.readAllBytes(face.toPath());
        server = StandInServer.start(0, "stubs/server/seed.txt");
        // MicroEmulator's file connection implementation is passed so the file browser can list
        // c/.
        final ItMobile app = AppStart.startAtForm(server, "--impl", "org.microemu.cldc.file.FileSystem");
        AppStart.signInToList(app, "alice@example.com", "alice123");

        final ContainerForm form = ProfileSteps.openEditor();
        ProfileSteps.chooseFile(form, 0);
        // The preview, 32 by 32, takes the picture's place.
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return ProfileSteps.pictureHeight(form) == 32
                    && AppStart.menuOf(GameScreen.instance.softMenu) instanceof ProfileEditor;
            }
        }, 10000);
        MidletRunner.press(AppStart.LEFT_SOFT);

        assertTrue(server.waitFor("<newProfilePicture format='png' size='" + bytes.length + "'/>", 10000));
        assertTrue(server.waitFor("<profilePictureData data=", 10000));
        // getPicture becomes non-null only once the server's answer is stored. Waiting for it
        // first keeps the two array checks from running before that.
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return AccountStore.getInstance().getPicture() != null;
            }
        }, 10000);
        assertArrayEquals(bytes, server.picture("alice@example.com"));
        assertArrayEquals(bytes, AccountStore.getInstance().getPicture());
        // Opened again, the editor shows the picture the server sent back, at its own size.
        AppStart.awaitContactList(app);
        final ContainerForm again = ProfileSteps.openEditor();
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return ProfileSteps.pictureHeight(again) == 30;
            }
        }, 5000);
    }
}
