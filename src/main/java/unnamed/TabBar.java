/*
 * Shows a row of tabs, keeping three parallel Vectors where index i of each holds tab i's title,
 * icon and blink flag. insertTab, removeTab, setTabIcon and selectTab keep those Vectors the same
 * length, adjust selectedTab and set areaDirty. paintStrip decides the first visible tab from the
 * selected one, draws tabs left to right with paintTab and adds scroll arrows when tabs are off
 * either side. handleKey turns LEFT and RIGHT into switchTab, which wraps around the ends and
 * reports the move to the listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A strip of tabs (icon, and the title on the selected tab) over a tiled top image. LEFT and RIGHT
 * switch tabs and tell the StateListener. Every image may be null: plain rectangles are drawn then.
 */
public class TabBar extends Widget {
    public Image fillImage;
    public Image leftEdgeImage;
    public Image arrowImage;
    public Image arrowBlinkImage;
    public Image selectedLeftImage;
    public Image selectedImage;
    public Image backLeftImage;
    public Image tabBlinkLeftImage;
    public Image tabBlinkImage;
    public Image tabBackImage;
    public Image messengerImage;

    /**
     * The "" placeholder stored for a missing icon is turned back into null by iconAt, so drawing
     * and sizing code never sees the placeholder.
     */
    protected Vector titles = new Vector();
    protected Vector icons = new Vector();
    /** Boolean per tab: the tab blinks (draws with the blink images). */
    protected Vector blinking = new Vector();
    /**
     * Stays -1 only while there are no tabs; the first insertTab sets it to 0.
     */
    protected int selectedTab = -1;
    protected StateListener listener;

    public TabBar() {
        areaDirty = true;
    }

    public void setFillImage(Image image) {
        fillImage = image;
        areaDirty = true;
    }

    public void setSelectedLeftImage(Image image) {
        selectedLeftImage = image;
        areaDirty = true;
    }

    public void setSelectedImage(Image image) {
        selectedImage = image;
        areaDirty = true;
    }

