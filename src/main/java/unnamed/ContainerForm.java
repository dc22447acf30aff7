package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Vertical scrolling form of items. The items are stacked top to bottom, each at its indent; the
 * selectable ones take the focus in turn with UP/DOWN, and the form scrolls so the focused item is
 * visible (or by a step over non-selectable content). Other keys go to the focused item first.
 * Mode 2 (splash, closing, alert) centres content that is shorter than the form.
 */
public class ContainerForm extends Widget {

  /** Drawn tiled behind the items; white when null. */
  public static Image backgroundImage;

  /** Drawn at the bottom right of the form, over the background; HeaderPanel's side ornament too. */
  public static Image logoRightImage;

  /** The whole form must be painted again (scroll, focus or layout changed, or release). */
  public boolean repaintAll = true;

  /** Draws a scroll bar at the right (and keeps its width free) when the items overflow. */
  public boolean scrollable;

  /** Each layout scrolls so that the focused item is visible. */
  public boolean autoScroll;

  private static final int SCROLLBAR_WIDTH = 4;

  /**
   * 2 centres content shorter than the view (offsetY); any other value only scrolls.
   */
  private final byte mode;

  /** The items (UiWidget) and, per item, {selectable 0/1, indent}. */
  private final Vector items = new Vector();
  /**
   * Kept parallel to items: insert, setItem and removeAt change both at the same index.
   */
  private final Vector slots = new Vector();

  /** Item tops and heights from the last measure, and the total height. */
  private int[] tops = new int[0];
  /**
   * tops and heights can lag items until the next measure, so painting uses the smaller of the two
   * counts.
   */
  private int[] heights = new int[0];
  private int contentHeight;

  private int scrollY;
  /**
   * -1 means no item has the focus; the next layout gives it to the first selectable item.
   */
  private int focusIndex = -1;
  private boolean needLayout = true;

  /**
   * a is unused (callers pass null); b, c and d are accepted as callers pass them and not used.
   */
  public ContainerForm(Object a, boolean b, boolean c, byte mode, boolean d) {
    this.mode = mode;
  }

  // ---------------------------------------------------------------------------
  // Items
  // ---------------------------------------------------------------------------

  /**
   * Appends an item and returns its index. visible and color are accepted as callers pass them
   * (always true and 0) and not used; items paint their own colours.
   */
  public int add(UiWidget item, boolean visible, boolean selectable, int color, int indent) {
    return add(item, visible, selectable, color, indent, 0);
  }

  /**
   * Appends an item and returns its index; style is accepted as callers pass it and not used.
   */
  public int add(UiWidget item, boolean visible, boolean selectable, int color, int indent,
      int style) {
    int index = items.size();
    insert(index, item, visible, selectable, color, indent, style);
    return index;
  }

  /** Inserts an item before index (index == getItemCount() appends). */
  public void insert(int index, UiWidget item, boolean visible, boolean selectable, int color,
      int indent, int style) {
    item.setParent(this);
    items.insertElementAt(item, index);
    slots.insertElementAt(new int[] {selectable ? 1 : 0, indent}, index);
    // An insert at or before the focused item shifts it down one: focus 2, insert at 1, focus
    // becomes 3.
    if (focusIndex >= index) {
      focusIndex++;
    }
    changed();
  }

  /** Replaces the item at index. */
  public void setItem(int index, UiWidget item, boolean visible, boolean selectable, int color,
      int indent, int style) {
    UiWidget old = (UiWidget) items.elementAt(index);
    item.setParent(this);
    items.setElementAt(item, index);
    slots.setElementAt(new int[] {selectable ? 1 : 0, indent}, index);
    // The focus stays on the slot: the new item takes it if selectable, else nothing has it until
    // the next layout.
    if (index == focusIndex) {
      old.setFocus(false);
      if (selectable) {
        item.setFocus(true);
      } else {
        focusIndex = -1;
      }
    }
    changed();
  }

  public void removeAt(int index) {
    UiWidget old = (UiWidget) items.elementAt(index);
    items.removeElementAt(index);
    slots.removeElementAt(index);
    // Removing the focused item leaves no focus; the next layout picks the first selectable item,
    // not a neighbour.
    if (index == focusIndex) {
      old.setFocus(false);
      focusIndex = -1;
    } else if (focusIndex > index) {
      focusIndex--;
    }
    changed();
  }

