/*
 * Holds the state of one HTTP request: its connection, URL, response code, and flags for running,
 * done and cancelled.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

class HttpRequest {
    public HttpConnection connection;
    public boolean done = false;
    public String url;
    public boolean cancelled = false;
    public boolean running = false;
    public int responseCode = 0;

    private HttpRequest(Loader loader, byte unused) {
    }

    HttpRequest(Loader loader) {
        this(loader, (byte)0);
    }
}
