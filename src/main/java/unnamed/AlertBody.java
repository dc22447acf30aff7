package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Title row of an alert: the title, wrapped and centred, between a left and a right icon.
 */
public final class AlertBody extends Widget {
    private static final int MARGIN = 4;

    public Image leftIcon;
    public Image rightIcon;

    private char[] title = new char[0];
    private Integer font = FontCatalog.defaultFont;
    private Vector lines;
    private int wrapWidth = -1;

    /**
     * @param title the title text
     * @param a     unused (callers pass false)
     * @param b     unused (callers pass false)
     * @param font1 font of the title
     * @param font2 unused (callers pass font1 again)
     */
    public void setText(String title, boolean a, boolean b, Integer font1, Integer font2) {
        this.title = title == null ? new char[0] : title.toCharArray();
        this.font = font1;
        lines = null;
        release();
    }

    private static int iconWidth(Image img) {
        return img == null ? 0 : img.getWidth() + MARGIN;
    }

    private Vector getLines() {
        int w = availableWidth() - 2 * MARGIN - iconWidth(leftIcon) - iconWidth(rightIcon);
        if (lines == null || w != wrapWidth) {
            wrapWidth = w;
            lines = LabelItem.wrapLines(title, w, font);
        }
        return lines;
    }

    public int getWidth() {
        return availableWidth();
    }

    public int computeHeight() {
        int h = getLines().size() * (FontCatalog.getFontHeight(font) + 1);
        if (leftIcon != null && leftIcon.getHeight() > h) h = leftIcon.getHeight();
        if (rightIcon != null && rightIcon.getHeight() > h) h = rightIcon.getHeight();
        return h + 4;
    }

    public boolean isFocusable(int index) {
        return false;
    }

    public void invalidate() {
        lines = null;
    }

    public void paint(Graphics g) {
        int w = availableWidth();
        int h = computeHeight();
        if (leftIcon != null) {
            g.drawImage(leftIcon, MARGIN, h / 2, Graphics.LEFT | Graphics.VCENTER);
        }
        if (rightIcon != null) {
            g.drawImage(rightIcon, w - MARGIN, h / 2, Graphics.RIGHT | Graphics.VCENTER);
        }
        Vector rows = getLines();
        int step = FontCatalog.getFontHeight(font) + 1;
        int n = rows.size();
        int y = (h - n * step) / 2;
        g.setColor(0x000000);
        for (int i = 0; i < n; i++) {
            char[] row = (char[]) rows.elementAt(i);
            int x = (w - FontCatalog.getTextWidth(row, font)) / 2;
            FontCatalog.drawText(row, null, g, x, y, -1, font);
            y += step;
        }
    }
}
