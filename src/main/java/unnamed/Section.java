package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * One named group of a SectionedList: an optional title row followed by its ListItems. It keeps
 * the focus inside the group; at either end its key handling gives up (returns false) so the list
 * moves the focus to the neighbouring section. A collapsible section with a shown title can be
 * folded to its title row with FIRE on the title.
 * The selected index is size() when no item is selected (the title row has the focus, or there is
 * no visible item).
 */
final class Section {
	private static final int HEADER_PAD = 2;

	private String title;
	private char[] titleChars;
	/** Title icon while expanded. */
	private ActionCommand primaryStyle;
	/** Title icon while collapsed. */
	private ActionCommand secondaryStyle;
	private boolean collapsible;
	private boolean collapsed = false;
	/** Whether the title row is drawn. */
	private boolean headerVisible = true;
	private SectionedList owner;
	private Vector items = new Vector();
	/** Items hidden by the filter, as keys. */
	private Hashtable hidden = new Hashtable();
	/** Index of the focused item, or -1 for the title row / nothing. */
	private int focus = -1;
	private boolean focused = false;
	/** How far the section starts above the top of the area it is painted in. */
	private int offset = 0;

	Section(String title, ActionCommand primaryStyle, ActionCommand secondaryStyle, boolean collapsible, SectionedList owner) {
		this.title = title;
		// A null title becomes an empty title, which is never drawn and never focusable.
		this.titleChars = title != null ? title.toCharArray() : new char[0];
		this.primaryStyle = primaryStyle;
		this.secondaryStyle = secondaryStyle;
		this.collapsible = collapsible;
		this.owner = owner;
	}

	// ---- items

	void addItem(ListItem item) {
		this.items.addElement(item);
		// The item's parent is the list, not this section.
		item.setParent(this.owner);
		this.itemAdded();
	}

	void insertItem(int index, ListItem item) {
		this.items.insertElementAt(item, index);
		item.setParent(this.owner);
		// Insertion at or before the focused item shifts its index, so the focus stays on the same
		// item.
		if (this.focus >= index) {
			++this.focus;
		}
		this.itemAdded();
	}

	/** With nothing selected and no selectable title, the first visible item takes the focus. */
	private void itemAdded() {
		// When the title row can take the focus, the focus stays -1 on the title.
		if (this.focus == -1 && !this.headerFocusable()) {
			this.focus = this.next(-1);
		}
		this.applyFocus();
	}

	/** Removes the item; returns its index, or -1 if it is not in this section. */
	int removeItem(ListItem item) {
		int index = this.items.indexOf(item);
		if (index >= 0) {
			this.removeElementAt(index);
		}
		return index;
	}

	void removeElementAt(int index) {
		ListItem item = (ListItem) this.items.elementAt(index);
		// The focus flag is cleared first, so the removed item does not keep its focused look.
		item.setFocus(false);
		// The item is also dropped from hidden, so no stale key holds on to it.
		this.hidden.remove(item);
		this.items.removeElementAt(index);
		if (this.focus > index) {
			--this.focus;
		} else if (this.focus == index) {
			// the focus goes to the next visible item, else the previous one
			int p = this.next(index - 1);
			this.focus = p >= 0 ? p : this.prev(index);
		}
		this.applyFocus();
	}

	/** Moves the item at index to position newIndex, keeping the focus on the same item. */
	void setItemIndex(int index, int newIndex) {
		// The focused item is kept as an object because the move shifts indices.
		Object focusedItem = this.focus >= 0 ? this.items.elementAt(this.focus) : null;
		Object item = this.items.elementAt(index);
		this.items.removeElementAt(index);
		// newIndex counts positions after the removal. For example, moving item 0 to 3 of 4 lands
		// it last.
		if (newIndex > this.items.size()) {
			newIndex = this.items.size();
		}
		this.items.insertElementAt(item, newIndex);
		if (focusedItem != null) {
			// No applyFocus is needed: the same item keeps the focus, so no flag changes.
			this.focus = this.items.indexOf(focusedItem);
		}
	}

