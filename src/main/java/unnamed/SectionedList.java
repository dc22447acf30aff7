/*
 * Shows named sections of items as one vertically scrolling list. The order comes from
 * sectionNames, the Section objects are found by name in sections, and focusIndex picks the
 * focused section. Adding or removing sections and items sets cachedHeight to -1 and sets dirty.
 * When such a change touches the focused area, it also sets scrollDirection and puts -1 in
 * scrollOffset, so the next getOffset computes the offset again. paint calls getOffset, draws the
 * sections that fall in view shifted by that offset, then draws the scroll bar. handleKey moves
 * focus between sections on UP and DOWN and passes FIRE to the focused section and item.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A list widget whose items are grouped into named sections.
 */
public final class SectionedList extends Widget implements SectionModel {
	// -1: keep the focused item's top visible, 1: keep its end visible, 0: offset settled
	private int scrollDirection;
	/**
	 * Both styles are handed to every Section this list creates.
	 */
	public ActionCommand primaryStyle;
	public ActionCommand secondaryStyle;
	/**
	 * Maps each name to its Section. sectionNames gives display order, and each focus lookup goes
	 * from focusIndex to a name to a Section, so the two must stay in step.
	 */
	private Hashtable sections = new Hashtable();
	private Vector sectionNames = new Vector();
	/**
	 * Drawn at the right edge by paint; childHeight gives it the full widget height.
	 */
	private ScrollIndicator scrollBar;
	/**
	 * Total content height minus the viewport height, as summed by computeTotalHeight; -1 means it
	 * must be summed again.
	 */
	private int cachedHeight = -1;
	/**
	 * Pixels scrolled from the top. -1 makes getOffset recompute it even when scrollDirection is
	 * 0.
	 */
	private int scrollOffset = 0;
	/**
	 * Index in sectionNames of the focused section; -1 only while there are no sections.
	 */
	private int focusIndex = -1;
	private SelectionListener listener = null;
	/**
	 * Running y of the content drawn in the last paint; childHeight compares it against
	 * scrollOffset.
	 */
	private int drawnHeight = 0;
	/**
	 * Set by changes and cleared by paintRegionIfDirty, so each change is reported once.
	 */
	private boolean dirty = false;
	/**
	 * Passed to setVisibleSection by appendSection only; addSectionSorted always passes true.
	 */
	public boolean scrollable = true;
	private static boolean initialized = false;

	/**
	 * Constructor
	 * @param primaryStyle primary command style
	 * @param secondaryStyle secondary command style
	 * @param option unused
	 */
	public SectionedList(ActionCommand primaryStyle, ActionCommand secondaryStyle, boolean option) {
		this.primaryStyle = primaryStyle;
		this.secondaryStyle = secondaryStyle;
		// paint draws the bar only while this is not null.
		this.scrollBar = new ScrollBar();
	}

	/**
	 * Needs at least one section: with focusIndex -1, elementAt throws.
	 */
	public final void showCurrent() {
		Section section;
		if ((section = (Section)this.sections.get(this.sectionNames.elementAt(this.focusIndex))) != null) {
			section.focusFirst();
		}
	}

	/**
	 * Sends the key straight to the focused section, skipping handleKey's focus and scroll
	 * handling; needs a focused section in the same way.
	 */
	public final void dispatchKeyToCurrent(int keyCode) {
		Section section;
		if ((section = (Section)this.sections.get(this.sectionNames.elementAt(this.focusIndex))) != null) {
			section.dispatchKey(keyCode);
		}

	}

	/**
	 * scrollDirection is left as it is, so getOffset returns this value unchanged only once the
	 * direction has settled to 0.
	 */
	public final void setScrollOffset(int offset) {
		this.scrollOffset = offset;
		this.dirty = true;
	}

