package app.gui;

import org.junit.After;

import stub.StandInServer;
import unnamed.MidletRunner;

/** Base of the tests that run the real ItMobile: ends the MIDlet and the stand-in server. */
public abstract class AppTest {
    protected StandInServer server;

    @After
    public void stopAppAndServer() {
        MidletRunner.stop();
        // A test that fails before the server is started leaves it null.
        if (server != null) {
            server.stop();
        }
    }
}
