package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the toolkit's widgets. getWidth and computeHeight delegate to the hooks that subclasses
 * override (getPreferredWidth, getPreferredHeight); a container grants its children their size
 * through childWidth and childHeight.
 */
public abstract class Widget implements UiWidget {
    public boolean focused;
    public boolean enabled = true;
    /** 0 centred, 1 left, 2 right. */
    public int align;
    public UiWidget parent;
    public int width, height;
    /** The widget changed and must be painted again: the default paintRegionIfDirty reports its area once. */
    protected boolean areaDirty;

    /**
     * Passes the release up the chain of parents.
     */
    public void release() {
        if (parent != null) {
            parent.release();
        }
    }

    public void setParent(UiWidget widget) {
        parent = widget;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Subclasses change the size through the preferred hooks, not through these two.
     */
    public int getWidth() {
        return getPreferredWidth();
    }

    public int computeHeight() {
        return getPreferredHeight();
    }

    /**
     * By default a widget fills what its parent grants.
     */
    public int getPreferredWidth() {
        return availableWidth();
    }

    public int getPreferredHeight() {
        return availableHeight();
    }

    /** The width the parent grants, or the canvas width without a parent. */
    public int containerWidth() {
        // A widget without a parent needs GameScreen.instance to exist.
        return parent != null ? parent.childWidth(this) : GameScreen.instance.getCanvasWidth();
    }

    public int availableWidth() {
        return containerWidth();
    }

    public int availableHeight() {
        return parent != null ? parent.childHeight(this) : GameScreen.instance.getCanvasHeight();
    }

    /**
     * By default every child is granted the whole available width and height.
     */
    public int childWidth(UiWidget child) {
        return availableWidth();
    }

    public int childHeight(UiWidget child) {
        return availableHeight();
    }

    /** The height of an image that may not be loaded (0 for null). */
    static int heightOf(Image image) {
        return image != null ? image.getHeight() : 0;
    }

    /** The width of an image that may not be loaded (0 for null). */
    static int widthOf(Image image) {
        return image != null ? image.getWidth() : 0;
    }

    /**
     * The index is ignored: focusable whenever enabled.
     */
    public boolean isFocusable(int index) {
        return enabled;
    }

    public void setFocus(boolean giveFocus) {
        focused = giveFocus;
    }

    public boolean isSelected() {
        return focused;
    }

    public abstract void paint(Graphics g);

    /** When focused, draws the highlight of a selectable row: a light rounded box w by h with a blue edge. */
    protected void paintFocusFrame(Graphics g, int w, int h) {
        if (focused) {
            g.setColor(0xDBE8F7);
            // The fill starts 1 pixel in. The outline is one pixel narrower and shorter, so its
            // right and bottom edges stay inside w by h. For w = 100, both cover x 1 to 98.
            g.fillRoundRect(1, 0, w - 2, h, 6, 6);
            g.setColor(0x5994C4);
            g.drawRoundRect(1, 0, w - 3, h - 1, 6, 6);
        }
    }

    public int getGameAction(int keyCode) {
        return GameScreen.instance.getGameAction(keyCode);
    }

    public boolean handleKey(int keyCode) {
        return false;
    }

    /** When areaDirty, adds the widget's area at (x, y) to the region and clears the flag. */
    public boolean paintRegionIfDirty(RepaintRegion region, int x, int y) {
        if (!areaDirty) {
            return false;
        }
        // Cleared before the area is added, so each change is reported once.
        areaDirty = false;
        // The area uses the size at the time of painting.
        region.add(x, y, getWidth(), computeHeight());
        return true;
    }

    public void invalidate() {
    }
}
