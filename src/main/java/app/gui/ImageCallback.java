/*
 * Callback for a loaded image: its URL, bytes, extra arguments and Image.
 */
package app.gui;

import javax.microedition.lcdui.Image;

public interface ImageCallback {
	public void onImageLoaded(String url, byte[] data, Object[] args, Image image);
}
