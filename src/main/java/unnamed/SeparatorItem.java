/*
 * Draws a one-pixel horizontal rule in a 4-pixel-high strip that spans the available width, and
 * handles no keys.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SeparatorItem extends Widget {
    private int separatorHeight = 4;

    @Override
    public final int childWidth(UiWidget child) {
        return 10;
    }

    @Override
    public final int childHeight(UiWidget child) {
        // Returns the full width rather than a margin, unlike childWidth.
        return this.availableWidth();
    }

    @Override
    public final int getPreferredWidth() {
        return this.availableWidth();
    }

    @Override
    public final int getPreferredHeight() {
        return this.separatorHeight;
    }

    @Override
    public final boolean handleKey(int keyCode) {
        return false;
    }

    @Override
    public final void paint(Graphics g) {
        g.setColor(5870788);
        // The line starts 10 pixels in and ends 15 pixels short of the right edge.
        g.drawLine(10, 0, this.availableWidth() - 15, 0);
    }

    @Override
    public final void invalidate() {
    }
}
