package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image centred in the width granted, with an optional label above it. When framed, the image
 * sits in a box of fillColor. A null image only leaves the label (or nothing).
 */
public final class ImageItem extends Widget {
    /** Space between the image and the frame's edge. */
    private static final int FRAME_PAD = 4;

    /** Colour of the box drawn around a framed image. */
    public int fillColor = 0xFFFFFF;

    private char[] label;
    private Image image;
    private boolean framed;
    private Integer font = FontCatalog.defaultFont;

    /**
     * @param label  text drawn above the image, or null
     * @param image  the picture, or null
     * @param a      unused (callers pass 0)
     * @param b      unused (callers pass false)
     * @param framed true to draw a fillColor box around the image
     */
    public ImageItem(String label, Image image, int a, boolean b, boolean framed) {
        if (label != null) this.label = label.toCharArray();
        this.image = image;
        this.framed = framed;
    }

    private int labelHeight() {
        // Adds 2 px below the label line. With no label this is 0, so the image starts at the top.
        return label == null ? 0 : FontCatalog.getFontHeight(font) + 2;
    }

    private int imageHeight() {
        int h = image == null ? 0 : image.getHeight();
        // The frame padding counts only when there is an image, so a framed item with a null image
        // has height 0.
        return framed && image != null ? h + 2 * FRAME_PAD : h;
    }

    public int getWidth() {
        return availableWidth();
    }

    public int computeHeight() {
        return labelHeight() + imageHeight();
    }

    public boolean isFocusable(int index) {
        return false;
    }

    public void paint(Graphics g) {
        int w = availableWidth();
        int y = 0;
        if (label != null) {
            g.setColor(0x000000);
            FontCatalog.drawText(label, FontCatalog.ELLIPSIS, g, 4, 0, w - 8, font);
            y = labelHeight();
        }
        if (image == null) return;
        // The image and the frame box share one centre. For example, with w=100 and a 40-wide
        // image, x=30 and the 48-wide box starts at bx=26, leaving FRAME_PAD on each side.
        int x = (w - image.getWidth()) / 2;
        if (framed) {
            int bw = image.getWidth() + 2 * FRAME_PAD;
            int bx = (w - bw) / 2;
            g.setColor(fillColor);
            g.fillRect(bx, y, bw, imageHeight());
            // Draws the image FRAME_PAD below the top of the box, matching the side padding.
            y += FRAME_PAD;
        }
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