  public UiWidget getItemAt(int index) {
    return (UiWidget) items.elementAt(index);
  }

  /** Index of the focused item, or -1. */
  public int getSelectedIndex() {
    return focusIndex;
  }

  public int getItemCount() {
    return items.size();
  }

  private void changed() {
    needLayout = true;
    repaintAll = true;
  }

  // ---------------------------------------------------------------------------
  // Layout and scrolling
  // ---------------------------------------------------------------------------

  /**
   * Lays the items out: measures them, gives the focus to the first selectable item if none has
   * it, and keeps the scroll position in range.
   */
  public void layout() {
    needLayout = false;
    measure();
    if (focusIndex < 0) {
      int first = nextFocusable(0, 1, 0);
      if (first >= 0) {
        setFocusIndex(first);
      }
    }
    if (autoScroll) {
      scrollToFocus();
    }
    // Also pulls back a scroll left past the end by shrunken content: content 300, view 200,
    // scrollY 150 becomes 100.
    clampScroll();
    repaintAll = true;
  }

  public void invalidate() {
    for (int i = 0; i < items.size(); i++) {
      ((UiWidget) items.elementAt(i)).invalidate();
    }
    changed();
  }

  /** Scrolls to the bottom and focuses the last selectable item. */
  public void scrollToLast() {
    ensureLayout();
    // Searches backward from the last item.
    int last = nextFocusable(items.size() - 1, -1, 0);
    if (last >= 0) {
      setFocusIndex(last);
    }
    // Goes to the very bottom even when the last selectable item is higher up.
    scrollY = maxScroll();
    repaintAll = true;
  }

  private void ensureLayout() {
    if (needLayout) {
      layout();
    }
  }

  /**
   * Recomputes tops and heights; returns whether anything moved or changed size.
   */
  private boolean measure() {
    int n = items.size();
    // A different item count counts as moved even when the heights that remain are unchanged.
    boolean moved = n != tops.length;
    int[] newTops = new int[n];
    int[] newHeights = new int[n];
    int y = 0;
    for (int i = 0; i < n; i++) {
      int h = ((UiWidget) items.elementAt(i)).computeHeight();
      // A negative height counts as 0 so tops never go backward.
      if (h < 0) {
        h = 0;
      }
      newTops[i] = y;
      newHeights[i] = h;
      if (!moved && (tops[i] != y || heights[i] != h)) {
        moved = true;
      }
      y += h;
    }
    tops = newTops;
    heights = newHeights;
    contentHeight = y;
    return moved;
  }

  private int viewHeight() {
    return availableHeight();
  }

  private int maxScroll() {
    int m = contentHeight - viewHeight();
    // 0 when the content fits in the view.
    return m > 0 ? m : 0;
  }

  private void clampScroll() {
    int m = maxScroll();
    if (scrollY > m) {
      scrollY = m;
    }
    if (scrollY < 0) {
      scrollY = 0;
    }
  }

  /** Offset of the content: centred in mode 2 when it is shorter than the form. */
  private int offsetY() {
    if (mode == 2 && contentHeight < viewHeight()) {
      // View 200, content 120: the content starts 40 down.
      return (viewHeight() - contentHeight) / 2;
    }
    return 0;
  }

  /** Scrolls the least so that the focused item is visible (its top if it is too tall). */
  private void scrollToFocus() {
    if (focusIndex < 0 || focusIndex >= tops.length) {
      return;
    }
    int old = scrollY;
    int top = tops[focusIndex];
    int bottom = top + heights[focusIndex];
    int view = viewHeight();
    // Bottom first, then top, so an item taller than the view shows its top: view 100, item
    // 50..200, scrollY 0 goes to 100, then to 50.
    if (bottom > scrollY + view) {
      scrollY = bottom - view;
    }
    if (top < scrollY) {
      scrollY = top;
    }
    clampScroll();
    if (scrollY != old) {
      repaintAll = true;
    }
  }

  /** Distance scrolled per key over non-selectable content. */
  private int scrollStep() {
    int step = viewHeight() / 3;
    // At least 1 so a very small view still scrolls.
    return step > 0 ? step : 1;
  }

  // ---------------------------------------------------------------------------
  // Focus and keys
  // ---------------------------------------------------------------------------

  private boolean isFocusableAt(int i, int direction) {
    return ((int[]) slots.elementAt(i))[0] != 0
        && ((UiWidget) items.elementAt(i)).isFocusable(direction);
  }

