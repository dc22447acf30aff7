/*
 * Stand-in camera (stubs/camera), part 1: the device's camera API
 * (JSR-135 javax.microedition.media.control.VideoControl), which
 * MicroEmulator 2.0.4 lacks. It lets CameraCanvas compile; a real handset supplies the
 * class. Only the members CameraCanvas calls are declared.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
