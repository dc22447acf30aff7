/*
 * Square widget, size pixels wide and high, that FIRE activates: activate flips the checked state
 * when toggleable and then tells the ScreenListener, which also hears of focus changes. Changes to
 * checked or focus set needRepaint, and paintRegionIfDirty consumes it once by adding a strip the
 * full available width and twice the size tall.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ToggleItem extends Widget {
    protected boolean toggleable = false;
    protected int size = 15;
    private ScreenListener listener;
    protected boolean checked;
    protected boolean needRepaint;
    /**
     * Static, so these icons are shared by every toggle item.
     */
    public static Image checkedIcon;
    public static Image uncheckedIcon;
    public Image normalIcon;
    public Image focusIcon;
    /**
     * -1 until set from outside.
     */
    public int selectedIndex;

    public final void setChecked(boolean checked) {
        this.checked = checked;
        this.needRepaint = true;
    }

    public final boolean isChecked() {
        return this.checked;
    }

    public final void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    public boolean isFocused() {
        return this.focused;
    }

    public void setFocus(boolean focused) {
        this.focused = focused;
        this.needRepaint = true;
        // The listener is told after needRepaint is set; with no listener, only the flag changes.
        if (this.listener != null) {
            this.listener.onFocusChanged(this);
        }

    }

    public ToggleItem() {
        // Starts unchecked, with no repaint pending.
        this.checked = this.needRepaint = false;
        this.selectedIndex = -1;
        this.align = 0;
    }

    @Override
    public int getPreferredHeight() {
        return this.size;
    }

    @Override
    public int getPreferredWidth() {
        return this.size;
    }

    @Override
    public int childWidth(UiWidget child) {
        return 0;
    }

    @Override
    public int childHeight(UiWidget child) {
        return 0;
    }

    public final void activate() {
        if (this.toggleable) {
            // The state flips before the listener runs, so onActivated sees the new value.
            this.setChecked(!this.checked);
        }

        if (this.listener != null) {
            this.listener.onActivated(this);
        }

    }

    @Override
    public boolean handleKey(int keyCode) {
        if (!this.enabled) {
            return false;
        } else {
            // Only the FIRE game action activates.
            if (this.getGameAction(keyCode) == Canvas.FIRE) {
                this.activate();
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void paint(Graphics g) {
    }

    @Override
    public boolean paintRegionIfDirty(RepaintRegion region, int x, int y) {
        if (!this.needRepaint) {
            return false;
        } else {
            this.needRepaint = false;
            region.add(x, y, this.availableWidth(), 2 * this.size);
            return true;
        }
    }

    @Override
    public void invalidate() {
    }
}
