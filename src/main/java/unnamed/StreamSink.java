package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a transfer's data to an output stream, telling its host the progress. remaining counts
 * the bytes still to write: more than 0 after dispose means the data is incomplete.
 */
abstract class StreamSink {
    private static final int CHUNK = 1024;

    /** Told the progress; may be null. */
    protected final ActivityHost host;
    /** Where the data goes; a subclass may open it after this constructor. */
    protected OutputStream output;
    /** Bytes still to write; -1 while nothing is expected. */
    protected int remaining;

    /**
     * @param length the bytes expected, -1 when not known yet (write sets it)
     */
    StreamSink(ActivityHost host, OutputStream output, int length) {
        this.host = host;
        this.output = output;
        this.remaining = length;
    }

    /** Writes all of data, in chunks, telling the host the percent done after each. */
    public void write(byte[] data) throws IOException {
        int total = data.length;
        // Set before writing, so an IOException part way through leaves remaining at the bytes not
        // yet written.
        remaining = total;
        int done = 0;
        while (done < total) {
            int n = Math.min(CHUNK, total - done);
            output.write(data, done, n);
            done += n;
            remaining = total - done;
            if (host != null) {
                // 1024 of 3000 bytes gives 34. An empty array skips the loop, so there is no
                // division by zero and no progress call.
                host.setProgress(done * 100 / total);
            }
        }
        output.flush();
    }

    /** Closes the output. */
    public void dispose() {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Cleared even when close fails, so a second dispose does nothing.
        output = null;
    }
}
