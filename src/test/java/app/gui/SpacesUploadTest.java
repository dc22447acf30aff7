/*
 * Drives a picture upload end to end on the emulated phone. Two files go into the phone folder,
 * and the server and app start at the upload screen. A content entry sent by the server is chosen
 * and dismissed first. The oversized file must be refused with an alert and leave nothing pending.
 * The PNG is then picked, captioned and sent, and the server's stored copy must match it byte for
 * byte.
 */
package app.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

import stub.StandInServer;
import unnamed.CaptionField;
import unnamed.MidletRunner;
import unnamed.PendingUpload;

/**
 * Picture upload from a file: a file over 2 MB is refused; a picture is previewed, sent with its
 * caption and stored by the server with the same bytes.
 */
public class SpacesUploadTest extends AppTest {
    @Test
    public void aPictureIsStoredWithItsCaption() throws Exception {
        File c = AppStart.phoneFolder();
        BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        // Seed 1 makes the pixels, and so photo.png, the same on every run. Rows 0 to 99 are
        // random and do not compress; rows 100 to 199 are plain orange.
        java.util.Random random = new java.util.Random(1);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 320; x++) {
                image.setRGB(x, y, y < 100 ? random.nextInt() : Color.ORANGE.getRGB());
            }
        }
        File photo = new File(c, "photo.png");
        ImageIO.write(image, "png", photo);
        // 2 * 1024 * 1024 + 1 is 2097153 zero bytes, one byte over 2 MB.
        Files.write(new File(c, "big.png").toPath(), new byte[2 * 1024 * 1024 + 1]);
        server = StandInServer.start(0, "stubs/server/seed.txt");
        final ItMobile app = Uploads.startAtUploads(server, "alice@example.com", "alice123");
        // The content entry's menu item asks the browser question (47); after it, the upload screen again.
        server.setContent(0, "Shop", "http://shop.example.com/", null);
        final unnamed.MenuList menu = (unnamed.MenuList) AppStart.field(SpacesUploadScreen.instance, "menu");
        final int item = (Integer) AppStart.field(SpacesUploadScreen.instance, "contentItem");
        // Waits until the server's content entry has made its menu item visible, so that choosing
        // "Shop" can find it.
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return !Uploads.hidden(menu, item);
            }
        }, 5000);
        AppStart.chooseMenu("Shop");
        AppStart.awaitAlert(47);
        MidletRunner.press(AppStart.LEFT_SOFT);
        assertTrue(unnamed.GameScreen.instance.softMenu == menu);

        Uploads.pickFile("c/", "big.png");
        AppStart.awaitAlert(38);
        assertEquals(unnamed.StringTable.get("FileSizeTooLarge"), AlertQueue.getInstance().currentAlert.getMessage());
        assertNull(AppStart.field(SpacesUploadScreen.instance, "pendingFile"));
        MidletRunner.press(AppStart.LEFT_SOFT);

        Uploads.pickFile("c/", "photo.png");
        Uploads.awaitPicture();
        // The screen clears pendingFile once the upload ends, so the object is held here to watch
        // its state.
        final PendingUpload upload = (PendingUpload) AppStart.field(SpacesUploadScreen.instance, "pendingFile");
        AppStart.type(app, (CaptionField) AppStart.field(SpacesUploadScreen.instance, "captionField"), "At the beach");
        MidletRunner.press(AppStart.LEFT_SOFT);

        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return upload.getState() == 3;
            }
        }, 10000);
        // The server keeps the file as p1-photo.png, with the caption beside it in the same name
        // plus .txt.
        File stored = new File(server.uploadFolder().toFile(), "p1-photo.png");
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(stored.toPath()));
        assertEquals("At the beach", new String(Files.readAllBytes(new File(stored.getPath() + ".txt").toPath()), "UTF-8"));
        assertTrue(server.received().contains("<uploadEnd/>"));
        assertNull(AppStart.field(SpacesUploadScreen.instance, "pendingFile"));
    }
}
