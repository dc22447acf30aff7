/*
 * Stand-in camera (stubs/camera), part 1: the device's camera API
 * (JSR-135 javax.microedition.media.control.GUIControl), which
 * MicroEmulator 2.0.4 lacks. It lets CameraCanvas compile; a real handset supplies the
 * class. Only the member CameraCanvas calls is declared.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
	Object initDisplayMode(int mode, Object arg);
}
