/*
 * Draws a rounded box holding text lines, an optional percentage label after the last line, and a
 * bar below them filled in proportion to the progress. setProgress updates both the bar's fill
 * width and the label's digits. computeHeight and paint both derive their sizes from the line
 * count and the font height. The widget is never focusable, and it adds its area to a repaint
 * region only while visible.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Widget {

    private Vector lines = new Vector();

    /**
     * Fixed label buffer: colon, space, three digit slots (indices 2 to 4) and a percent sign;
     * setProgress rewrites only the digit slots, so the label width stays constant.
     */
    private char[] labelChars = {':', ' ', ' ', ' ', '0', '%'};

    private boolean labelShown = false;
    private int progress;

    private boolean dirty = false;
    /**
     * Shared by all instances, and each constructor call sets it to TEXT_FONT.
     */
    private static Integer font = FontCatalog.defaultFont;

    public boolean visible = false;

    public ProgressBar() {
        font = FontCatalog.TEXT_FONT;
    }

    public final void addLine(String s) {
        if (s == null) return;
        lines.addElement(s.toCharArray());
        dirty = false;
    }

    public final void removeLastLine() {
        // On an empty list lines.size() - 1 is -1, so Vector throws
        // ArrayIndexOutOfBoundsException.
        lines.removeElementAt(lines.size() - 1);
        dirty = false;
    }

    public final void setProgress(int progress) {
        this.progress = progress;
        // Digits are right-aligned and the unused leading slots are blanked; for example, 42 gives
        // slot 4 '2', slot 3 '4' and slot 2 ' ', so the label reads ":  42%".
        labelChars[4] = Integer.toString(progress % 10).charAt(0);
        if (progress > 9) labelChars[3] = Integer.toString(progress / 10 % 10).charAt(0);
        else labelChars[3] = ' ';
        if (progress > 99) labelChars[2] = Integer.toString(progress / 100 % 10).charAt(0);
        else labelChars[2] = ' ';
    }

    public final void showLabel() {
        labelShown = true;
    }

    public final void hideLabel() {
        labelShown = false;
    }

    public final boolean isFocusable(int i) {
        return false;
    }

    public final void invalidate() {
    }

    public final int computeHeight() {
        // 11 pixels cover the top margin and the bar, plus one font-height+1 row per line; for
        // example, font height 12 with 2 lines gives 11 + 13*2 = 37.
        return 11 + (FontCatalog.getFontHeight(font) + 1) * lines.size();
    }

    public final int availableWidth() {
        return containerWidth() - 6;
    }

    public final int childHeight(UiWidget other) {
        return 0;
    }

    public final int childWidth(UiWidget other) {
        return 0;
    }

    public final void paint(Graphics g) {
        int availableWidth = availableWidth() - 4;
        int height = computeHeight();
        int labelWidth = labelShown ? FontCatalog.getTextWidth(labelChars, font) : 0;
        int y = 0;

        g.setColor(0xcccccc);
        g.drawRoundRect(0, 0, availableWidth, height, 5, 5);
        g.setColor(0x000000);
        y += 2;
        int textWidth = availableWidth - labelWidth - 8;
        int fontHeight = FontCatalog.getFontHeight(font);
        char[] line = null;
        int len = lines.size();
        for (int i = 0; i < len; i++) {
            line = (char[]) lines.elementAt(i);
            FontCatalog.drawText(line, FontCatalog.ELLIPSIS, g, 4, y, textWidth, font);
            y += fontHeight + 1;
        }
        if (labelShown) {
            int lineWidth = FontCatalog.getTextWidth(line, font);
            // The label sits 5 pixels after the last line's text, or at textWidth when that line
            // was clipped with an ellipsis.
            int x = lineWidth > textWidth ? textWidth : lineWidth + 5;
            int rowHeight = fontHeight + 1;
            // Steps back one row so the label shares the last text line's row; the next line
            // restores y, so the bar position is unchanged.
            int y2 = y - rowHeight;
            FontCatalog.drawText(labelChars, null, g, x, y2, -1, font);
            y = y2 + rowHeight;
        }
        g.setColor(0xcccccc);
        g.fillRoundRect(2, y, availableWidth - 4, 6, 5, 5);
        g.setColor(0xbaefc4);
        // Fill width is progress percent of the inner width; for example, availableWidth 100 at
        // 50% gives 50 * 94 / 100 = 47 pixels.
        g.fillRoundRect(3, y + 1, progress * (availableWidth - 6) / 100, 4, 5, 5);
    }

    public final boolean paintRegionIfDirty(RepaintRegion rRegion, int x, int y) {
        // It always returns false, so it never asks for painting itself; it only contributes its
        // area while visible.
        if (visible) rRegion.add(x, y, availableWidth(), computeHeight());
        return false;
    }
}
