/*
 * Opens a file connection for writing, replaces any existing file with a new empty one, and gives
 * its stream to the StreamSink base as output; vid, type and tag are only stored. dispose first
 * lets the base clean up, then deletes the file if remaining is still above zero, and closes the
 * connection.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;

/**
 * target file
 */
final class OutputFile extends StreamSink {

	/**
	 * 
	 */
	private String sourceVid;
	/**
	 * 
	 */
	private String sourceType;

	/**
	 * 
	 */
	private String sourceTag;

	/**
	 * 
	 */
	private javax.microedition.io.file.FileConnection file;
	/**
	 * @param host
	 */
	public OutputFile(ActivityHost host, String name, String vid, String type, String tag) throws IOException {
		super(host, null, -1);
		this.sourceVid = vid;
		this.sourceType = type;
		this.sourceTag = tag;
		try {

			file = (javax.microedition.io.file.FileConnection)Connector.open(
			               name,
			               Connector.READ_WRITE
			       );

			// delete the existing file
			if (file.exists()) {
				// create throws on a file that already exists, so the old one is deleted first.
				file.delete();
			}

			// create a new one
			file.create();
			output = file.openOutputStream();
		} catch(SecurityException eem) {
			// Either failure closes a connection that did open, then rethrows the same exception.
			if(file != null) {
				file.close();
			}
			throw eem;
		} catch(IOException e) {
			if(file != null) {
				file.close();
			}
			throw e;
		}
	}

	public final void dispose() {
		super.dispose();
		try {
			// incomplete file is removed
			if(remaining > 0) {
				file.delete();
			}
		} catch(Throwable err) {
			err.printStackTrace();
		} finally {
			try {
				file.close();
			} catch(Throwable ig){}
		}
	}



}