	/**
	 * Remove item from specified section at specified index
	 * @param name section name
	 * @param index item index
	 */
	public final void removeItemAt(String name, int index) {
		Section section;
		if ((section = (Section)this.sections.get(name)) != null) {
			section.removeElementAt(index);
		}
		// This runs for a removal in the focused section or an earlier one when the section is at
		// bottom. Direction -1 with offset -1 means getOffset can find no top below -1, so it
		// clamps to 0 and the view returns to the top.
		if (section != null && this.focusIndex >= this.sectionNames.indexOf(name) && section.isAtBottom()) {
			this.scrollDirection = -1;
			this.scrollOffset = -1;
		}

		// Forces computeTotalHeight to sum the section heights again on its next call.
		this.cachedHeight = -1;
		this.dirty = true;
	}

	/**
	 * Sets the listener notified about focus and item changes
	 * @param listener
	 */
	public final void setListener(SelectionListener listener) {
		this.listener = listener;
	}

	/**
	 * Inserts the new section after the last existing non-empty name that sorts below it, ignoring
	 * case. For example, with ["alpha","gamma"], "Beta" beats only "alpha", so position is 1 and
	 * the result is ["alpha","Beta","gamma"]. An empty name goes to the end.
	 */
	public final void addSectionSorted(String name, String title, boolean collapsible, boolean unusedFlag, int unusedValue, boolean unusedOption) {
		Section section;
		(section = new Section(title, this.primaryStyle, this.secondaryStyle, true, this)).setVisibleSection(true);
		int position = 0;
		// Only the position scan runs under the sectionNames lock; the insertion below does not.
		synchronized (this.sectionNames) {
			int count = this.sectionNames.size();

			for (int i = 0; i < count; ++i) {
				String existing = (String) this.sectionNames.elementAt(i);
				if (name.equals("")) {
					position = this.sectionNames.size();
					break;
				}

				if (name.toLowerCase().compareTo(existing.toLowerCase()) > 0 && !existing.equals("")) {
					position = i + 1;
				}
			}
		}

		// A section placed at or before the focused one pushes it down by one, so focusIndex is
		// moved to follow it. Direction 1 with offset -1 makes getOffset scroll to the focused
		// item's end.
		if (position <= this.focusIndex) {
			++this.focusIndex;
			this.scrollDirection = 1;
			this.scrollOffset = -1;
		}

		section.setCollapsible(collapsible);
		if (position >= this.sectionNames.size()) {
			this.sectionNames.addElement(name);
		} else {
			this.sectionNames.insertElementAt(name, position);
		}

		section.setOwner(this);
		this.sections.put(name, section);
		// The first section added takes focus. This is what moves focusIndex off -1.
		if (this.sectionNames.size() == 1) {
			this.focusIndex = 0;
			section.focusFirst();
		}

		this.cachedHeight = -1;
		this.dirty = true;
	}

	/**
	 * Adds the section at the end of the display order, whatever its name.
	 */
	public final void appendSection(String name, String title, boolean collapsible) {
		Section section;
		(section = new Section(title, this.primaryStyle, this.secondaryStyle, collapsible, this)).setOwner(this);
		section.setVisibleSection(this.scrollable);
		this.sectionNames.addElement(name);
		this.sections.put(name, section);
		// As in addSectionSorted, the first section gets focus.
		if (this.sectionNames.size() == 1) {
			this.focusIndex = 0;
			section.focusFirst();
		}

		this.cachedHeight = -1;
		this.dirty = true;
	}

	public final boolean hasSection(String name) {
		return this.sections.containsKey(name);
	}

	/**
	 * Add item to list
	 * @param name section name
	 * @param item item to add
	 */
	public final void addItem(String name, ListItem item) {
		((Section) this.sections.get(name)).addItem(item);
		this.cachedHeight = -1;
		this.dirty = true;
	}

	/**
	 * Insert item at specified index
	 * @param index item index
	 * @param name section name
	 * @param item item to insert
	 */
	public final void insertItem(int index, String name, ListItem item) {
		// The name must already exist, because the section is used without a null check.
		Section section = (Section) this.sections.get(name);
		section.insertItem(index, item);
		if (this.focusIndex == -1) {
			this.focusIndex = 0;
			section.focusFirst();
		}

		// For a change at or before the focused section while that section is at bottom, direction
		// 1 with offset -1 makes getOffset bring the focused item's end into view.
		if (this.focusIndex >= this.sectionNames.indexOf(name) && section.isAtBottom()) {
			this.scrollDirection = 1;
			this.scrollOffset = -1;
		}

		this.cachedHeight = -1;
		this.dirty = true;
	}

