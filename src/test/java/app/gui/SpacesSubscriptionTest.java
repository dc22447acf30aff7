/*
 * Opens the Spaces uploads screen for alice and reads its menu and the cancel-subscription item's
 * index by reflection. The item starts hidden. Once the server marks the subscription active, the
 * item must show and the stored setting must read "true". Choosing the item and confirming alert
 * 31 must send the cancel request and show alert 30 with the success text. The item is then hidden
 * again and the setting reads "false".
 */
package app.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.StandInServer;
import unnamed.MenuList;
import unnamed.MidletRunner;
import unnamed.SettingsStore;
import unnamed.StringTable;

/**
 * The automatic subscription: "Cancel subscription" is hidden while it is not active; once the
 * server says it is, the item cancels it (alert 31) and hides again.
 */
public class SpacesSubscriptionTest extends AppTest {
    @Test
    public void cancelSubscriptionOnlyWhileActive() throws Exception {
        AppStart.phoneFolder();
        server = StandInServer.start(0, "stubs/server/seed.txt");
        Uploads.startAtUploads(server, "alice@example.com", "alice123");
        final MenuList menu = (MenuList) AppStart.field(SpacesUploadScreen.instance, "menu");
        final int item = (Integer) AppStart.field(SpacesUploadScreen.instance, "cancelSubscriptionItem");
        assertTrue(Uploads.hidden(menu, item));

        server.setSubscription("alice@example.com", true);
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return !Uploads.hidden(menu, item);
            }
        }, 5000);
        assertEquals("true", SettingsStore.getAutoSubscription());

        AppStart.chooseMenu(StringTable.get("CancelAutoSuscription"));
        AppStart.awaitAlert(31);
        // The right soft key confirms alert 31, and the cancel request is expected only after it.
        MidletRunner.press(AppStart.RIGHT_SOFT);
        assertTrue(server.waitFor("<cancelSubscription/>", 5000));
        AppStart.awaitAlert(30);
        assertEquals(StringTable.get("AutoSuscriptionCancelledOK"), AlertQueue.getInstance().currentAlert.getMessage());
        assertTrue(Uploads.hidden(menu, item));
        assertEquals("false", SettingsStore.getAutoSubscription());
    }
}
