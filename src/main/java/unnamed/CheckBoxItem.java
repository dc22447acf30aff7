package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Check box with a label beside it; FIRE ticks or unticks it. The box is drawn, or taken from
 * the given images, else from ToggleItem's shared checkedIcon/uncheckedIcon.
 */
public class CheckBoxItem extends ToggleItem {
    /** Side of the drawn box when there is no image. */
    private static final int BOX = 11;
    private static final int GAP = 4;
    private static final int FOCUS_COLOR = 0xDBE8F7;
    private static final int DISABLED_COLOR = 0x808080;

    /** Row background, or -1 for none. */
    public int backgroundColor = -1;
    /** Colour of the box, tick and label. */
    public int color = 0x000000;

    private char[] label;
    private Image checkedImg;
    private Image uncheckedImg;
    private Integer font;

    public CheckBoxItem(String label, int mode, int width, Integer font) {
        this(label, mode, width, null, null, font);
    }

    /**
     * @param label        text beside the box, or null for a box alone
     * @param mode         unused (callers pass 0 or 1)
     * @param width        the row width wanted (limited to the width granted)
     * @param checkedImg   image drawn when checked, or null
     * @param uncheckedImg image drawn when unchecked, or null
     */
    public CheckBoxItem(String label, int mode, int width, Image checkedImg, Image uncheckedImg, Integer font) {
        if (label != null) this.label = label.toCharArray();
        this.width = width;
        this.checkedImg = checkedImg;
        this.uncheckedImg = uncheckedImg;
        this.font = font;
        this.toggleable = true;
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.needRepaint = true;
    }

    private Image boxImage() {
        if (checked) return checkedImg != null ? checkedImg : checkedIcon;
        return uncheckedImg != null ? uncheckedImg : uncheckedIcon;
    }

    private int boxWidth() {
        Image img = boxImage();
        // The width of whichever image the current state shows, as the checked and unchecked
        // images may differ.
        return img != null ? img.getWidth() : BOX;
    }

    public int getPreferredWidth() {
        int w = availableWidth();
        // A width of 0 or less means the whole available width; a larger one is cut to it.
        return width > 0 && width < w ? width : w;
    }

    public int getPreferredHeight() {
        Image img = boxImage();
        int h = img != null ? img.getHeight() : BOX;
        int fh = label != null ? FontCatalog.getFontHeight(font) : 0;
        // size is what ToggleItem marks dirty.
        size = (fh > h ? fh : h) + 4;
        return size;
    }

    public void paint(Graphics g) {
        int w = getPreferredWidth();
        int h = getPreferredHeight();
        // The focus fill wins over backgroundColor.
        if (focused) {
            g.setColor(FOCUS_COLOR);
            g.fillRect(0, 0, w, h);
        } else if (backgroundColor != -1) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, w, h);
        }
        int fg = enabled ? color : DISABLED_COLOR;
        int x = 2;
        Image img = boxImage();
        if (img != null) {
            // The image is centred vertically in the row.
            g.drawImage(img, x, (h - img.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        } else {
            // The drawn box is centred too: a row of 15 gives y = 2.
            int y = (h - BOX) / 2;
            g.setColor(fg);
            // drawRect covers width + 1 pixels, so BOX - 1 gives a box of BOX pixels.
            g.drawRect(x, y, BOX - 1, BOX - 1);
            if (checked) {
                // A tick: a short stroke down to the bottom, then a long one up to the right.
                g.drawLine(x + 2, y + 5, x + 4, y + 7);
                g.drawLine(x + 2, y + 6, x + 4, y + 8);
                g.drawLine(x + 4, y + 7, x + 8, y + 3);
                g.drawLine(x + 4, y + 8, x + 8, y + 4);
            }
        }
        if (label != null) {
            // The label starts after the box and GAP; its width w - x - 2 leaves the same 2-pixel
            // margin as the left edge.
            x += boxWidth() + GAP;
            g.setColor(fg);
            FontCatalog.drawText(label, FontCatalog.ELLIPSIS, g, x, (h - FontCatalog.getFontHeight(font)) / 2,
                    w - x - 2, font);
        }
    }
}