	public final void setItemIndex(int index, int value, String name) {
		Section section = (Section)this.sections.get(name);
		section.setItemIndex(index, value);
		if (this.focusIndex == -1) {
			this.focusIndex = 0;
			section.focusFirst();
		}

		// Same re-anchoring as insertItem.
		if (this.focusIndex >= this.sectionNames.indexOf(name) && section.isAtBottom()) {
			this.scrollDirection = 1;
			this.scrollOffset = -1;
		}

		this.cachedHeight = -1;
		this.dirty = true;
	}

	public final int sectionSize(String name) {
		return ((Section)this.sections.get(name)).size();
	}

	public final void clearAll() {
		Enumeration elements = this.sections.elements();

		// Each section is released before the tables are emptied.
		while (elements.hasMoreElements()) {
			((Section)elements.nextElement()).release();
		}

		this.sections.clear();
		this.sectionNames.removeAllElements();
		// focusIndex -1 is the empty state that getSelectedItem and getSelectedIndex check.
		this.focusIndex = -1;
		this.drawnHeight = 0;
		this.scrollDirection = -1;
		this.cachedHeight = -1;
		this.scrollOffset = -1;
		this.dirty = true;
	}

	/**
	 * Removes item from list
	 * @param name section name
	 * @param item item to remove
	 */
	public final int removeItem(String name, ListItem item) {
		// Returns the index reported by the section, or -1 when no section has this name.
		Section section = (Section) this.sections.get(name);
		int index = -1;
		if (section != null) {
			index = section.removeItem(item);
		}

		// Same rule as removeItemAt: the view goes back to the top.
		if (section != null && this.focusIndex >= this.sectionNames.indexOf(name) && section.isAtBottom()) {
			this.scrollDirection = -1;
			this.scrollOffset = -1;
		}

		this.cachedHeight = -1;
		this.dirty = true;
		return index;
	}

	/**
	 * Returns the height available to the given child widget
	 * @param widget child widget
	 * @return height in pixels
	 */
	public final int childHeight(UiWidget widget) {
		// The scroll bar gets the full height. Other children get the height left below the drawn
		// content. For example, with height 200, drawnHeight 150 and offset 30, drawn content ends
		// at screen y 120, so the result is 200 - 150 + 30 = 80.
		if (widget == this.scrollBar) {
			return this.getPreferredHeight();
		} else {
			return this.scrollOffset < this.drawnHeight ? this.getPreferredHeight() - this.drawnHeight + this.scrollOffset : this.getPreferredHeight();
		}
	}

	public final int childWidth(UiWidget item) {
		return this.getPreferredWidth();
	}

	public final int getWidth() {
		return this.getPreferredWidth();
	}

	public final int computeHeight() {
		return this.getPreferredHeight();
	}

