package app.gui;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;



import unnamed.GameScreen;
import unnamed.MidletRunner;

/** Cancel on the splash asks whether to exit: Cancel goes back, Ok closes the MIDlet. */
public class SplashExitTest {
    private ServerSocket silent;

    @After
    public void stop() throws Exception {
        MidletRunner.stop();
        silent.close();
    }

    @Test
    public void cancelOnTheSplashThenOkEndsTheMidlet() throws Exception {
        // A server that accepts and never answers keeps the splash up.
        silent = new ServerSocket(0);
        final ItMobile app = AppStart.start("127.0.0.1:" + silent.getLocalPort());
        // Returns once the app has connected; the key presses below then happen while its
        // connection waits for an answer.
        Socket accepted = silent.accept();
        MidletRunner.press(-6);
        AppStart.awaitAlert(20);
        // Cancel in the alert: back to the splash.
        MidletRunner.press(-7);
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                // A soft menu with no right command marks the splash as back.
                return GameScreen.instance.softMenu != null
                    && GameScreen.instance.softMenu.rightCommand == null;
            }
        }, 5000);
        // The login form was never built.
        assertTrue(app.session.loginFields == null);
        MidletRunner.press(-6);
        AppStart.awaitAlert(20);
        // Ok ends the MIDlet, so the key is sent without waiting on its event queue.
        org.microemu.DisplayAccess last = MidletRunner.display();
        // press() would flush afterwards, waiting up to five seconds on the event thread and
        // failing once it no longer runs.
        last.keyPressed(-6);
        last.keyReleased(-6);
        AppStart.awaitEnded(app);
        // Closed only after the MIDlet has ended.
        accepted.close();
    }
}
