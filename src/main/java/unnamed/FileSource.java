package unnamed;

import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

/**
 * A file to read: FileOpener opens url on its own thread and fills in the connection and the
 * stream, or sets failed.
 */
final class FileSource {
    String url;
    FileConnection connection;
    InputStream inputStream;
    /**
     * Set in place of the connection and stream when opening fails.
     */
    boolean failed;
}