	/**
	 * A settled offset (direction 0 and offset 0 or more) is returned as it is. Otherwise the
	 * offset is recomputed against the focused item and the direction is set to 0, so later calls
	 * reuse it. Needs a focused section, which paint ensures by returning early when there are no
	 * sections.
	 */
	public final int getOffset() {
		if (this.scrollDirection == 0 && this.scrollOffset >= 0) {
			return this.scrollOffset;
		} else {
			int total;
			// Caps the offset at the total scrollable distance.
			if (this.scrollOffset > (total = this.computeTotalHeight())) {
				this.scrollOffset = total;
			}

			Section current = (Section)this.sections.get((String)this.sectionNames.elementAt(this.focusIndex));
			// top is the focused item's top in list coordinates: its top within the section plus
			// the heights of all earlier sections.
			if (this.scrollDirection == -1) {
				int top = current.getFocusTop();
				Section previous = null;
				if (this.focusIndex > 0) {
					for (int i = 0; i < this.focusIndex; ++i) {
						top += (previous = (Section)this.sections.get((String)this.sectionNames.elementAt(i))).getHeight();
					}

					// When the focused section reports canMoveUp, top moves back into the section
					// just before it: by that section's bottom offset if it is at bottom,
					// otherwise by its whole height.
					if (current.canMoveUp()) {
						if (previous.isAtBottom()) {
							top -= previous.getBottomOffset();
						} else {
							top -= previous.getHeight();
						}
					}
				}

				// Only scrolls upward. For example, with offset 300, a top of 120 sets the offset
				// to 120, while a top of 400 leaves it at 300.
				if (top >= 0 && top < this.scrollOffset) {
					this.scrollOffset = top;
				}
			} else if (this.scrollDirection == 1) {
				// bottom is the offset that puts the focused item's end at the viewport's lower
				// edge. For example, a focus end of 50, earlier sections 400 high and a viewport
				// of 200 give 250.
				int bottom = current.getFocusEnd() - this.getPreferredHeight();

				for (int i = 0; i < this.focusIndex; ++i) {
					bottom += ((Section)this.sections.get((String)this.sectionNames.elementAt(i))).getHeight();
				}

				// Adds the next section's top offset when the focused section reports canMoveDown.
				if (this.focusIndex < this.sectionNames.size() - 1 && current.canMoveDown()) {
					bottom += ((Section)this.sections.get((String)this.sectionNames.elementAt(this.focusIndex + 1))).getTopOffset();
				}

				// Only scrolls downward, and never past total. With offset -1, any bottom from 0
				// to total is taken.
				if (this.scrollOffset < bottom && bottom <= total) {
					this.scrollOffset = bottom;
				}
			}

			this.scrollDirection = 0;
			// A -1 left over from a reset becomes 0.
			this.scrollOffset = this.scrollOffset >= 0 ? this.scrollOffset : 0;
			return this.scrollOffset;
		}
	}

	public final void paint(Graphics graphics) {
		int width = this.getPreferredWidth();
		int height = this.getPreferredHeight();
		int count;
		// An empty list draws nothing. This also keeps getOffset from reading focusIndex -1.
		if ((count = this.sections.size()) == 0) {
			return;
		}

		graphics.setClip(0, 0, width, height);
		// drawnHeight restarts at 0. The loop stops once the next section would start below the
		// viewport.
		this.drawnHeight = 0;
		int offset = this.getOffset();

		for (int i = 0; i < count && this.drawnHeight - offset < height; ++i) {
			Section items;
			(items = (Section) this.sections.get(this.sectionNames.elementAt(i))).setFocus(this.focusIndex == i);
			int sectionHeight = items.getHeight();
			// A section that starts above the viewport is told how many of its pixels are scrolled
			// off and is drawn at y 0. Later sections are translated to their screen y, and the
			// finally block undoes the translation even if paint throws.
			if (this.drawnHeight < offset) {
				items.setOffset(offset - this.drawnHeight);
				items.paint(graphics);
			} else {
				items.setOffset(0);
				graphics.translate(0, this.drawnHeight - offset);

				try {
					items.paint(graphics);
				} finally {
					graphics.translate(0, -(this.drawnHeight - offset));
				}
			}

			this.drawnHeight += sectionHeight;
		}

		if (this.scrollBar != null) {
			this.scrollBar.setHeight(height);
			this.scrollBar.setScrollRange(this.computeTotalHeight());
			this.scrollBar.setScrollOffset(offset);
			// Places the bar 3 pixels in from the right edge.
			int x = width - this.scrollBar.getWidth() - 3;
			graphics.translate(x, 0);

			try {
				this.scrollBar.paint(graphics);
			} finally {
				graphics.translate(-x, 0);
			}

		}
	}

