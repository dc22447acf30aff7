/*
 * Stand-in camera (stubs/camera), part 2: javax.microedition.media.Manager with a camera.
 *
 * MicroEmulator 2.0.4 has no camera: its Manager.createPlayer(String) returns null for every
 * locator, so capture://image, capture://video and capture://audio give nothing. This class
 * stands in front of MicroEmulator's Manager: it comes earlier on the class path (the tests:
 * target/test-classes comes first; stubs/start.sh puts target/test-classes first and runs the
 * MIDlet with --appclassloader system), and MicroEmulator's own class is never loaded.
 *
 * A capture:// locator gets a stub.camera.CapturePlayer (a viewfinder and snapshots).
 * Everything else is handed on to MicroEmulator's implementation, as its Manager
 * does it: sampled audio and MIDI players (so SoundPlayer keeps playing sounds), tones, and
 * null for other locators.
 *
 * Compiled with the tests (build-helper, pom.xml), not into the MIDlet.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

import stub.camera.CapturePlayer;

public final class Manager {
	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	private static final PCTone pcTone = new PCTone();

	public static String[] getSupportedContentTypes(String protocol) {
		return new String[0];
	}

	public static String[] getSupportedProtocols(String contentType) {
		return new String[] {"capture"};
	}

	/** A capture:// locator: the stand-in camera; any other: null, as MicroEmulator. */
	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator != null && locator.startsWith("capture://")) {
			return new CapturePlayer(locator);
		}
		return null;
	}

	/** MicroEmulator's players for sampled audio and MIDI. */
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
			SampledAudioPlayer player = new SampledAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if (type.equals("audio/midi")) {
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		return null;
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		pcTone.play(note, duration, volume);
	}
}
