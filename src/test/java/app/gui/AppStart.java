package app.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;

import stub.StandInServer;
import unnamed.GameScreen;
import unnamed.MidletRunner;

/** Starts the real ItMobile in Headless MicroEmulator with a JAD whose Servers the test names. */
final class AppStart {
    private AppStart() {
    }

    static ItMobile start(String servers) throws IOException {
        File jad = File.createTempFile("ItMobile", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        out.write(("MIDlet-1: ItMobile,,app.gui.ItMobile\nMIDlet-Name: ItMobile\n"
            + "MIDlet-Vendor: ItMobile\nMIDlet-Version: 1.0.0\nServers: " + servers + "\n").getBytes("UTF-8"));
        out.close();
        MidletRunner.start(ItMobile.class.getName(), jad.getPath());
        MidletRunner.awaitShown(GameScreen.instance);
        return ItMobile.getInstance();
    }

    /** A local port that refuses connections. */
    static int deadPort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /** Waits until the condition's field holds, polling the event queue. */
    static void await(Check check, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** Starts against the server and waits for the login form. */
    static ItMobile startAtForm(StandInServer server) throws Exception {
        final ItMobile app = AppStart.start("127.0.0.1:" + server.port());
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return app.session != null && app.session.loginFields != null
                    && GameScreen.instance.softMenu != null && GameScreen.instance.softMenu.rightCommand != null;
            }
        }, 10000);
        return app;
    }

    /** Types the address and password into the form's fields and chooses Login (right soft key). */
    static void signIn(ItMobile app, String user, String password) {
        app.session.loginFields[0].setText(user);
        app.session.passwordFields[0].setText(password);
        MidletRunner.press(-7);
    }

    interface Check {
        boolean holds();
    }
}
