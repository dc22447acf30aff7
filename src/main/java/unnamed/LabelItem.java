package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Static text label that wraps to the width it is granted. Style 1 is a section heading, drawn
 * with a line under the text.
 */
public final class LabelItem extends TextBlock {
    private int style;
    private int color;

    /**
     * @param text  the label
     * @param style 0 plain, 1 heading (underlined)
     * @param color RGB colour; -1 (0xffffffff) means the default black
     * @param font  FontCatalog font id
     * @param b     unused (callers pass false)
     */
    public LabelItem(String text, int style, int color, Integer font, boolean b) {
        setChars(text);
        this.style = style;
        // -1 is 0xFFFFFFFF as an int and becomes black. Any other value is used as given.
        this.color = color == -1 ? 0x000000 : color;
        this.font = font;
    }

    protected int textWidth() {
        return availableWidth() - 2 * MARGIN;
    }

    public int computeHeight() {
        int h = linesHeight();
        // The 2 extra px make room for the heading's underline.
        return style == 1 ? h + 2 : h;
    }

    public void paint(Graphics g) {
        g.setColor(color);
        // The underline goes at the y that paintLines returns, in the same colour as the text.
        int y = paintLines(g, 0, false);
        if (style == 1) {
            g.setColor(color);
            g.drawLine(MARGIN, y, availableWidth() - MARGIN, y);
        }
    }
}