  /** First focusable index from start going by step (1 or -1), or -1. */
  private int nextFocusable(int start, int step, int direction) {
    // A start out of range returns -1 at once, e.g. focusIndex + 1 when the last item has the
    // focus.
    for (int i = start; i >= 0 && i < items.size(); i += step) {
      if (isFocusableAt(i, direction)) {
        return i;
      }
    }
    return -1;
  }

  private void setFocusIndex(int index) {
    // Guards against a focus index left beyond the end by removals.
    if (focusIndex >= 0 && focusIndex < items.size()) {
      ((UiWidget) items.elementAt(focusIndex)).setFocus(false);
    }
    focusIndex = index;
    if (index >= 0) {
      ((UiWidget) items.elementAt(index)).setFocus(true);
    }
    repaintAll = true;
  }

  public boolean handleKey(int keyCode) {
    if (!enabled) {
      return false;
    }
    ensureLayout();
    if (focusIndex >= 0) {
      UiWidget item = (UiWidget) items.elementAt(focusIndex);
      // The focused item sees the key first; if it takes it, the focus does not move.
      if (item.handleKey(keyCode)) {
        // The item may have grown or moved its own focus.
        if (measure()) {
          repaintAll = true;
        }
        clampScroll();
        return true;
      }
    }
    int action;
    // Key codes without a game action may throw; such keys are left unhandled.
    try {
      action = getGameAction(keyCode);
    } catch (Throwable t) {
      return false;
    }
    if (action == Canvas.DOWN) {
      return moveDown();
    } else if (action == Canvas.UP) {
      return moveUp();
    }
    return false;
  }

  /**
   * Focuses the next selectable item when its top is in view; otherwise scrolls down a step, and
   * at the bottom focuses it anyway.
   */
  private boolean moveDown() {
    int next = nextFocusable(focusIndex + 1, 1, Canvas.DOWN);
    int max = maxScroll();
    // The focus moves only when the next item's top is already in view or the form cannot scroll
    // further; otherwise it scrolls a step so content between items can be read.
    if (next >= 0 && (tops[next] < scrollY + viewHeight() || scrollY >= max)) {
      setFocusIndex(next);
      scrollToFocus();
      return true;
    }
    if (scrollY < max) {
      scrollY = Math.min(max, scrollY + scrollStep());
      repaintAll = true;
      return true;
    }
    return false;
  }

  /**
   * Focuses the previous selectable item when its bottom is in view; otherwise scrolls up a step,
   * and at the top focuses it anyway.
   */
  private boolean moveUp() {
    // With focusIndex 0 or -1 there is nothing above to focus.
    int prev = focusIndex > 0 ? nextFocusable(focusIndex - 1, -1, Canvas.UP) : -1;
    if (prev >= 0 && (tops[prev] + heights[prev] > scrollY || scrollY <= 0)) {
      setFocusIndex(prev);
      scrollToFocus();
      return true;
    }
    if (scrollY > 0) {
      scrollY = Math.max(0, scrollY - scrollStep());
      repaintAll = true;
      return true;
    }
    return false;
  }

  /** Whether the focused item is in a selected (e.g. editing) state. */
  public boolean isSelected() {
    if (focusIndex < 0 || focusIndex >= items.size()) {
      return false;
    }
    return ((UiWidget) items.elementAt(focusIndex)).isSelected();
  }

  // ---------------------------------------------------------------------------
  // Sizes granted to the items
  // ---------------------------------------------------------------------------

  private int indentOf(UiWidget child) {
    int i = items.indexOf(child);
    // A child not in the form has indent 0.
    return i >= 0 ? ((int[]) slots.elementAt(i))[1] : 0;
  }

  /** The form width less the child's indent and the scroll bar. */
  public int childWidth(UiWidget child) {
    // Width 176, indent 10, scrollable: 176 - 10 - 4 = 162.
    return availableWidth() - indentOf(child) - (scrollable ? SCROLLBAR_WIDTH : 0);
  }

  /** The height of the form's view. */
  public int childHeight(UiWidget child) {
    return viewHeight();
  }

  public int computeHeight() {
    return viewHeight();
  }

  // ---------------------------------------------------------------------------
  // Painting
  // ---------------------------------------------------------------------------

