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
	 * Returns true when the key was consumed; the region gathers the area to repaint.
	 */
	boolean handleInput(RepaintRegion visitedRegion, int keyCode, int gameAction);
	void invalidate();
	boolean isSelected();
}
