/*
 * Stand-in camera (stubs/camera), part 3: the phone's camera and microphone, the player that
 * the stand-in Manager returns for capture://image, capture://video and capture://audio.
 *
 * Its one control is the VideoControl (viewfinder and snapshots) that CameraCanvas asks for,
 * with the members it calls (the interface is in stubs/camera/src). A snapshot is a real
 * encoded picture: PNG or JPEG, as the request ("encoding=png", "encoding=jpeg"; null: the
 * first of the system property video.snapshot.encodings) says. It is the picture file that the
 * system property camera.picture names, else a picture the stand-in draws.
 *
 * Compiled with the tests (build-helper, pom.xml), not into the MIDlet.
 */
package stub.camera;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class CapturePlayer implements Player {
	private final String locator;
	private final Camera camera = new Camera();
	private int state = UNREALIZED;

	public CapturePlayer(String locator) {
		this.locator = locator;
	}

	public void realize() throws MediaException {
		check();
		if (state == UNREALIZED) state = REALIZED;
	}

	public void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) state = PREFETCHED;
	}

	public void start() throws MediaException {
		prefetch();
		state = STARTED;
	}

	public void stop() throws MediaException {
		check();
		if (state == STARTED) state = PREFETCHED;
	}

	public void deallocate() {
		if (state == PREFETCHED) state = REALIZED;
	}

	public void close() {
		state = CLOSED;
	}

	public long setMediaTime(long now) throws MediaException {
		return 0;
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return locator.startsWith("capture://audio") ? "audio/x-wav" : "image/png";
	}

	public void setLoopCount(int count) {
	}

	/**
	 * Listeners are ignored here, so no player events ever arrive; JSR-135 players deliver events
	 * such as started, stopped and closed.
	 */
	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}

	/** The camera's control for "VideoControl" once realized, else null. */
	public Control getControl(String type) {
		if (state == UNREALIZED || state == CLOSED) throw new IllegalStateException("not realized");
		return type.endsWith("VideoControl") ? camera : null;
	}

	/**
	 * Returns the camera in every state; JSR-135 throws IllegalStateException when the player is
	 * unrealized or closed.
	 */
	public Control[] getControls() {
		return new Control[] {camera};
	}

	private void check() {
		if (state == CLOSED) throw new IllegalStateException("closed");
	}

	/** The viewfinder and the snapshots. */
	final class Camera implements VideoControl {
		public Object initDisplayMode(int mode, Object arg) {
			return null;
		}

		public void setDisplayFullScreen(boolean fullScreen) {
		}

		public void setVisible(boolean visible) {
		}

		public byte[] getSnapshot(String imageType) throws MediaException {
			if (state == CLOSED || state == UNREALIZED) throw new IllegalStateException("not realized");
			String format = encoding(imageType);
			try {
				BufferedImage picture = picture();
				if (format.equals("jpeg")) {
					// JPEG has no alpha
					BufferedImage rgb = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_RGB);
					rgb.getGraphics().drawImage(picture, 0, 0, null);
					picture = rgb;
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				if (!ImageIO.write(picture, format, out)) throw new MediaException("cannot encode " + format);
				return out.toByteArray();
			} catch (IOException e) {
				throw new MediaException(e.toString());
			}
		}
	}

	// png or jpeg, from the request or else video.snapshot.encodings; other encodings fail
	private static String encoding(String imageType) throws MediaException {
		String request = imageType;
		if (request == null) {
			request = System.getProperty("video.snapshot.encodings", "encoding=png").trim();
			int space = request.indexOf(' ');
			if (space > 0) request = request.substring(0, space);
		}
		String e = request.toLowerCase();
		if (e.startsWith("encoding=")) e = e.substring(9);
		int amp = e.indexOf('&');
		if (amp >= 0) e = e.substring(0, amp);
		if (e.equals("png")) return "png";
		if (e.equals("jpeg") || e.equals("jpg")) return "jpeg";
		throw new MediaException("unsupported snapshot encoding: " + imageType);
	}

	// The picture file camera.picture names, else a drawn one
	private static BufferedImage picture() throws IOException {
		String file = System.getProperty("camera.picture");
		if (file != null && file.length() > 0) {
			BufferedImage image = ImageIO.read(new File(file));
			if (image == null) throw new IOException("not a picture: " + file);
			return image;
		}
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setPaint(new GradientPaint(0, 0, new Color(0x5994C4), 0, 240, new Color(0xF9ED97)));
		g.fillRect(0, 0, 320, 240);
		g.setColor(new Color(0x2A6E2A));
		g.fillOval(110, 60, 100, 100);
		g.setColor(Color.BLACK);
		g.drawString("stand-in camera " + System.currentTimeMillis() % 100000, 10, 230);
		g.dispose();
		return image;
	}
}
