package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Implemented by objects that can be laid out and painted as widgets.
 */
public interface UiWidget {
	
	/**
	 * Frees resources held by the widget.
	 */
	public void release();
	
	void setParent(UiWidget widget);
	
	 int getWidth();

	int computeHeight();

	/** Returns the width available to this view. */
	int availableWidth();
	
	/**
	 * Returns the width this widget grants the given child.
	 */
	int childWidth(UiWidget child);
	
	/**
	 * Returns the height this widget grants the given child.
	 */
	int childHeight(UiWidget child);
	
	/**
	 * The index argument lets a widget report focusability per position.
	 */
	boolean isFocusable(int index);
	
	void setFocus(boolean giveFocus);
	
	
	void paint(Graphics graphics);
	
	int getGameAction(int keyCode);
	/**
	 * Returns true when the key was consumed.
	 */
	boolean handleKey(int keyCode);
	/**
	 * Gathers in the region the area at (x, y) that must be painted again; returns true when
	 * something must be painted.
	 */
	boolean paintRegionIfDirty(RepaintRegion region, int x, int y);
	void invalidate();
	boolean isSelected();
}