	/**
	 * Only negative key codes are acted on. Any other code returns false and changes nothing.
	 */
	public final boolean handleKey(int keyCode) {
		if (!this.focused) {
			return false;
		} else if (this.sections.size() == 0) {
			return false;
		} else {
			Section current = (Section)this.sections.get(this.sectionNames.elementAt(this.focusIndex));
			boolean handled = false;
			boolean focusChanged = false;
			boolean passOn = false;
			int gameAction = this.getGameAction(keyCode);
			if (keyCode < 0) {
				Section next;
				switch(gameAction) {
					// If canMoveUp is true and an earlier section exists, focus moves to that
					// section's last item. If canMoveUp is true on the first section, passOn makes
					// the call return false. If canMoveUp is false, the section handles the key.
					case Canvas.UP:
						this.scrollDirection = -1;
						focusChanged = true;
						if (this.focusIndex <= 0 || !current.canMoveUp()) {
							if (!current.canMoveUp()) {
								current.handleKey(keyCode);
							} else {
								passOn = true;
								focusChanged = false;
							}
						} else {
							current.blur();
							--this.focusIndex;
							next = (Section)this.sections.get(this.sectionNames.elementAt(this.focusIndex));
							next.focusLast();
						}

						this.cachedHeight = -1;
						handled = true;
					// The UP case falls through to the default break.
					default:
						break;
					case Canvas.DOWN:
						this.scrollDirection = 1;
						focusChanged = true;
						// Focus passes to the next section only when one exists and the current
						// one is collapsed or on its last item (canMoveDown: no next item).
						if (this.focusIndex >= this.sectionNames.size() - 1 || current.isAtBottom() && !current.canMoveDown()) {
							// On the last section with canMoveDown true, the key goes nowhere but
							// still counts as handled.
							if (!current.canMoveDown()) {
								current.handleKey(keyCode);
							}
						} else {
							current.blur();
							++this.focusIndex;
							next = (Section)this.sections.get(this.sectionNames.elementAt(this.focusIndex));
							next.focusFirst();
						}

						this.cachedHeight = -1;
						handled = true;
						break;
					// If the section takes the key, the scroll direction follows isAtBottom, as in
					// updateScrollState. The selected ListItem then gets the key too.
					case Canvas.FIRE:
						if (current.handleKey(keyCode)) {
							if (current.isAtBottom()) {
								this.scrollDirection = 1;
							} else {
								this.scrollDirection = -1;
							}
						}

						Object selected;
						if ((selected = this.getSelectedItem()) instanceof ListItem) {
							((ListItem)selected).handleKey(keyCode);
						}

						this.cachedHeight = -1;
						handled = true;
				}
			}

			// The listener hears only about UP and DOWN; FIRE never sets focusChanged.
			if (this.listener != null && focusChanged) {
				SelectionListener listener = this.listener;
				this.sectionNames.elementAt(this.focusIndex);
				listener.onChanged();
			}

			// UP on the first section returns false so the caller can use the key, though
			// scrollDirection and cachedHeight have already changed.
			if (passOn) {
				handled = false;
			}

			// A handled key asks for a repaint; one already pending stays.
			this.dirty |= handled;
			return handled;
		}
	}

	/**
	 * Only a ListItem is executed; the Integer(-1) that getSelectedItem returns when nothing is
	 * selected is skipped.
	 */
	public final void activate() {
		Object item;
		if ((item = this.getSelectedItem()) instanceof ListItem) {
			((ListItem)item).execute();
		}

	}

	/**
	 * Get selected index alternative method
	 * @return index of list item
	 */
	public final int getSelectedIndex() {
		// A selected index equal to the section's size means no item is selected, and it is
		// reported as -1.
		if (this.focusIndex < 0 || this.focusIndex == this.sectionNames.size()) {
			return -1;
		} else {
			Section section;
			return (section = (Section)this.sections.get(this.sectionNames.elementAt(this.focusIndex))).getSelectedIndex() == section.size() ? -1 : section.getSelectedIndex();
		}
	}

	/**
	 * Get selected item in list
	 */
	public final Object getSelectedItem() {
		// Returns null for an empty list and Integer(-1) when the focused section has no
		// selection; otherwise returns the selected item.
		if (this.focusIndex == -1) {
			return null;
		} else {
			Section section;
			return (section = (Section)this.sections.get(this.sectionNames.elementAt(this.focusIndex))).getSelectedIndex() == section.size() ? new Integer(-1) : section.getItem(section.getSelectedIndex());
		}
	}

