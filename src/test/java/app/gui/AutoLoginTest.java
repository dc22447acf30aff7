package app.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import stub.StandInServer;

/**
 * Sign out and exit, then saved credentials and automatic login at the next start: the first run
 * (file RMS under a temporary user.home) signs in with both boxes ticked and exits; the next
 * start, a new JVM, signs in without a key press.
 */
public class AutoLoginTest extends AppTest {
    private Process next;

    /** The next start: Headless with file RMS, as MidletRunner starts the first. */
    public static void main(String[] args) {
        unnamed.MidletRunner.start(ItMobile.class.getName(), args[0], "--rms", "file");
    }

    @After
    public void killNext() {
        if (next != null) {
            next.destroy();
        }
    }

    @Test
    public void theNextStartSignsInAtOnce() throws Exception {
        File home = Files.createTempDirectory("itmobile-home").toFile();
        // File RMS then lives in a fresh folder, so the next start can find only this run's saved
        // sign-in.
        System.setProperty("user.home", home.getPath());
        // Port 0 lets the system pick a free port; the JAD below carries the chosen one.
        server = StandInServer.start(0, "stubs/server/seed.txt");
        File jad = AppStart.jad("127.0.0.1:" + server.port());
        ItMobile app = AppStart.startAtForm(server, "--rms", "file");
        AppStart.tick(app.session.savePasswordBox);
        AppStart.tick(app.session.autoLoginBox);
        AppStart.signInToList(app, "alice@example.com", "alice123");
        assertTrue(server.online("alice@example.com"));
        // Exit, "sign out and exit" (alert 19): the server sees the logout, the MIDlet ends.
        AppStart.exitFromMainMenu(0);
        assertTrue(server.waitFor("<logout", 10000));
        AppStart.awaitEnded(app);
        // Gives the server time to mark Alice offline after the logout line.
        Thread.sleep(200);
        assertFalse(server.online("alice@example.com"));
        assertTrue(new File(home, ".microemulator").isDirectory());

        File log = new File(home, "next-start.log");
        // A separate JVM shares only the folder under user.home, so the second login must come
        // from the saved RMS files.
        next = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"),
            AutoLoginTest.class.getName(), jad.getPath()).redirectErrorStream(true).redirectOutput(log).start();
        long end = System.currentTimeMillis() + 30000;
        // Polls for up to 30 seconds for the child's login.
        while (logins() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // The extra pause lets any further login arrive, so a count above two fails too.
        Thread.sleep(500);
        assertTrue("not one second login (" + logins() + "); see " + log, logins() == 2);
        // Exactly two connections: one for each start.
        assertTrue(server.connections() == 2);
    }

    private int logins() {
        int n = 0;
        for (String e : server.received()) {
            if (e.startsWith("<login user='alice@example.com' password='alice123'")) n++;
        }
        return n;
    }
}
