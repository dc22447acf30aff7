package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import stub.StandInServer;
import unnamed.ContainerForm;
import unnamed.GameScreen;
import unnamed.MidletRunner;
import unnamed.PictureItem;
import unnamed.StringTable;

/**
 * A picture file of 2 MB or more is refused with an alert and not uploaded; a picture chosen
 * before it stays the one uploaded.
 */
public class ProfilePictureTooLargeTest extends AppTest {
    @Test
    public void aFileOf2MbIsRefused() throws Exception {
        File c = AppStart.phoneFolder();
        RandomAccessFile big = new RandomAccessFile(new File(c, "big.png"), "rw");
        // 2097152 is 2 × 1024 × 1024, exactly 2 MB, the smallest size that is refused; the file's
        // content does not matter.
        big.setLength(2097152);
        big.close();
        File face = new File(c, "face.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", face);
        // The browser lists the files in the folder's own order
        List<String> files = Arrays.asList(c.list());
        server = StandInServer.start(0, "stubs/server/seed.txt");
        final ItMobile app = AppStart.startAtForm(server, "--impl", "org.microemu.cldc.file.FileSystem");
        AppStart.signInToList(app, "alice@example.com", "alice123");

        ContainerForm form = ProfileSteps.openEditor();
        refuseBig(form, files);
        // Ok sends the profile but no picture: the picture slot does not turn to "Updating".
        MidletRunner.press(AppStart.LEFT_SOFT);
        assertTrue(server.waitFor("<setProfile", 10000));
        // The slot still holds a PictureItem, so no upload has started.
        assertTrue(form.getItemAt(ProfileSteps.PICTURE) instanceof PictureItem);
        // Only 500 ms, because the element is expected never to come.
        assertFalse(server.waitFor("<newProfilePicture", 500));

        // A picture, then the big file: Ok uploads the picture previewed.
        AppStart.awaitContactList(app);
        final ContainerForm again = ProfileSteps.openEditor();
        // face.png is chosen first, so the refusal below has a picture to keep.
        ProfileSteps.chooseFile(again, files.indexOf("face.png"));
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return ProfileSteps.pictureHeight(again) == 32
                    && AppStart.menuOf(GameScreen.instance.softMenu) instanceof ProfileEditor;
            }
        }, 10000);
        // The form's focus left the replaced slot: DOWN brings it back
        for (int i = 0; i < 12 && again.getSelectedIndex() != ProfileSteps.PICTURE; i++) {
            MidletRunner.press(AppStart.DOWN);
        }
        refuseBig(again, files);
        MidletRunner.press(AppStart.LEFT_SOFT);
        // The size is face.png's, so the picture uploaded is the one previewed, not big.png.
        assertTrue(server.waitFor("<newProfilePicture format='png' size='" + face.length() + "'/>", 10000));
    }

    /** Chooses big.png: the alert says it is too large, and Ok on it comes back to the editor. */
    private static void refuseBig(ContainerForm form, List<String> files) throws Exception {
        ProfileSteps.chooseFile(form, files.indexOf("big.png"));
        // The alert for a file that is too large; its message is checked against the string table.
        AppStart.awaitAlert(25);
        assertEquals(StringTable.get("FileSizeTooLarge"), AlertQueue.getInstance().currentAlert.getMessage());
        MidletRunner.press(AppStart.LEFT_SOFT);
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return AppStart.menuOf(GameScreen.instance.softMenu) instanceof ProfileEditor;
            }
        }, 5000);
    }
}
