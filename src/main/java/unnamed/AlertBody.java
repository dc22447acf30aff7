package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Title row of an alert: the title, wrapped and centred, between a left and a right icon.
 */
public final class AlertBody extends TextBlock {
    public Image leftIcon;
    public Image rightIcon;

    /**
     * @param title the title text
     * @param a     unused (callers pass false)
     * @param b     unused (callers pass false)
     * @param font1 font of the title
     * @param font2 unused (callers pass font1 again)
     */
    public void setText(String title, boolean a, boolean b, Integer font1, Integer font2) {
        setChars(title);
        this.font = font1;
        release();
    }

    private static int iconWidth(Image img) {
        // An icon takes its width plus one MARGIN; a missing one takes none.
        return img == null ? 0 : img.getWidth() + MARGIN;
    }

    protected int textWidth() {
        // With a width of 176, a MARGIN of 2 and only a 16-pixel left icon, the text gets 176 − 4
        // − 18 = 154.
        return availableWidth() - 2 * MARGIN - iconWidth(leftIcon) - iconWidth(rightIcon);
    }

    public int computeHeight() {
        int h = linesHeight();
        if (leftIcon != null && leftIcon.getHeight() > h) h = leftIcon.getHeight();
        if (rightIcon != null && rightIcon.getHeight() > h) h = rightIcon.getHeight();
        // The taller of the text and the two icons, plus 4 pixels of padding.
        return h + 4;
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
        g.setColor(0x000000);
        // The text is centred in the row; when it is the tallest part, its offset is 4 / 2 = 2.
        paintLines(g, (h - linesHeight()) / 2, true);
    }
}
