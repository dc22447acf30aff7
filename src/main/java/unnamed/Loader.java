package unnamed;

import java.io.IOException;

/**
 * Sends a profile picture on its own thread: reads the file of the ProfilePictureSource, then
 * announces it (&lt;newProfilePicture format='png' size='N'/&gt;) and sends its bytes in base64
 * (&lt;profilePictureData data='..'/&gt;). The server answers with the stored picture
 * (AccountStore.pictureReceived); a file that cannot be read is reported as a failed upload
 * (AccountStore.pictureFailed).
 */
public final class Loader extends Thread {
	private final ServerConnection connection;
	private ProfilePictureSource source;

	Loader(ServerConnection connection) {
		this.connection = connection;
	}

	/** Starts sending the source, which is disposed of afterwards. */
	final void upload(ProfilePictureSource source) {
		this.source = source;
		// A Thread can be started only once, so each Loader sends a single picture, and a second
		// upload throws.
		start();
	}

	public final void run() {
		try {
			// The file is read before anything is sent, so an unreadable file announces nothing to
			// the server.
			byte[] data = source.read();
			connection.send(source.getNewPictureRequest());
			connection.send(source.getPictureDataRequest(Base64.encode(data)));
		} catch (IOException e) {
			e.printStackTrace();
			AccountStore.getInstance().pictureFailed();
		} finally {
			// The source is disposed on success and on failure alike.
			source.dispose();
		}
	}
}
