package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** Runs a MIDlet under MicroEmulator 2.0.4 Headless inside the test JVM. */
public final class MidletRunner {
    private MidletRunner() {}

    /** Starts the MIDlet synchronously (startApp runs on the calling thread). jad may be null. */
    public static MIDlet start(String midletClass, String jad, String... extraArgs) {
        List<String> args = new ArrayList<String>();
        args.add("--appclassloader"); args.add("system");        // same classloader as the test
        if (jad != null) { args.add("--propertiesjad"); args.add(new File(jad).getAbsolutePath()); }
        for (String a : extraArgs) args.add(a);                  // e.g. "--rms", "file"
        args.add(midletClass);                                     // Headless itself adds "--rms memory"
        Headless.main(args.toArray(new String[0]));
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // The class name is compared, so a failed start is not hidden by some other current
        // MIDlet.
        if (m == null || !m.getClass().getName().equals(midletClass))
            throw new AssertionError("MIDlet did not start (see log above): " + m);
        return m;
    }

    public static DisplayAccess display() { return MIDletBridge.getMIDletAccess().getDisplayAccess(); }

    /** Waits until the event thread has processed everything queued so far, incl. pending repaints. */
    public static void flush() {
        // Two rounds: work queued by the events or paints of the first round is finished by the
        // second.
        for (int i = 0; i < 2; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            display().getDisplay().callSerially(new Runnable() { public void run() { done.countDown(); } });
            try {
                // The wait is bounded at five seconds; a blocked event thread fails the test
                // instead of hanging it.
                if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("event thread stuck");
            } catch (InterruptedException e) { throw new AssertionError(e); }
            display().serviceRepaints();                         // blocks until a scheduled paint is done
        }
    }

    public static void awaitShown(Displayable d) {
        long end = System.currentTimeMillis() + 5000;
        // Flushes until the displayable is both current and shown, giving up after about five
        // seconds.
        while (!(display().getCurrent() == d && d.isShown())) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not shown: " + d + ", current=" + display().getCurrent());
            flush();
        }
        // One more flush so its first paint is finished too.
        flush();
    }

    /** Press + release through the emulator's event queue (like a real key), then flush. */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        flush();
    }

    /** ARGB of the emulated screen (what was last painted). */
    public static int pixel(int x, int y) {
        // Reads a single pixel: a one-element array with a scan length of 1.
        int[] p = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(p, 0, 1, x, y, 1, 1);
        return p[0];
    }

    /** Destroys the current MIDlet (destroyApp(true)); the next start() creates a fresh emulator. */
    public static void stop() {
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        // With no MIDlet running there is nothing to destroy; an exception from destroyApp is
        // ignored so teardown goes on.
        if (a != null) try { a.destroyApp(true); } catch (Exception ignored) { }
    }
}
