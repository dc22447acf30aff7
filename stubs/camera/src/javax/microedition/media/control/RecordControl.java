/*
 * Stand-in camera (stubs/camera), part 1: the device's camera API
 * (JSR-135 javax.microedition.media.control.RecordControl), which
 * MicroEmulator 2.0.4 lacks. It lets CameraCanvas compile; a real handset supplies the
 * class. Only the members CameraCanvas calls are declared.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
	void setRecordStream(OutputStream stream);

	void startRecord();

	void stopRecord();

	void commit() throws IOException;
}
