/*
 * Connects a second account to the server over a plain socket and records every line the server
 * sends. The constructor starts a daemon reader thread that appends each line to a shared list and
 * wakes any waiter. send writes one element per line. await scans the list for a prefix until it
 * appears or ten seconds pass. The constructor ends by waiting for the roster's end, so a new peer
 * is already signed in.
 */
package app.gui;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import stub.StandInServer;

/** A second account signed in over a raw socket, speaking the protocol as the client does. */
final class Peer {
    private final Socket socket;
    private final Writer out;
    /**
     * Shared by the reader thread and await, always under its own monitor. Lines are never
     * removed, so await also matches a line that arrived before it was called.
     */
    private final List<String> lines = new ArrayList<String>();

    Peer(StandInServer server, String user, String password) throws Exception {
        socket = new Socket("127.0.0.1", server.port());
        out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        Thread reader = new Thread() {
            public void run() {
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        synchronized (lines) {
                            lines.add(line);
                            lines.notifyAll();
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        // Daemon, so a reader still blocked on the socket does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
        send("<hello version='1.0.0' header='false'/>");
        send("<login user='" + user + "' password='" + password + "' service='0'/>");
        await("<rosterEnd");
    }

    void send(String element) throws Exception {
        out.write(element + "\n");
        out.flush();
    }

    /** Waits for a line starting with prefix and returns it. */
    String await(String prefix) throws InterruptedException {
        // The deadline is fixed once, so each wait gets only the time left. For example, a
        // non-matching line at 3 s leaves at most 7 s more.
        long end = System.currentTimeMillis() + 10000;
        synchronized (lines) {
            while (true) {
                for (String l : lines) {
                    if (l.startsWith(prefix)) {
                        return l;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("no " + prefix + " in " + lines);
                }
                lines.wait(left);
            }
        }
    }

    void close() throws Exception {
        socket.close();
    }
}
