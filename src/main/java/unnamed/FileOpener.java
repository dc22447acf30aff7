/*
 * Opens the file at the source's url read-only on its own thread and leaves the result in the
 * source's fields: the connection and its input stream on success, or failed set on an
 * IOException.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Opens the file on its own thread, read-only, and reports through fields on the source.
 */
final class FileOpener extends Thread {
    private final FileSource source;

    FileOpener(FileSource source, Loader loader) {
        this.source = source;
    }

    @Override
    public final void run() {
        try {
            this.source.connection = (FileConnection) Connector.open(this.source.url, Connector.READ);
            // A missing file closes the connection and returns without setting inputStream or
            // failed, so the connection field still holds the closed connection.
            if (!this.source.connection.exists()) {
                this.source.connection.close();
                return;
            }

            this.source.inputStream = this.source.connection.openInputStream();
        } catch (IOException e) {
            if (this.source.connection != null) {
                try {
                    this.source.connection.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                this.source.connection = null;
            }

            this.source.failed = true;
        }
    }
}