	/** Enables or disables the item at index (a disabled item is greyed and ignores FIRE). */
	void setItemFlag(int index, boolean enabled) {
		((ListItem) this.items.elementAt(index)).enabled = enabled;
	}

	void setItemSelected(int index) {
		this.moveTo(index);
	}

	int size() {
		return this.items.size();
	}

	Object getItemAt(int index) {
		return this.items.elementAt(index);
	}

	Object getItem(int index) {
		return this.items.elementAt(index);
	}

	Vector getItems() {
		return this.items;
	}

	int getSelectedIndex() {
		// Returns size() when there is no selection, never -1.
		return this.focus >= 0 ? this.focus : this.items.size();
	}

	// ---- focus and keys

	private boolean headerShown() {
		// An empty title is never drawn, even with headerVisible set.
		return this.headerVisible && this.titleChars.length > 0;
	}

	private boolean headerFocusable() {
		return this.collapsible && this.headerShown();
	}

	private boolean isShown(int index) {
		// A collapsed section hides every item, filtered or not.
		return !this.collapsed && !this.hidden.containsKey(this.items.elementAt(index));
	}

	/** The first visible item after position pos (-1 = the title row), or -1. */
	private int next(int pos) {
		for (int i = pos + 1; i < this.items.size(); ++i) {
			if (this.isShown(i)) {
				return i;
			}
		}
		return -1;
	}

	/** The last visible item before position pos, or -1 (the title row or nothing). */
	private int prev(int pos) {
		for (int i = pos - 1; i >= 0; --i) {
			if (this.isShown(i)) {
				return i;
			}
		}
		return -1;
	}

	private int firstPos() {
		// -1 means the title row, when it can take the focus.
		return this.headerFocusable() ? -1 : this.next(-1);
	}

	private int lastPos() {
		return this.prev(this.items.size());
	}

	private void moveTo(int pos) {
		this.focus = pos;
		this.applyFocus();
	}

	/** Gives the focus flag to the focused item only, and only while the section has the focus. */
	private void applyFocus() {
		for (int i = 0; i < this.items.size(); ++i) {
			((ListItem) this.items.elementAt(i)).setFocus(this.focused && i == this.focus);
		}
	}

	/** True when the focus is on the first position, so UP leaves the section. */
	boolean canMoveUp() {
		// From the title row, or with nothing focused, UP always leaves the section.
		return this.focus < 0 || (this.prev(this.focus) < 0 && !this.headerFocusable());
	}

	/** True when the focus is on the last position, so DOWN leaves the section. */
	boolean canMoveDown() {
		// With focus -1 this looks from the first item, so a section with no visible items always
		// lets DOWN leave.
		return this.next(this.focus) < 0;
	}

	/** True while the items are shown (the section is not collapsed). */
	boolean isAtBottom() {
		return !this.collapsed;
	}

	void focusFirst() {
		this.focused = true;
		this.moveTo(this.firstPos());
	}

	void focusLast() {
		this.focused = true;
		this.moveTo(this.lastPos());
	}

	void blur() {
		this.setFocus(false);
	}

	void setFocus(boolean focused) {
		this.focused = focused;
		this.applyFocus();
	}

	/**
	 * UP/DOWN move the focus inside the section and return true; at the ends they return false.
	 * FIRE on the title row of a collapsible section folds or unfolds it and returns true.
	 */
	boolean handleKey(int keyCode) {
		return this.act(this.owner.getGameAction(keyCode));
	}

