/*
 * Starts the app against a fresh StandInServer and checks that it sends a hello and then builds
 * every login control: user, password, domain, save-password and auto-login.
 */
package app.gui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.StandInServer;

/** The start: splash, connection to the stand-in server, then the login form. */
public class StartTest extends AppTest {
    @Test
    public void startConnectsAndShowsTheLoginForm() throws Exception {
        server = StandInServer.start(0, "stubs/server/seed.txt");
        // The app is pointed at whatever port server.port() reports.
        final ItMobile app = AppStart.start("127.0.0.1:" + server.port());
        assertTrue(server.waitFor("<hello", 10000));
        AppStart.await(new AppStart.Check() {
            public boolean holds() {
                return app.session != null && app.session.loginFields != null
                    && app.session.passwordFields != null && app.session.domainChoice != null
                    && app.session.savePasswordBox != null && app.session.autoLoginBox != null;
            }
        }, 10000);
        // A second connection, such as a retry, fails the test.
        assertTrue(server.connections() == 1);
    }
}
