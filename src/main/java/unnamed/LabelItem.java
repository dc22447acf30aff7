package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Static text label that wraps to the width it is granted. Style 1 is a section heading, drawn
 * with a line under the text.
 */
public final class LabelItem extends Widget {
    private static final int MARGIN = 4;

    private char[] text;
    private int style;
    private int color;
    private Integer font;
    /** Wrapped rows (char[]), valid for wrapWidth. */
    private Vector lines;
    private int wrapWidth = -1;

    /**
     * @param text  the label
     * @param style 0 plain, 1 heading (underlined)
     * @param color RGB colour; -1 (0xffffffff) means the default black
     * @param font  FontCatalog font id
     * @param b     unused (callers pass false)
     */
    public LabelItem(String text, int style, int color, Integer font, boolean b) {
        this.text = text == null ? new char[0] : text.toCharArray();
        this.style = style;
        this.color = color == -1 ? 0x000000 : color;
        this.font = font;
    }

    /**
     * Splits text into rows no wider than width, as a Vector of char[]; shared by the other
     * text widgets.
     */
    static Vector wrapLines(char[] text, int width, Integer font) {
        Vector rows = new Vector();
        Vector ranges = FontCatalog.wrapText(text, width, font);
        int n = ranges.size();
        for (int i = 0; i < n; i++) {
            int[] r = (int[]) ranges.elementAt(i);
            char[] row = new char[r[1]];
            System.arraycopy(text, r[0], row, 0, r[1]);
            rows.addElement(row);
        }
        return rows;
    }

    private Vector getLines() {
        int w = availableWidth() - 2 * MARGIN;
        if (lines == null || w != wrapWidth) {
            wrapWidth = w;
            lines = wrapLines(text, w, font);
        }
        return lines;
    }

    public int getWidth() {
        return availableWidth();
    }

    public int computeHeight() {
        int h = getLines().size() * (FontCatalog.getFontHeight(font) + 1);
        return style == 1 ? h + 2 : h;
    }

    public boolean isFocusable(int index) {
        return false;
    }

    public void invalidate() {
        lines = null;
    }

    public void paint(Graphics g) {
        Vector rows = getLines();
        int step = FontCatalog.getFontHeight(font) + 1;
        int y = 0;
        g.setColor(color);
        int n = rows.size();
        for (int i = 0; i < n; i++) {
            FontCatalog.drawText((char[]) rows.elementAt(i), null, g, MARGIN, y, -1, font);
            y += step;
        }
        if (style == 1) {
            g.setColor(color);
            g.drawLine(MARGIN, y, availableWidth() - MARGIN, y);
        }
    }
}