	private boolean act(int gameAction) {
		int p;
		switch (gameAction) {
			case Canvas.UP:
				if (this.focus < 0) {
					return false;
				}
				p = this.prev(this.focus);
				// At the first visible item, UP goes to a focusable title (p is -1), otherwise it
				// leaves the section.
				if (p < 0 && !this.headerFocusable()) {
					return false;
				}
				this.moveTo(p);
				return true;
			case Canvas.DOWN:
				p = this.next(this.focus);
				if (p < 0) {
					return false;
				}
				this.moveTo(p);
				return true;
			case Canvas.FIRE:
				if (this.focus < 0 && this.headerFocusable()) {
					// The focus is already on the title row, so folding hides items without moving
					// the focus. The section's height changes.
					this.collapsed = !this.collapsed;
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	/**
	 * Acts on a game action sent straight to this section (not through the list's key handling),
	 * so it tells the owner itself: a move scrolls the list, FIRE runs the focused item.
	 */
	void dispatchKey(int gameAction) {
		// FIRE on an item runs it here. act() handles FIRE only on the title row.
		if (gameAction == Canvas.FIRE && this.focus >= 0) {
			((ListItem) this.items.elementAt(this.focus)).execute();
		} else if (this.act(gameAction)) {
			if (gameAction == Canvas.UP) {
				this.owner.scrollUp(this.title, this.getSelectedIndex());
			} else if (gameAction == Canvas.DOWN) {
				this.owner.scrollDown(this.title, this.getSelectedIndex());
			} else {
				// After folding, the heights change, so the list lays out and scrolls again.
				this.owner.reset();
				this.owner.updateScrollState(this);
			}
		}
	}

	// ---- filter, collapse, owner

	/**
	 * With enable set and a non-empty filter, hides the items whose text lines do not contain it
	 * (ignoring case); otherwise shows all items. Returns whether any item is left visible.
	 */
	boolean applyFilter(boolean enable, String filter) {
		// The hidden set is emptied first, so each call filters from all items shown.
		this.hidden.clear();
		boolean any = false;
		// Both sides are lowered, so matching ignores case.
		String lower = filter != null ? filter.toLowerCase() : "";
		for (int i = 0; i < this.items.size(); ++i) {
			ListItem item = (ListItem) this.items.elementAt(i);
			// With enable false or an empty filter, every item is shown. An empty section still
			// returns false.
			if (enable && lower.length() > 0 && !matches(item, lower)) {
				this.hidden.put(item, item);
			} else {
				any = true;
			}
		}
		// A focused item that is now hidden passes the focus to the next visible item, else the
		// previous one, else -1.
		if (this.focus >= 0 && !this.isShown(this.focus)) {
			int p = this.next(this.focus);
			this.focus = p >= 0 ? p : this.prev(this.focus);
		} else if (this.focus < 0 && !this.headerFocusable()) {
			this.focus = this.next(-1);
		}
		this.applyFocus();
		return any;
	}

	private static boolean matches(ListItem item, String lowerFilter) {
		// Items with no entries never match. Only String entries are searched.
		if (item.entries == null) {
			return false;
		}
		for (int i = 0; i < item.entries.size(); ++i) {
			Object entry = item.entries.elementAt(i);
			if (entry instanceof String && ((String) entry).toLowerCase().indexOf(lowerFilter) >= 0) {
				return true;
			}
		}
		return false;
	}

	void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
		if (!collapsible) {
			// When a section stops being collapsible it is unfolded, since nothing could open it
			// afterwards.
			this.collapsed = false;
		}
	}

	/** Whether the title row is drawn. */
	void setVisibleSection(boolean visible) {
		this.headerVisible = visible;
	}

	void setOwner(SectionedList owner) {
		this.owner = owner;
		// The items' parent follows the new owner, matching addItem.
		for (int i = 0; i < this.items.size(); ++i) {
			((ListItem) this.items.elementAt(i)).setParent(owner);
		}
	}

	/** Lays the items out again (e.g. after a rotation). */
	void refresh() {
		for (int i = 0; i < this.items.size(); ++i) {
			((ListItem) this.items.elementAt(i)).invalidate();
		}
	}

	/** Drops the items; the section is being discarded. */
	void release() {
		for (int i = 0; i < this.items.size(); ++i) {
			((ListItem) this.items.elementAt(i)).setFocus(false);
		}
		this.items.removeAllElements();
		this.hidden.clear();
		this.focus = -1;
	}

	// ---- geometry

	private int headerHeight() {
		if (!this.headerShown()) {
			return 0;
		}
		int h = FontCatalog.getFontHeight(FontCatalog.defaultFont);
		ActionCommand icon = this.headerIcon();
		// The title row is as tall as the larger of the font and the icon, plus padding. For
		// example, font 14 and icon 16 give 20.
		if (icon != null && SpriteRegistry.getSpriteHeight(icon.sheetId) > h) {
			h = SpriteRegistry.getSpriteHeight(icon.sheetId);
		}
		return h + 2 * HEADER_PAD;
	}

	private ActionCommand headerIcon() {
		return this.collapsed ? this.secondaryStyle : this.primaryStyle;
	}

	private int itemHeight(int index) {
		return ((ListItem) this.items.elementAt(index)).computeHeight();
	}

	/** y of the item's top inside the section. */
	private int itemTop(int index) {
		// Hidden items take no height. itemTop(size()) is the height of the whole section.
		int y = this.headerHeight();
		for (int i = 0; i < index; ++i) {
			if (this.isShown(i)) {
				y += this.itemHeight(i);
			}
		}
		return y;
	}

	int getHeight() {
		return this.itemTop(this.items.size());
	}

	/** Top of the focused row (the title row when no item is focused). */
	int getFocusTop() {
		// 0 is the top of the title row, used when no item has the focus.
		return this.focus >= 0 ? this.itemTop(this.focus) : 0;
	}

	/** Bottom of the focused row. */
	int getFocusEnd() {
		return this.focus >= 0 ? this.itemTop(this.focus) + this.itemHeight(this.focus) : this.headerHeight();
	}

	/** The top part worth showing when the focus approaches from above: the title row, or the first item. */
	int getTopOffset() {
		if (this.headerShown()) {
			return this.headerHeight();
		}
		int first = this.next(-1);
		// With no title row, the first visible item is used. With nothing visible, this gives 0.
		return first >= 0 ? this.itemHeight(first) : 0;
	}

	/** The bottom part worth showing when the focus approaches from below: the last item, or the title row. */
	int getBottomOffset() {
		int last = this.prev(this.items.size());
		return last >= 0 ? this.itemHeight(last) : this.headerHeight();
	}

	void setOffset(int offset) {
		this.offset = offset;
	}

	/** Paints the title row and the visible items, shifted up by the offset. */
	void paint(Graphics g) {
		int width = this.owner.getWidth();
		// Painting stops at the clip bottom. Later items would not show anyway.
		int clipBottom = g.getClipY() + g.getClipHeight();
		int y = -this.offset;
		int hh = this.headerHeight();
		if (hh > 0) {
			this.paintHeader(g, y, width, hh);
			y += hh;
		}
		for (int i = 0; i < this.items.size() && y < clipBottom; ++i) {
			if (!this.isShown(i)) {
				continue;
			}
			ListItem item = (ListItem) this.items.elementAt(i);
			int h = item.computeHeight();
			// Items wholly above the top are not painted but still count toward y.
			if (y + h > 0) {
				g.translate(0, y);
				try {
					item.paint(g);
				} finally {
					g.translate(0, -y);
				}
			}
			y += h;
		}
	}

	private void paintHeader(Graphics g, int y, int width, int h) {
		// Room is left on the right for the scroll indicator.
		int w = width - ListItem.SCROLL_ROOM;
		g.setColor(0x5994C4);
		g.fillRect(0, y, w, h);
		// The white frame is drawn only while this title row holds the focus.
		if (this.focused && this.focus < 0 && this.headerFocusable()) {
			g.setColor(0xFFFFFF);
			g.drawRect(0, y, w - 1, h - 1);
		}
		int x = HEADER_PAD + 1;
		ActionCommand icon = this.headerIcon();
		if (icon != null) {
			// The icon is centred vertically in the title row.
			SpriteRegistry.drawSprite(g, icon, x, y + (h - SpriteRegistry.getSpriteHeight(icon.sheetId)) / 2);
			x += SpriteRegistry.getSpriteWidth(icon.sheetId) + HEADER_PAD;
		}
		g.setColor(0xFFFFFF);
		// The title is cut with an ellipsis to the room left after the icon.
		FontCatalog.drawText(this.titleChars, FontCatalog.ELLIPSIS, g, x, y + HEADER_PAD, w - x - HEADER_PAD, FontCatalog.defaultFont);
	}
}
