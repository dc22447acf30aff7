package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the widgets that show a text word-wrapped to the width they are granted (LabelItem,
 * AlertBody, MessageItem): the wrapped lines, kept until the text or the wrap width changes, and
 * their painting, one line every font height plus a pixel. Not focusable.
 */
public abstract class TextBlock extends Widget {
    protected static final int MARGIN = 4;

    protected Integer font = FontCatalog.defaultFont;

    private char[] text = new char[0];
    /** The wrapped lines (int[]{offset, length} into text), valid for wrapWidth. */
    private Vector lines;
    /**
     * -1 forces a wrap on first use.
     */
    private int wrapWidth = -1;

    /** The width the text is wrapped to. */
    protected abstract int textWidth();

    /** Sets the text (null for none); it is wrapped again at the next layout. */
    protected void setChars(String s) {
        text = s == null ? new char[0] : s.toCharArray();
        // The old lines no longer match the text.
        lines = null;
    }

    private Vector getLines() {
        int w = textWidth();
        // Wraps again when the granted width has changed since the last wrap.
        if (lines == null || w != wrapWidth) {
            wrapWidth = w;
            lines = FontCatalog.wrapText(text, w, font);
        }
        return lines;
    }

    private int lineStep() {
        // One pixel between lines: a 12-pixel font and 3 lines give 39.
        return FontCatalog.getFontHeight(font) + 1;
    }

    /** The height of the wrapped lines. */
    protected int linesHeight() {
        return getLines().size() * lineStep();
    }

    /**
     * Draws the lines from y down, in the current colour: centred in the width granted, or else
     * at MARGIN. Returns the y below the last line.
     */
    protected int paintLines(Graphics g, int y, boolean centred) {
        Vector rows = getLines();
        int step = lineStep();
        int w = availableWidth();
        int n = rows.size();
        for (int i = 0; i < n; i++) {
            int[] row = (int[]) rows.elementAt(i);
            // Centring uses the line's real width in the granted width. A line wider than the
            // width starts left of 0.
            int x = centred ? (w - FontCatalog.getFont(font).charsWidth(text, row[0], row[1])) / 2 : MARGIN;
            FontCatalog.drawTextRange(text, row[0], row[1], null, g, x, y, -1, font);
            y += step;
        }
        return y;
    }

    public int getWidth() {
        return availableWidth();
    }

    public boolean isFocusable(int index) {
        return false;
    }

    public void invalidate() {
        // Drops the lines so the next use wraps again.
        lines = null;
    }
}