  /**
   * Only marks the whole form for repainting and wakes the paint thread; it does not go up to the
   * parent (HeaderPanel.release calls this, and the paint thread finds the area via
   * paintRegionIfDirty).
   */
  public void release() {
    repaintAll = true;
    GameScreen gs = GameScreen.instance;
    // notifyAll needs the monitor held.
    synchronized (gs.monitor) {
      gs.monitor.notifyAll();
    }
  }

  /**
   * Adds the whole form when it must be repainted as a whole, otherwise asks each visible item at
   * its position.
   */
  public boolean paintRegionIfDirty(RepaintRegion region, int x, int y) {
    ensureLayout();
    // Items can change size without telling the form, so each paint pass measures again.
    if (measure()) {
      clampScroll();
      repaintAll = true;
    }
    int view = viewHeight();
    int off = offsetY() - scrollY;
    boolean dirty = false;
    int n = Math.min(items.size(), tops.length);
    for (int i = 0; i < n; i++) {
      int top = off + tops[i];
      // Items wholly outside the view are not asked.
      if (top + heights[i] <= 0 || top >= view) {
        continue;
      }
      UiWidget item = (UiWidget) items.elementAt(i);
      dirty |= item.paintRegionIfDirty(region, x + ((int[]) slots.elementAt(i))[1], y + top);
    }
    // The items are still asked above even when the whole form will be repainted.
    if (repaintAll) {
      region.add(x, y, availableWidth(), view);
      dirty = true;
    }
    return dirty;
  }

  public void paint(Graphics g) {
    ensureLayout();
    // Cleared before painting, so a change made while painting sets it again for the next round.
    repaintAll = false;
    int w = availableWidth();
    int view = viewHeight();
    int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
    g.clipRect(0, 0, w, view);
    // The view clip, restored after each item.
    int vx = g.getClipX(), vy = g.getClipY(), vw = g.getClipWidth(), vh = g.getClipHeight();
    try {
      paintBackground(g, w, view);
      int off = offsetY() - scrollY;
      int n = Math.min(items.size(), tops.length);
      for (int i = 0; i < n; i++) {
        int top = off + tops[i];
        int h = heights[i];
        // Items outside the clip and zero-height items are skipped.
        if (top + h <= vy || top >= vy + vh || h == 0) {
          continue;
        }
        UiWidget item = (UiWidget) items.elementAt(i);
        int indent = ((int[]) slots.elementAt(i))[1];
        int tx = g.getTranslateX(), ty = g.getTranslateY();
        g.translate(indent, top);
        try {
          g.clipRect(0, 0, childWidth(item), h);
          item.paint(g);
        } finally {
          // Graphics.translate is relative, so it is undone by the difference.
          g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
          g.setClip(vx, vy, vw, vh);
        }
      }
      if (scrollable && contentHeight > view) {
        int barX = w - SCROLLBAR_WIDTH;
        g.setColor(0xDDDDDD);
        g.fillRect(barX, 0, SCROLLBAR_WIDTH, view);
        // The thumb's share of the bar is the view's share of the content, at least 8: view 200,
        // content 800 gives 50.
        int thumb = Math.max(8, view * view / contentHeight);
        int max = maxScroll();
        // Max 600, scrollY 300, view 200, thumb 50: thumbY = 300 * 150 / 600 = 75.
        int thumbY = max > 0 ? scrollY * (view - thumb) / max : 0;
        g.setColor(0x5994C4);
        g.fillRect(barX, thumbY, SCROLLBAR_WIDTH, thumb);
      }
    } finally {
      // The caller's clip comes back even when an item throws.
      g.setClip(cx, cy, cw, ch);
    }
  }

  private void paintBackground(Graphics g, int w, int h) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, w, h);
    Image bg = backgroundImage;
    if (bg != null && bg.getWidth() > 0 && bg.getHeight() > 0) {
      // The sizes are checked above, so these loops always advance.
      for (int y = 0; y < h; y += bg.getHeight()) {
        for (int x = 0; x < w; x += bg.getWidth()) {
          g.drawImage(bg, x, y, Graphics.LEFT | Graphics.TOP);
        }
      }
    }
    Image logo = logoRightImage;
    if (logo != null) {
      // Anchored by its bottom-right corner at the form's bottom-right corner.
      g.drawImage(logo, w, h, Graphics.RIGHT | Graphics.BOTTOM);
    }
  }
}
