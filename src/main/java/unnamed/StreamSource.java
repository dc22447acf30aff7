package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Data to be sent, read from a stream: the stream and its length in bytes (-1 when unknown, e.g.
 * a missing file). The Loader reads it on its own thread; ProfilePictureSource is the file of a
 * profile picture.
 */
public abstract class StreamSource {
	/** The loader that reads this source. */
	protected final Loader loader;
	/** The data, null when there is none. */
	protected InputStream input;
	/** The length of the data in bytes, -1 when unknown. */
	protected int length;

	protected StreamSource(Loader loader, InputStream input, int length) {
		this.loader = loader;
		this.input = input;
		this.length = length;
	}

	/**
	 * Reads the whole data: length bytes. A stream that ends before, or a source without data,
	 * fails with IOException.
	 */
	public byte[] read() throws IOException {
		// A negative length means unknown, so there is no size for the buffer.
		if (input == null || length < 0) throw new IOException("no data");
		byte[] data = new byte[length];
		int n = 0;
		// A length of 0 returns an empty array without reading.
		while (n < length) {
			// read may return fewer bytes than asked, so it loops until all length bytes are in.
			int r = input.read(data, n, length - n);
			if (r < 0) throw new IOException("data ends after " + n + " of " + length + " bytes");
			n += r;
		}
		return data;
	}

	/** Closes the stream. */
	public void dispose() {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
			}
			// Cleared even when close fails, so dispose may be called again.
			input = null;
		}
	}
}
