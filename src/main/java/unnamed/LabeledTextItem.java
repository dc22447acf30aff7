/*
 * Lays out and paints a read-only label and value pair within one width: getWidth feeds textWidth,
 * which both the wrap in valueLines and the clipping in paint use. computeHeight and paint wrap
 * the value the same way, so the reserved height matches the lines drawn. style picks the layout
 * and align positions each line through lineX.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A read-only "label value" row. Style 0 puts the label on its own line and word-wraps the value
 * under it; any other style puts the value after the label on one line, cut to fit.
 */
public class LabeledTextItem extends Widget {
    private static final int PAD = 2;
    private static final int GAP = 4;

    /** Label colour. */
    public int color = 0x000000;
    /**
     * Any value other than 0, including this default, selects the single-line layout.
     */
    public int style = 1;

    private char[] label;
    private char[] value;
    private Integer labelFont;
    private Integer valueFont;

    /**
     * @param align 0 centred, 1 left, 2 right
     * @param width the item width; -1 takes the width the container grants
     */
    public LabeledTextItem(String label, String value, int align, int width, Integer labelFont, Integer valueFont) {
        // Null label or value becomes an empty array, so measuring and painting never meet null.
        this.label = (label != null ? label : "").toCharArray();
        this.value = (value != null ? value : "").toCharArray();
        this.align = align;
        this.width = width;
        this.labelFont = labelFont != null ? labelFont : FontCatalog.defaultFont;
        this.valueFont = valueFont != null ? valueFont : FontCatalog.defaultFont;
    }

    public int getWidth() {
        // A width of 0 or less, such as -1, falls back to the width the container grants.
        return this.width > 0 ? this.width : this.availableWidth();
    }

    private int textWidth() {
        return this.getWidth() - 2 * PAD;
    }

    private Vector valueLines() {
        return FontCatalog.wrapText(this.value, this.textWidth(), this.valueFont);
    }

    public int computeHeight() {
        int lh = FontCatalog.getFontHeight(this.labelFont);
        int vh = FontCatalog.getFontHeight(this.valueFont);
        if (this.style == 0) {
            int lines = this.valueLines().size();
            // An empty value still reserves one value line: lh 10, vh 12 and no lines give 4 + 10
            // + 12 = 26.
            return 2 * PAD + lh + (lines > 0 ? lines : 1) * vh;
        }
        // One line as tall as the taller of the two fonts.
        return 2 * PAD + (lh > vh ? lh : vh);
    }

    /** x of a line of the given width, after the alignment. */
    private int lineX(int lineWidth) {
        int w = this.getWidth();
        if (this.align == 0) {
            // Callers pass a width clamped to the text width; for example w 100 and width 40 give
            // x 30.
            return (w - lineWidth) / 2;
        } else if (this.align == 2) {
            return w - PAD - lineWidth;
        }
        return PAD;
    }

    public void paint(Graphics g) {
        int tw = this.textWidth();
        int y = PAD;
        int labelWidth = FontCatalog.getTextWidth(this.label, this.labelFont);
        if (this.style == 0) {
            g.setColor(this.color);
            FontCatalog.drawText(this.label, FontCatalog.ELLIPSIS, g, this.lineX(labelWidth < tw ? labelWidth : tw), y, tw, this.labelFont);
            y += FontCatalog.getFontHeight(this.labelFont);
            g.setColor(0x000000);
            Vector lines = this.valueLines();
            Integer font = this.valueFont;
            for (int i = 0; i < lines.size(); ++i) {
                int[] line = (int[]) lines.elementAt(i);
                // Each wrapped line is measured on its own so it is aligned separately.
                int lw = FontCatalog.getFont(font).charsWidth(this.value, line[0], line[1]);
                FontCatalog.drawTextRange(this.value, line[0], line[1], null, g, this.lineX(lw < tw ? lw : tw), y, tw, font);
                y += FontCatalog.getFontHeight(font);
            }
        } else {
            int total = labelWidth + GAP + FontCatalog.getTextWidth(this.value, this.valueFont);
            int x = this.lineX(total < tw ? total : tw);
            // The value may use whatever room is left up to the right edge of the text area.
            int right = x + tw;
            g.setColor(this.color);
            // drawText's result is taken as the x after the label, and the gap goes after it.
            x = FontCatalog.drawText(this.label, FontCatalog.ELLIPSIS, g, x, y, tw, this.labelFont) + GAP;
            // The value is skipped when the label and gap already fill the text width.
            if (x < right) {
                g.setColor(0x000000);
                FontCatalog.drawText(this.value, FontCatalog.ELLIPSIS, g, x, y, right - x, this.valueFont);
            }
        }
    }
}
