/*
 * Reads a file as a stream source for a profile picture upload, setting input and length from it,
 * and builds the two requests that announce the picture's size and carry its data. The connection
 * stays open until dispose.
 */
package unnamed;

import java.io.IOException;

/**
 * profile picture stream source read from a file
 */
public final class ProfilePictureSource extends StreamSource {

	/**
	 * file connection
	 */
	private javax.microedition.io.file.FileConnection file;
	/**
	 * 
	 * @param filePath
	 * @throws IOException
	 */
	public  ProfilePictureSource(Loader loader, String filePath) throws IOException {
		super(loader, null, -1);
		try {
			file = (javax.microedition.io.file.FileConnection)javax.microedition.io.Connector.open(filePath, javax.microedition.io.Connector.READ);
			// A missing file closes the connection and returns without error, leaving input and
			// length as the base constructor set them.
			if(!file.exists()) {
				file.close();
				return;
			}
			input = file.openInputStream();
			// The long file size is narrowed to int.
			length = (int)file.fileSize();
		} catch(IOException e) {
			if(file != null) {
				file.close();
				if(input != null) input.close();
			}
			throw e;
		}
	}

	/**
	 * no-op
	 *
	 */
	public final void flush() {
	}

	/**
	 * @return
	 */
	public final String  getNewPictureRequest() {
		StringBuffer s = new StringBuffer("<newProfilePicture format='png' size='");
		// Example: a 2048-byte file gives <newProfilePicture format='png' size='2048'/>.
		s.append(length);
		s.append("'/>");
		return s.toString();
	}

	/**
	 * @param data the picture's bytes in base64
	 * @return
	 */
	public final String getPictureDataRequest(String data) {
		StringBuffer s = new StringBuffer("<profilePictureData data='" );
		// The data is inserted as given between single quotes.
		s.append(data);
		s.append("'/>");
		return s.toString();
	}

	public final void dispose() {
		super.dispose();
		if(file != null) {
			try {
				file.close();
			} catch(Throwable ig) {

			}
		}	
	}



}
