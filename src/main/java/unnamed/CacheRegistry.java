package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Shared application state under three static handles: shared.cache (images and icons loaded
 * once), instance (what the user last selected, the banner and the upload listeners) and config
 * (user options).
 */
public final class CacheRegistry {
    /**
     * All three handles are made when the class loads and are never replaced.
     */
    public static final CacheRegistry shared = new CacheRegistry();
    public static final Selection instance = new Selection();
    public static final Config config = new Config();

    public final Icons cache = new Icons();

    private CacheRegistry() {
    }

    /** Images and icons loaded once at start. */
    public static final class Icons {
        public Image newMessageImage;
        public Image unreadMailImage;
        public ActionCommand mailTabIcon;
        public ActionCommand contactsTabIcon;
        public ActionCommand chatTabIcon;
        public ActionCommand settingsTabIcon;
        public ActionCommand actionIcon;
    }

    /** What the user last opened, so it can be reopened; the banner; event listeners. */
    public static final class Selection {
        /** 0 = a conversation (selectedIndex), 1 = a message (selectedId). */
        public byte viewMode;
        public int selectedIndex;
        public String selectedId;
        /** The banner entry the user picked, or null. */
        public Entry selectedEntry;
        public final BannerItem banner = new BannerItem(false);
        private final Vector listeners = new Vector();

        /** Remembers a row of the given list (0 = conversations) as the one to reopen. */
        public void setSelection(byte list, int row) {
            viewMode = list;
            selectedIndex = row;
        }

        public void addListener(Navigator listener) {
            // Duplicates are ignored, so a listener is told at most once per setEntry.
            if (!listeners.contains(listener)) {
                listeners.addElement(listener);
            }
        }

        /**
         * The server's content entry: it becomes selectedEntry and the banner's line, and the
         * listeners are told 100 (a first entry: it is offered) or 101 (the entry changed).
         */
        public void setEntry(byte type, String text, String link, String id) {
            Entry entry = new Entry();
            entry.type = type;
            // A null text becomes "", so the banner line is never null.
            entry.text = text == null ? "" : text;
            entry.link = link;
            entry.id = id;
            // Decided before selectedEntry is replaced: only the first entry gives 100.
            int action = selectedEntry == null ? 100 : 101;
            selectedEntry = entry;
            Vector line = new Vector();
            line.addElement(entry.text);
            // The banner gets a new icon object on every call.
            banner.icon0 = new ActionCommand(ResourceLoader.contentIcons, 20);
            banner.setLines(line, (byte) 1);
            // Listeners are called from a copy and outside the lock, so a listener may add
            // listeners while it is told. Vector locks on itself, so addListener waits for the
            // copy.
            Object[] l;
            synchronized (listeners) {
                l = new Object[listeners.size()];
                listeners.copyInto(l);
            }
            for (int i = 0; i < l.length; i++) {
                ((Navigator) l[i]).navigate(action);
            }
        }
    }

    /** A banner entry: type 0 opens link, 1 logs in again, else shows the profile of id. */
    public static final class Entry {
        public byte type;
        /** What the banner and the menu item say. */
        public String text;
        public String link;
        public String id;
    }

    /** User options. */
    public static final class Config {
        public boolean notifyOnline;
    }
}