	/**
	 * The ticked items (ListItem.isChecked) of the focused section, or null when it has none.
	 */
	public final Vector getSelectedSection() {
		if (this.focusIndex == -1) {
			return null;
		} else {
			Section section = (Section)this.sections.get(this.sectionNames.elementAt(this.focusIndex));
			Vector items = section.getItems();
			Vector ticked = new Vector();
			for (int i = 0; i < items.size(); ++i) {
				Object item = items.elementAt(i);
				if (item instanceof ListItem && ((ListItem)item).isChecked()) {
					ticked.addElement(item);
				}
			}
			return ticked.size() > 0 ? ticked : null;
		}
	}

	/**
	 * Adds the widget's whole area at (x, y) to the region and clears dirty. Returns false when
	 * nothing changed since the last call.
	 */
	public final boolean paintRegionIfDirty(RepaintRegion region, int x, int y) {
		if (!this.dirty) {
			return false;
		} else {
			this.dirty = false;
			region.add(x, y, this.getPreferredWidth(), this.getPreferredHeight());
			return true;
		}
	}

	/**
	 * The result is total content height minus viewport height, floored at 0. For example,
	 * sections 120 and 200 high with a 250 viewport give 70. When the content is shorter than the
	 * viewport, the negative value is stored, which misses the cache, so the heights are summed on
	 * every call.
	 */
	private int computeTotalHeight() {
		if (this.cachedHeight >= 0) {
			return this.cachedHeight;
		} else {
			this.cachedHeight = -this.getPreferredHeight();
			Enumeration elements = this.sections.elements();

			while (elements.hasMoreElements()) {
				Section section = (Section)elements.nextElement();
				this.cachedHeight += section.getHeight();
			}

			if (this.cachedHeight > 0) {
				return this.cachedHeight;
			} else {
				return 0;
			}
		}
	}

	public final void setItemSelected(String name, int index) {
		((Section)this.sections.get(name)).setItemSelected(index);
	}

	public final void setItemFlag(String name, int index, boolean flag) {
		((Section)this.sections.get(name)).setItemFlag(index, flag);
	}

	/**
	 * Sections are visited in Hashtable order, not display order, and the loop stops at the first
	 * section whose applyFilter returns true.
	 */
	public final void applyFilter(boolean flag, String filter) {
		Enumeration elements = this.sections.elements();

		while (elements.hasMoreElements() && !((Section)elements.nextElement()).applyFilter(true, filter)) {
			;
		}

	}

	public final void refresh() {
		Enumeration elements = this.sections.elements();

		while (elements.hasMoreElements()) {
			((Section)elements.nextElement()).refresh();
		}

	}

	/**
	 * Items come in Hashtable order of sections, which need not match display order.
	 */
	public final Vector getAllItems() {
		Vector items = new Vector();
		Section section;
		int size;
		int i;
		for (Enumeration elements = this.sections.elements(); elements.hasMoreElements(); ) {
			size = (section = (Section)elements.nextElement()).size();

			for (i = 0; i < size; ++i) {
				items.addElement(section.getItemAt(i));
			}
		}

		return items;
	}

	public final void onShow() {
	}

	/**
	 * If scrollDirection is already 0, the next getOffset falls through both branches and returns
	 * 0.
	 */
	public final void reset() {
		this.scrollOffset = -1;
		this.cachedHeight = -1;
		this.dirty = true;
	}

	public final void notifyItemChanged(ListItem item) {
		if (this.listener != null) {
			this.listener.onItemChanged(item);
		}
	}

	/**
	 * Sets direction 1 so the next getOffset keeps the focused item's end in view; the offset
	 * itself is not changed.
	 */
	public final void scrollDown(String name, int index) {
		if (this.listener != null) {
			this.listener.onChanged();
		}

		this.scrollDirection = 1;
		this.dirty = true;
	}

	/**
	 * Sets direction -1 so the next getOffset keeps the focused item's top in view.
	 */
	public final void scrollUp(String name, int index) {
		if (this.listener != null) {
			this.listener.onChanged();
		}

		this.scrollDirection = -1;
		this.dirty = true;
	}

	/**
	 * Direction 1 scrolls to the focused item's end when the section is at bottom; otherwise
	 * direction -1 scrolls to its top.
	 */
	public final void updateScrollState(Section section) {
		if (section.isAtBottom()) {
			this.scrollDirection = 1;
		} else {
			this.scrollDirection = -1;
		}

	}

}
