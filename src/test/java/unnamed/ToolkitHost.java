package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Test host: starts the toolkit the way ItMobile.startApp does (resources, fonts, string tables,
 * then the full-screen GameScreen and its threads) and shows nothing else.
 */
public final class ToolkitHost extends MIDlet {
    protected void startApp() {
        try {
            ResourceLoader.init();
            FontCatalog.init();
            StringTable.loadDefault();
            StringTable.loadLanguage();
        } catch (java.io.IOException e) {
            // A resource or string table that fails to load stops the host before the screen is
            // shown.
            throw new RuntimeException(e);
        }
        GameScreen canvas = GameScreen.instance;
        canvas.setFullScreenMode(true);
        // Read after full-screen mode is set, because that mode changes the canvas size.
        canvas.updateSize();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
