package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A titled picture slot in a form: the title line above the centred picture. FIRE on it tells the
 * listener (onItemSelected), which lets the user pick another picture.
 */
public class PictureItem extends Widget {
    private static final int PAD = 3;

    private char[] title;
    private Image picture;
    private ItemListener listener;

    /**
     * @param width the item width; 0 or less takes the width the container grants
     */
    public PictureItem(String title, Image picture, int width) {
        this.title = title != null ? title.toCharArray() : null;
        this.picture = picture;
        // The width is stored as given. getWidth treats 0 or less as "use the width the container
        // grants".
        this.width = width;
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public int getWidth() {
        return this.width > 0 ? this.width : this.availableWidth();
    }

    public int computeHeight() {
        // PAD sits above and below. A title adds a font line plus another PAD. For example, font
        // 12 and a picture 40 high give 6 + 15 + 40 = 61.
        int h = 2 * PAD;
        if (this.title != null) {
            h += FontCatalog.getFontHeight(FontCatalog.defaultFont) + PAD;
        }
        if (this.picture != null) {
            h += this.picture.getHeight();
        }
        return h;
    }

    public boolean handleKey(int keyCode) {
        // Game action 8 is Canvas.FIRE. A disabled item returns false so the key goes elsewhere.
        // An enabled one consumes FIRE even with no listener.
        if (this.enabled && this.getGameAction(keyCode) == 8) {
            if (this.listener != null) {
                this.listener.onItemSelected(this);
            }
            return true;
        }
        return false;
    }

    public void paint(Graphics g) {
        int w = this.getWidth();
        int h = this.computeHeight();
        this.paintFocusFrame(g, w, h);
        int y = PAD;
        if (this.title != null) {
            g.setColor(0x000000);
            // The title is kept PAD + 1 from each side and cut with an ellipsis, so it never
            // overflows the focus frame.
            FontCatalog.drawText(this.title, FontCatalog.ELLIPSIS, g, PAD + 1, y, w - 2 * PAD - 2, FontCatalog.defaultFont);
            y += FontCatalog.getFontHeight(FontCatalog.defaultFont) + PAD;
        }
        if (this.picture != null) {
            g.drawImage(this.picture, w / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
