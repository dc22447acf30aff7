/*
 * Plays notification alerts on a background thread. playMessage and playNewEmail add SoundRequest
 * entries to the queue and wake the thread that start launches, which handles requests one at a
 * time in order. Each request's mask is ANDed with the normal or high-priority mask: 1 vibrates, 2
 * plays the sound, 3 does both. The message and email sounds each reuse a cached Player made from
 * a bundled resource. After any request other than vibrate-only, the thread waits up to five
 * seconds on lock, which playerUpdate releases at end of media or on error, so one sound finishes
 * before the next begins.
 */
package unnamed;

import app.gui.ItMobile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable, PlayerListener {
    /**
     * Single shared instance made at class load; nothing in the queue is handled until start is
     * called.
     */
    public static volatile SoundPlayer instance = new SoundPlayer();
    private boolean stopped = false;
    /**
     * Requests waiting to be handled. Its monitor guards adding and removing entries, and is also
     * what run waits on.
     */
    private Vector queue = new Vector();
    private Thread thread;
    private Player currentPlayer = null;
    private int normalMask;
    private int highPriorityMask;
    /**
     * Searched on ERROR to drop the entry for a failed player.
     */
    private Hashtable players;
    private Player messagePlayer;
    private Player emailPlayer;
    /**
     * run waits on this after playing a sound; playerUpdate notifies it.
     */
    private Object lock;

    private SoundPlayer() {
        // Both masks start at 3, so vibration and sound are both allowed until a setter narrows
        // them.
        this.normalMask = this.highPriorityMask = 3;
        this.players = new Hashtable(5);
        this.messagePlayer = null;
        this.emailPlayer = null;
        this.lock = new Object();
    }

    /**
     * Picks the message resource by device model. playMessage and play both call this, so the
     * queued path matches the one play compares against.
     */
    private static String getMessageSound() {
        String model = DeviceInfo.getInstance().getModel();
        return !model.equals("3600slide") && !model.equals("5130c") && !model.equals("7373") ? (model.equals("2680s") ? "/message.wav" : "/message.wma") : "/message3600.wma";
    }

    public final void setHighPriorityMask(int mask) {
        this.highPriorityMask = mask;
    }

    public final void setNormalMask(int mask) {
        this.normalMask = mask;
    }

    /**
     * Each call starts a new thread on the same queue, so call it once.
     */
    public final void start() {
        this.stopped = false;
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Vibrates for 500 ms.
     */
    private static void vibrate() {
        ItMobile.getInstance().getDisplay().vibrate(500);
    }

    public final void onIdle() {
    }

    /**
     * Opens the resource as WAV on the 2680s and as WMA on every other model. On an IO or media
     * error it closes the stream and returns null.
     */
    private Player createPlayer(String path) {
        Player player = null;
        InputStream stream = null;

        try {
            stream = this.getClass().getResourceAsStream(path);
            return DeviceInfo.getInstance().getModel().equals("2680s") ? Manager.createPlayer(stream, "audio/x-wav") : Manager.createPlayer(stream, "audio/x-ms-wma");
        } catch (IOException e) {
            e.printStackTrace();
            if (player != null) {
                player.close();
            }
        } catch (MediaException e) {
            e.printStackTrace();
            if (player != null) {
                player.close();
            }
        }

        // The player was not made, so its stream is closed here.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }

        return null;
    }

    private final void play(String resource, boolean highPriority) {
        try {
            Player player = null;
            // Only the message sound and /newemail.wma map to a player. Any other resource leaves
            // player null, so the getState call below throws and the catch-all handler prints it,
            // and nothing plays.
            if (resource.equals(getMessageSound())) {
                if (this.messagePlayer == null) {
                    this.messagePlayer = this.createPlayer(resource);
                    this.messagePlayer.addPlayerListener(this);
                }

                player = this.messagePlayer;
            } else if (resource.equals("/newemail.wma")) {
                if (this.emailPlayer == null) {
                    this.emailPlayer = this.createPlayer(resource);
                    this.emailPlayer.addPlayerListener(this);
                }

                player = this.emailPlayer;
            }

            // On these models a running player is stopped and a prefetched one is deallocated,
            // which drops it back to REALIZED. The steps below then prefetch and start it afresh.
            if (DeviceInfo.getInstance().isModel("w760i") || DeviceInfo.getInstance().isModel("kp570") || DeviceInfo.getInstance().isModel("km900")) {
                if (player != null) {
                    if (player.getState() == Player.STARTED) {
                        try {
                            player.stop();
                        } catch (MediaException e) {
                        }
                    }

                    if (player.getState() == Player.PREFETCHED) {
                        player.deallocate();
                    }
                }
            }

            // Each step moves one state forward so start is reached from any state.
            if (player.getState() == Player.UNREALIZED) {
                player.realize();
            }

            // Volume is raised to the maximum, except on the b5310.
            VolumeControl volume = (VolumeControl)((Controllable)player).getControl("VolumeControl");
            if (!DeviceInfo.getInstance().isModel("b5310") && volume != null) {
                volume.setLevel(100);
            }

            if (player.getState() == Player.REALIZED) {
                player.prefetch();
            }

            if (player.getState() == Player.PREFETCHED) {
                player.start();
            }
        } catch (MediaException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public final void run() {
        while (true) {
            // Waits only while the queue is empty. The size check below covers waking with nothing
            // queued.
            synchronized (this.queue) {
                if (this.queue.size() == 0) {
                    try {
                        this.queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // Requests garbage collection when less than 256 KB (262144 bytes) is free, before
            // playing.
            if (Runtime.getRuntime().freeMemory() < 262144L) {
                System.gc();
            }

            // The head is read here and removed only after it has been handled, so it stays at
            // index 0 while new requests are appended behind it.
            if (this.queue.size() > 0) {
                SoundRequest request = (SoundRequest)this.queue.firstElement();
                // For example, a request with mask 3 and a high-priority mask of 1 ends up as 1,
                // so it only vibrates.
                if (request.highPriority) {
                    request.mask &= this.highPriorityMask;
                } else {
                    request.mask &= this.normalMask;
                }

                // The m2710 loses the sound bit: 3 becomes vibrate-only and 2 becomes nothing.
                if (DeviceInfo.getInstance().getModel().equals("m2710")) {
                    if (request.mask == 3) {
                        request.mask = 1;
                    }

                    if (request.mask == 2) {
                        request.mask = 0;
                    }
                }

                // These two models lose the vibrate bit: 3 becomes sound-only and 1 becomes
                // nothing.
                if (DeviceInfo.getInstance().isModel("gt-c3510") || DeviceInfo.getInstance().isModel("gt-b3410")) {
                    if (request.mask == 3) {
                        request.mask = 2;
                    }

                    if (request.mask == 1) {
                        request.mask = 0;
                    }
                }

                switch(request.mask) {
                    case 1:
                        vibrate();
                        break;
                    case 2:
                        this.play(request.resource, request.highPriority);
                        break;
                    case 3:
                        // On the motorolaw7 the sound starts before the vibration; on other models
                        // the vibration comes first.
                        if (DeviceInfo.getInstance().isModel("motorolaw7")) {
                            this.play(request.resource, request.highPriority);
                            vibrate();
                        } else {
                            vibrate();
                            this.play(request.resource, request.highPriority);
                        }
                }

                synchronized (this.queue) {
                    this.queue.removeElementAt(0);
                }

                // Any mask but 1, including 0, waits up to 5000 ms for playerUpdate to signal the
                // end of the sound.
                if (request.mask != 1) {
                    synchronized (this.lock) {
                        try {
                            this.lock.wait(5000L);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }
    }

    public final void playNewEmail() {
        synchronized (this.queue) {
            // Queued with highPriority set, so highPriorityMask applies to it.
            this.queue.addElement(new SoundRequest(3, "/newemail.wma", true));
            // Wakes run if it is waiting on an empty queue.
            this.queue.notifyAll();
        }
    }

    public final void playMessage() {
        synchronized (this.queue) {
            this.queue.addElement(new SoundRequest(3, getMessageSound()));
            this.queue.notifyAll();
        }
    }

    /**
     * At end of media the player is rewound for reuse, except on the listed models. There it is
     * closed and its cached reference cleared, so the next play creates a new one. The finally
     * block always notifies lock, so run stops waiting as soon as the sound ends.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            try {
                try {
                    DeviceInfo device = DeviceInfo.getInstance();
                    boolean closeAfterPlay = device.isModel("gt-c3510") || device.isModel("gt-b3410") || device.isModel("km900") || device.isModel("kp570");
                    if (!closeAfterPlay) {
                        player.setMediaTime(0L);
                    } else {
                        if (player == this.messagePlayer) {
                            this.messagePlayer = null;
                        } else if (player == this.emailPlayer) {
                            this.emailPlayer = null;
                        }

                        player.close();
                    }
                } catch (MediaException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } finally {
                synchronized (this.lock) {
                    this.lock.notifyAll();
                }
            }
        } else if (event.equals(PlayerListener.ERROR)) {
            Object key = null;
            Enumeration keys = this.players.keys();

            while (keys.hasMoreElements()) {
                key = keys.nextElement();
                if (this.players.get(key) == player) {
                    break;
                }
            }

            if (key != null) {
                this.players.remove(key);
            }

            // The broken cached player is dropped, so the next play creates a new one.
            if (player == this.messagePlayer) {
                this.messagePlayer = null;
            } else if (player == this.emailPlayer) {
                this.emailPlayer = null;
            }

            // Closing the player and notifying lock lets run go on at once instead of waiting out
            // the five seconds.
            player.close();
            synchronized (this.lock) {
                this.lock.notifyAll();
            }
        }

    }
}