    public void setBackLeftImage(Image image) {
        backLeftImage = image;
        areaDirty = true;
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    /** Inserts a tab at index (appends when index is past the end). */
    protected void insertTab(int index, String title, Image icon, boolean blink) {
        // Any out-of-range index appends, so -1 is a way to add at the end.
        if (index < 0 || index > titles.size()) {
            index = titles.size();
        }
        titles.insertElementAt(title != null ? title : "", index);
        icons.insertElementAt(icon != null ? (Object) icon : "", index);
        blinking.insertElementAt(blink ? Boolean.TRUE : Boolean.FALSE, index);
        // Keeps the same tab selected when one is inserted before it: with selectedTab 2,
        // inserting at 1 makes it 3, while inserting at 3 leaves it at 2.
        if (selectedTab < 0) {
            selectedTab = 0;
        } else if (index <= selectedTab) {
            selectedTab++;
        }
        areaDirty = true;
    }

    /** Sets a tab's icon (null for none) and whether it blinks, e.g. the new-message mark. */
    public void setTabIcon(int index, Image icon, boolean blink) {
        if (index < 0 || index >= titles.size()) {
            return;
        }
        icons.setElementAt(icon != null ? (Object) icon : "", index);
        blinking.setElementAt(blink ? Boolean.TRUE : Boolean.FALSE, index);
        areaDirty = true;
        release();
    }

    public int getSelectedIndex() {
        return selectedTab;
    }

    /** Removes a tab; the selection stays on the same tab, or moves to the one before it. */
    public void removeTab(int index) {
        if (index < 0 || index >= titles.size()) {
            return;
        }
        titles.removeElementAt(index);
        icons.removeElementAt(index);
        blinking.removeElementAt(index);
        // Trace with four tabs and tab 2 selected: removing 1 gives 1 (the same tab); removing 2
        // keeps 2, now the former tab 3; removing the selected last tab 3 gives 2. Removing the
        // only tab gives -1.
        if (index < selectedTab || selectedTab >= titles.size()) {
            selectedTab--;
        }
        areaDirty = true;
        release();
    }

    public void selectTab(int index) {
        if (index >= 0 && index < titles.size()) {
            selectedTab = index;
            // Selecting a tab clears its blink flag, so a tab stops blinking once the user has
            // been on it.
            blinking.setElementAt(Boolean.FALSE, index);
            areaDirty = true;
            release();
        }
    }

    /** Switches to the tab after (step 1) or before (step -1) the selected one, telling the listener. */
    protected void switchTab(int step) {
        int n = titles.size();
        if (n < 2) {
            return;
        }
        int old = selectedTab;
        // Adding n keeps the value non-negative before the modulo: selected 0, step -1, n 3 gives
        // (0 - 1 + 3) % 3 = 2, wrapping to the last tab.
        int to = (selectedTab + step + n) % n;
        if (listener != null) {
            // onScrollStart gets the old index before the change; onScrollEnd and onItemAction get
            // the new index and title only after selectTab has run.
            listener.onScrollStart(old);
        }
        selectTab(to);
        if (listener != null) {
            listener.onScrollEnd(to);
            listener.onItemAction((String) titles.elementAt(to), to);
        }
    }

    private Image iconAt(int i) {
        Object o = icons.elementAt(i);
        return o instanceof Image ? (Image) o : null;
    }

    /** Height of the strip: the tallest of the font line, the tab images and the icons. */
    public int stripHeight() {
        int h = FontCatalog.getFontHeight(FontCatalog.defaultFont) + 4;
        h = Math.max(h, heightOf(fillImage));
        h = Math.max(h, heightOf(selectedImage));
        h = Math.max(h, heightOf(tabBackImage));
        for (int i = 0; i < icons.size(); i++) {
            // Each icon needs 4 pixels of padding in the strip; tabs without one give iconAt null
            // here.
            h = Math.max(h, heightOf(iconAt(i)) + 4);
        }
        return h;
    }

    private int tabWidth(int i) {
        Image icon = iconAt(i);
        // Width is 8 pixels of padding plus the icon, plus 4 and the title when both are drawn.
        // Example: a 16-pixel icon gives 24 unselected; selected with a 30-pixel title it gives 8
        // + 16 + 4 + 30 = 58.
        int w = 8 + widthOf(icon);
        if (i == selectedTab || icon == null) {
            w += (icon != null ? 4 : 0)
                    + FontCatalog.getTextWidth(((String) titles.elementAt(i)).toCharArray(), FontCatalog.defaultFont);
        }
        return w;
    }

    /** Draws image tiled horizontally over [x, x+w) at y. */
    private static void tile(Graphics g, Image image, int x, int y, int w) {
        int iw = image.getWidth();
        // A zero-width image would never advance xx and the loop would not end.
        if (iw <= 0) {
            return;
        }
        // The last copy can extend past x + w; only the current clip limits it.
        for (int xx = x; xx < x + w; xx += iw) {
            g.drawImage(image, xx, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Paints the strip at (0, y), width w. */
    protected void paintStrip(Graphics g, int y, int w) {
        int h = stripHeight();
        // The caller's clip is saved because clipRect only narrows it, and it is restored at the
        // end.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(0, y, w, h);
        if (fillImage != null) {
            // White is painted under the fill image so its transparent pixels show white.
            g.setColor(0xFFFFFF);
            g.fillRect(0, y, w, h);
            tile(g, fillImage, 0, y, w);
        } else {
            g.setColor(0x1E3C78);
            g.fillRect(0, y, w, h);
        }
        int x = 0;
        if (leftEdgeImage != null) {
            g.drawImage(leftEdgeImage, 0, y, Graphics.TOP | Graphics.LEFT);
            x = leftEdgeImage.getWidth();
        }
        int right = w;
        if (messengerImage != null) {
            // The messenger image takes the right edge with a 2-pixel gap; right becomes the limit
            // for tabs and the right arrow.
            right -= messengerImage.getWidth() + 2;
            g.drawImage(messengerImage, right, y + (h - messengerImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        int n = titles.size();
        if (n > 0) {
            int arrowW = widthOf(arrowImage);
            // The first tab drawn is moved right until the selected tab fits.
            int first = 0;
            // room is the width between the left edge image and the messenger image, less one
            // arrow width on each side.
            int room = right - x - 2 * arrowW;
            while (first < selectedTab) {
                int sum = 0;
                for (int i = first; i <= selectedTab; i++) {
                    // Each tab is counted with backLeftImage's width as its edge. Example: room
                    // 100, tabs 40 wide, edge 0, tab 3 selected: first 0 sums 160, first 1 sums
                    // 120, first 2 sums 80 and fits, so drawing starts at tab 2.
                    sum += tabWidth(i) + widthOf(backLeftImage);
                }
                if (sum <= room) {
                    break;
                }
                first++;
            }
            int tx = x + arrowW;
            int last = first;
            // A tab is started whenever its x is left of the right arrow's space, so the last one
            // can run past it and is cut by the clip; last records that tab for the right arrow
            // test.
            for (int i = first; i < n && tx < right - arrowW; i++) {
                tx = paintTab(g, i, tx, y, h);
                last = i;
            }
            if (arrowImage != null) {
                // Left arrow is the image mirrored; an arrow shows when tabs lie beyond that side.
                if (first > 0) {
                    // The arrow uses its blink image when any tab hidden on that side blinks, so a
                    // mark on an off-screen tab still shows.
                    Image a = blinksIn(0, first) && arrowBlinkImage != null ? arrowBlinkImage : arrowImage;
                    g.drawRegion(a, 0, 0, a.getWidth(), a.getHeight(), Sprite.TRANS_MIRROR, x,
                            y + (h - a.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }
                if (last < n - 1) {
                    Image a = blinksIn(last + 1, n) && arrowBlinkImage != null ? arrowBlinkImage : arrowImage;
                    g.drawImage(a, right - a.getWidth(), y + (h - a.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    private boolean blinksIn(int from, int to) {
        for (int i = from; i < to; i++) {
            // An identity test is enough because only the Boolean.TRUE and Boolean.FALSE constants
            // are ever stored in blinking.
            if (blinking.elementAt(i) == Boolean.TRUE) {
                return true;
            }
        }
        return false;
    }

    /** Paints tab i at x and returns the x after it. */
    private int paintTab(Graphics g, int i, int x, int y, int h) {
        boolean sel = i == selectedTab;
        // The selected tab is never drawn with the blink images, even if its flag was set by
        // setTabIcon after selection.
        boolean blink = !sel && blinking.elementAt(i) == Boolean.TRUE;
        Image left = sel ? selectedLeftImage : (blink ? tabBlinkLeftImage : backLeftImage);
        Image body = sel ? selectedImage : (blink ? tabBlinkImage : tabBackImage);
        int w = tabWidth(i);
        if (left != null) {
            // Edge and body sit on the strip's bottom edge; x moves past the edge, so the returned
            // x + w includes the edge width.
            g.drawImage(left, x, y + h - left.getHeight(), Graphics.TOP | Graphics.LEFT);
            x += left.getWidth();
        }
        if (body != null) {
            tile(g, body, x, y + h - body.getHeight(), w);
        } else {
            // Without body images the tab is a filled, outlined box: white when selected, orange
            // when blinking, blue-grey otherwise.
            g.setColor(sel ? 0xFFFFFF : (blink ? 0xFFA040 : 0xA0B4DC));
            g.fillRect(x, y + 2, w, h - 2);
            g.setColor(0x000000);
            g.drawRect(x, y + 2, w - 1, h - 3);
        }
        int cx = x + 4;
        Image icon = iconAt(i);
        if (icon != null) {
            g.drawImage(icon, cx, y + (h - icon.getHeight()) / 2 + 1, Graphics.TOP | Graphics.LEFT);
            cx += icon.getWidth() + 4;
        }
        // Uses the same test as tabWidth, so text is drawn only in tabs whose width counted it.
        if (sel || icon == null) {
            g.setColor(sel ? 0x000000 : 0x404040);
            Integer font = FontCatalog.defaultFont;
            FontCatalog.drawText(((String) titles.elementAt(i)).toCharArray(), null, g, cx,
                    y + (h - FontCatalog.getFontHeight(font)) / 2 + 1, -1, font);
        }
        return x + w;
    }

    // -------------------------------------------------------------------------------------------
    // Widget
    // -------------------------------------------------------------------------------------------

    public int getWidth() {
        return availableWidth();
    }

    public int computeHeight() {
        return stripHeight();
    }

    public void paint(Graphics g) {
        paintStrip(g, 0, getWidth());
        // Clears the flag that the setters and tab changes set, until the next change.
        areaDirty = false;
    }

    public boolean handleKey(int keyCode) {
        if (!enabled) {
            return false;
        }
        int action = getGameAction(keyCode);
        if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            // With fewer than two tabs the key is not consumed, so a subclass or caller can still
            // use LEFT and RIGHT.
            if (titles.size() < 2) {
                return false;
            }
            switchTab(action == Canvas.LEFT ? -1 : 1);
            return true;
        }
        return false;
    }

    public void invalidate() {
        areaDirty = true;
    }
}
