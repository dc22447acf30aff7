package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

import stub.StandInServer;
import unnamed.ContainerForm;
import unnamed.GameScreen;
import unnamed.MidletRunner;
import unnamed.PictureItem;
import unnamed.StringTable;

/** A picture file of 2 MB or more is refused with an alert and not uploaded. */
public class ProfilePictureTooLargeTest extends AppTest {
    @Test
    public void aFileOf2MbIsRefused() throws Exception {
        RandomAccessFile big = new RandomAccessFile(new File(AppStart.phoneFolder(), "big.png"), "rw");
        big.setLength(2097152);
        big.close();
        server = StandInServer.start(0, "stubs/server/seed.txt");
        final ItMobile app = AppStart.startAtForm(server, "--impl", "org.microemu.cldc.file.FileSystem");
        AppStart.signInToList(app, "alice@example.com", "alice123");

        ContainerForm form = ProfileSteps.openEditor();
        ProfileSteps.chooseFile(form, 0);
        AppStart.awaitAlert(25);
        assertEquals(StringTable.get("FileSizeTooLarge"), AlertQueue.getInstance().currentAlert.getMessage());
        MidletRunner.press(AppStart.LEFT_SOFT);
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return AppStart.menuOf(GameScreen.instance.softMenu) instanceof ProfileEditor;
            }
        }, 5000);
        // Ok sends the profile but no picture: the picture slot does not turn to "Updating".
        MidletRunner.press(AppStart.LEFT_SOFT);
        assertTrue(server.waitFor("<setProfile", 10000));
        assertTrue(form.getItemAt(ProfileSteps.PICTURE) instanceof PictureItem);
        assertFalse(server.waitFor("<newProfilePicture", 500));
    }
}
