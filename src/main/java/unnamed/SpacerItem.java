package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Blank vertical gap of a fixed height, across the width granted; height 0 is an empty
 * placeholder slot that a screen later replaces.
 */
public final class SpacerItem extends Widget {
    /** Height of the gap made by the no-argument constructor. */
    private static final int DEFAULT_HEIGHT = 4;

    private int gap;

    public SpacerItem() {
        this(DEFAULT_HEIGHT);
    }

    /**
     * A height of 0 gives an empty slot that takes no room.
     */
    public SpacerItem(int height) {
        this.gap = height;
    }

    public int getWidth() {
        return availableWidth();
    }

    public int computeHeight() {
        return gap;
    }

    /**
     * A gap never takes the focus, so focus moves past it.
     */
    public boolean isFocusable(int index) {
        return false;
    }

    /**
     * Nothing is drawn; only the height matters.
     */
    public void paint(Graphics g) {
    }
}
