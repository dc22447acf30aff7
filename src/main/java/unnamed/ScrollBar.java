/*
 * Draws a 5-pixel-wide scroll track with a thumb at the offset and height held in its
 * ScrollIndicator fields, and handles no keys.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar extends ScrollIndicator {
    private int lastDrawnOffset = -1;

    public ScrollBar() {
        this.width = 5;
    }

    @Override
    public final void paint(Graphics g) {
        // Nothing is drawn when there is nothing to scroll.
        if (this.scrollRange > 0) {
            g.setColor(13816530);
            g.fillRoundRect(0, 2, this.width, this.height - 4, 5, 5);
            g.setColor(4226739);
            g.fillRoundRect(1, 2 + this.scrollOffset, this.width - 2, this.thumbHeight, 5, 5);
        }
    }

    @Override
    public final boolean paintRegionIfDirty(RepaintRegion region, int x, int y) {
        // Reports dirty only when the offset has changed since the last call, and adds nothing to
        // the region; a negative range never reports dirty.
        if (this.scrollRange < 0) {
            return false;
        } else if (this.scrollOffset != this.lastDrawnOffset) {
            this.lastDrawnOffset = this.scrollOffset;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean handleKey(int keyCode) {
        return false;
    }

    @Override
    public final void invalidate() {
    }

    @Override
    public final int childWidth(UiWidget child) {
        return 0;
    }

    @Override
    public final int childHeight(UiWidget child) {
        return 0;
    }

    @Override
    public final void setHeight(int height) {
        this.height = height;
    }
}
