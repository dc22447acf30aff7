package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * "Loading…" indicator of the splash and closing screens: a caption centred over an optional
 * background image, with three dots below it whose highlight moves every PERIOD ms.
 */
public final class ProgressItem extends Widget {
    private static final int PERIOD = 300;
    private static final int DOT = 4;
    private static final int DOT_COLOR = 0xCCCCCC;

    /** Image painted centred behind the caption, or null. */
    public Image background;

    private Integer font;
    private char[] caption;
    private int captionColor;
    /** Highlighted dot last painted. */
    private int phase = -1;

    public ProgressItem(Integer font) {
        this.font = font;
    }

    public void setCaption(String text, int color) {
        caption = text == null ? null : text.toCharArray();
        captionColor = color;
        // Marks the item for repaint, since the caption's width and colour change what is drawn.
        release();
    }

    private int contentHeight() {
        // The height is the caption line, a 4 px gap, then the row of dots.
        return FontCatalog.getFontHeight(font) + 4 + DOT;
    }

    private static int currentPhase() {
        // Gives 0, 1 or 2, stepping every PERIOD ms. For example, 1000 ms gives 1000 / 300 = 3,
        // and 3 % 3 = 0.
        return (int) ((System.currentTimeMillis() / PERIOD) % 3);
    }

    public int getWidth() {
        return availableWidth();
    }

    public int computeHeight() {
        int h = contentHeight() + 4;
        // A background taller than the content sets the item's height, so the image is not cut.
        if (background != null && background.getHeight() > h) h = background.getHeight();
        return h;
    }

    /**
     * This is display only, so the focus skips it.
     */
    public boolean isFocusable(int index) {
        return false;
    }

    /** Asks for a repaint whenever the highlighted dot moves on. */
    public boolean paintRegionIfDirty(RepaintRegion region, int x, int y) {
        // phase changes only in paint. Until a paint happens, every poll reports the area again.
        if (currentPhase() == phase) return false;
        region.add(x, y, availableWidth(), computeHeight());
        return true;
    }

    public void paint(Graphics g) {
        int w = availableWidth();
        int h = computeHeight();
        if (background != null) {
            g.drawImage(background, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        int y = (h - contentHeight()) / 2;
        if (caption != null) {
            int tw = FontCatalog.getTextWidth(caption, font);
            // A caption wider than the item starts at x 0 and is cut by the ellipsis.
            int x = tw < w ? (w - tw) / 2 : 0;
            g.setColor(captionColor);
            FontCatalog.drawText(caption, FontCatalog.ELLIPSIS, g, x, y, w, font);
        }
        y += FontCatalog.getFontHeight(font) + 4;
        // The dot painted is recorded so paintRegionIfDirty stays quiet until the next step.
        phase = currentPhase();
        // Three dots with one dot of gap between them take 5 * DOT = 20 px. With w 176 the row
        // starts at x 78.
        int x = (w - (3 * DOT + 2 * DOT)) / 2;
        for (int i = 0; i < 3; i++) {
            g.setColor(i == phase ? captionColor : DOT_COLOR);
            g.fillRect(x, y, DOT, DOT);
            x += 2 * DOT;
        }
    }
}
