package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The soft-key menu of a screen: the left and right soft commands, drawn on the bottom line of the
 * canvas by paintSoftKeys, and a list of items that the right soft key opens as an overlay when
 * there is no right command. The chosen command's id goes to the listener, a CommandListener.
 */
public class MenuList extends Widget {
    /** Tab icons set by setTabIcons. */
    public static ActionCommand[] tabIcons;

    public CommandItem leftCommand;
    public CommandItem rightCommand;
    public boolean leftEnabled = true;
    public boolean rightEnabled = true;
    /** When true, choosing an item leaves the overlay open. */
    public boolean keepOpen;
    /** The area the open menu may cover (the canvas size, set before opening). */
    public int areaWidth, areaHeight;

    private Object listener;
    private Vector items = new Vector();
    /**
     * These flag arrays are indexed like items. They start at 4 slots and only addItem grows them,
     * so their length can exceed items.size().
     */
    private boolean[] hidden = new boolean[4];
    private boolean[] disabled = new boolean[4];
    private int selected;
    private int firstRow;
    private boolean open;

    /**
     * @param listener the CommandListener that receives the command ids
     */
    public MenuList(Object listener) {
        this.listener = listener;
        areaDirty = true;
    }

    public static void setTabIcons(ActionCommand a, ActionCommand b, ActionCommand c, ActionCommand d) {
        tabIcons = new ActionCommand[] {a, b, c, d};
    }

    // -------------------------------------------------------------------------------------------
    // Items
    // -------------------------------------------------------------------------------------------

    /** Appends an item and returns its index. */
    public int addItem(Object a, String label, ActionCommand icon, ActionCommand shortcutIcon,
            byte shortcutKey, byte commandId) {
        int index = items.size();
        items.addElement(new CommandItem(a, label, icon, shortcutIcon, shortcutKey, commandId));
        if (index >= hidden.length) {
            // Doubles from the current index while keeping the old flags. For example, the fifth
            // item (index 4) grows the arrays to 8.
            boolean[] h = new boolean[index * 2];
            boolean[] d = new boolean[index * 2];
            System.arraycopy(hidden, 0, h, 0, hidden.length);
            System.arraycopy(disabled, 0, d, 0, disabled.length);
            hidden = h;
            disabled = d;
        }
        changed();
        return index;
    }

    public void hideItem(int index) {
        // There is no check against items.size(). An index past the arrays throws, and one inside
        // them but past items just sets an unused flag.
        hidden[index] = true;
        changed();
    }

    public void showItem(int index) {
        hidden[index] = false;
        changed();
    }

    /** Enables the item. */
    public void activate(int index) {
        disabled[index] = false;
        changed();
    }

    /** Greys the item out: it is shown but cannot be chosen. */
    public void deactivate(int index) {
        disabled[index] = true;
        changed();
    }

    public void refreshItem(int index) {
        changed();
    }

    /** Moves the highlight to the item. */
    public void selectItem(int index) {
        selected = index;
        changed();
    }

    public void setItemCommand(int index, ActionCommand icon) {
        ((CommandItem) items.elementAt(index)).icon = icon;
        changed();
    }

    public void setCommandLabel(int index, String label) {
        ((CommandItem) items.elementAt(index)).label = label;
        changed();
    }

    /** The soft commands changed and the list has entries again: the item is enabled again. */
    public void refreshCommands(int index) {
        activate(index);
    }

    /** The soft commands changed because the list emptied: the item is greyed out. */
    public void refreshCommandsEmpty(int index) {
        deactivate(index);
    }

    /** True when every item is hidden. */
    public boolean isEmpty() {
        // Counts only real items, not spare flag slots. With no items the menu is empty and so
        // locked.
        for (int i = 0; i < items.size(); i++) {
            if (!hidden[i]) {
                return false;
            }
        }
        return true;
    }

    /** True while the menu cannot be opened: it is disabled or has no visible item. */
    public boolean isLocked() {
        return !enabled || isEmpty();
    }

    private boolean isChoosable(int index) {
        // Rejects -1, which selected holds when no item can be chosen.
        return index >= 0 && index < items.size() && !hidden[index] && !disabled[index];
    }

    private void changed() {
        // Every change marks the area for repainting, but GameScreen is told only while the menu
        // is open.
        areaDirty = true;
        if (open) {
            GameScreen.instance.release();
        }
    }

    // -------------------------------------------------------------------------------------------
    // Commands
    // -------------------------------------------------------------------------------------------

    public void fireLeft() {
        if (leftCommand != null) {
            notifyListener(leftCommand.commandId);
        }
    }

    public void fireRight() {
        if (rightCommand != null) {
            notifyListener(rightCommand.commandId);
        }
    }

    /**
     * Fires the visible enabled item whose shortcut is key (0-9, 10 '*', 11 '#').
     * @return whether an item was fired
     */
    public boolean handleShortcut(byte key) {
        if (!enabled) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // When shortcuts repeat, the first choosable item in list order wins.
            if (isChoosable(i) && ((CommandItem) items.elementAt(i)).shortcutKey == key) {
                choose(i);
                return true;
            }
        }
        return false;
    }

    /** 1 opens the menu (GameScreen then shows it as the overlay), 2 closes it. */
    public void setState(int state) {
        if (state == 1) {
            open = true;
            if (!isChoosable(selected)) {
                // Starting from -1, next(1) checks index 0 first: (-1+1+n)%n is 0. If nothing is
                // choosable, next returns -1 and nothing is highlighted.
                selected = -1;
                selected = next(1);
            }
            firstRow = 0;
            areaDirty = true;
        } else if (state == 2) {
            close();
        }
    }

    private void close() {
        if (!open) {
            return;
        }
        open = false;
        areaDirty = true;
        // The screen is cleared only when this menu is the current one, so closing never removes
        // another screen.
        if (GameScreen.instance.currentScreen == this) {
            GameScreen.instance.setCurrent(null);
        }
    }

    private void choose(int index) {
        // The menu is closed before the listener runs, so the listener sees it closed and may
        // reopen it or switch screens.
        if (!keepOpen) {
            close();
        }
        notifyListener(((CommandItem) items.elementAt(index)).commandId);
    }

    private void notifyListener(byte commandId) {
        if (listener != null) {
            ((CommandListener) listener).onCommand(this, commandId);
        }
    }

    /** The next choosable item from selected in direction step (wrapping), or selected if none. */
    private int next(int step) {
        int n = items.size();
        int i = selected;
        for (int k = 0; k < n; k++) {
            // Adding n keeps the index non-negative when moving up. For example, with n=3,
            // (0-1+3)%3 is 2, which wraps to the last item.
            i = (i + step + n) % n;
            if (isChoosable(i)) {
                return i;
            }
        }
        return selected;
    }

    // -------------------------------------------------------------------------------------------
    // Widget
    // -------------------------------------------------------------------------------------------

    public boolean handleKey(int keyCode) {
        if (!open) {
            return false;
        }
        // Raw key code -6 is checked before the game action and chooses the highlighted item like
        // FIRE does.
        if (keyCode == -6) {
            if (isChoosable(selected)) {
                choose(selected);
            }
            return true;
        }
        int action = getGameAction(keyCode);
        if (action == Canvas.UP || action == Canvas.DOWN) {
            selected = next(action == Canvas.UP ? -1 : 1);
            changed();
            return true;
        }
        if (action == Canvas.FIRE) {
            if (isChoosable(selected)) {
                choose(selected);
            }
            return true;
        }
        return false;
    }

    public void invalidate() {
        firstRow = 0;
        areaDirty = true;
    }

    public int getWidth() {
        return areaWidth > 0 ? areaWidth : GameScreen.instance.getCanvasWidth();
    }

    public int computeHeight() {
        return areaHeight > 0 ? areaHeight : GameScreen.instance.getCanvasHeight();
    }

    /** Paints the open menu: a box of the visible items above the soft-key line, at the right. */
    public void paint(Graphics g) {
        if (!open) {
            return;
        }
        Integer font = FontCatalog.defaultFont;
        int fontHeight = FontCatalog.getFontHeight(font);
        int aw = getWidth();
        // Leaves out the soft-key line, fontHeight+2 tall, which is the same height paintSoftKeys
        // draws.
        int bottom = computeHeight() - (fontHeight + 2);
        int count = 0;
        int iconW = 0, iconH = 0, keyW = 0, labelW = 0;
        // rows maps each visible row to an item index. Hidden items are skipped, while disabled
        // ones stay listed.
        int[] rows = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (hidden[i]) {
                continue;
            }
            rows[count++] = i;
            CommandItem c = (CommandItem) items.elementAt(i);
            if (c.icon != null) {
                iconW = Math.max(iconW, SpriteRegistry.getSpriteWidth(c.icon.sheetId));
                iconH = Math.max(iconH, SpriteRegistry.getSpriteHeight(c.icon.sheetId));
            }
            if (c.shortcutIcon != null) {
                keyW = Math.max(keyW, SpriteRegistry.getSpriteWidth(c.shortcutIcon.sheetId));
                // Shortcut icons also count toward the row height.
                iconH = Math.max(iconH, SpriteRegistry.getSpriteHeight(c.shortcutIcon.sheetId));
            }
            if (c.label != null) {
                labelW = Math.max(labelW, FontCatalog.getTextWidth(c.label.toCharArray(), font));
            }
        }
        if (count == 0) {
            return;
        }
        // For example, a 12 px font with 16 px icons gives rowH = 20.
        int rowH = Math.max(fontHeight, iconH) + 4;
        // For example, iconW 16, labelW 60 and keyW 10 give 4+20+60+14+4 = 102. The result is
        // capped to aw-4 so the box fits the area.
        int boxW = 4 + (iconW > 0 ? iconW + 4 : 0) + labelW + (keyW > 0 ? keyW + 4 : 0) + 4;
        boxW = Math.min(boxW, aw - 4);
        // At least one row is shown, even when the area is shorter than a row.
        int maxRows = Math.max(1, (bottom - 4) / rowH);
        int shown = Math.min(count, maxRows);
        int pos = 0;
        // If selected is not visible (for example -1), pos stays 0.
        for (int r = 0; r < count; r++) {
            if (rows[r] == selected) {
                pos = r;
            }
        }
        // Scrolls only as far as needed to bring the highlighted row into the window.
        if (pos < firstRow) {
            firstRow = pos;
        } else if (pos >= firstRow + shown) {
            firstRow = pos - shown + 1;
        }
        // Pulls the window back after items are hidden. Because shown is at most count, firstRow
        // never goes negative.
        if (firstRow > count - shown) {
            firstRow = count - shown;
        }
        int boxH = shown * rowH + 4;
        // The box is right-aligned 2 px from the edge, with its bottom on the soft-key line.
        int x0 = aw - boxW - 2;
        int y0 = bottom - boxH;
        g.setColor(0xFFFFFF);
        g.fillRect(x0, y0, boxW, boxH);
        g.setColor(0x000000);
        g.drawRect(x0, y0, boxW - 1, boxH - 1);
        int textX = x0 + 4 + (iconW > 0 ? iconW + 4 : 0);
        // The text width is what remains between the icon column and the shortcut column.
        int textMax = x0 + boxW - 4 - (keyW > 0 ? keyW + 4 : 0) - textX;
        for (int r = 0; r < shown; r++) {
            int i = rows[firstRow + r];
            CommandItem c = (CommandItem) items.elementAt(i);
            int y = y0 + 2 + r * rowH;
            if (i == selected) {
                g.setColor(0x3060C0);
                g.fillRect(x0 + 2, y, boxW - 4, rowH);
            }
            if (c.icon != null) {
                SpriteRegistry.drawSprite(g, c.icon, x0 + 4,
                        y + (rowH - SpriteRegistry.getSpriteHeight(c.icon.sheetId)) / 2);
            }
            if (c.label != null) {
                // Disabled items stay grey even when highlighted.
                g.setColor(disabled[i] ? 0x909090 : (i == selected ? 0xFFFFFF : 0x000000));
                FontCatalog.drawText(c.label.toCharArray(), FontCatalog.ELLIPSIS, g, textX, y + (rowH - fontHeight) / 2,
                        textMax, font);
            }
            if (c.shortcutIcon != null) {
                SpriteRegistry.drawSprite(g, c.shortcutIcon, x0 + boxW - 4 - keyW,
                        y + (rowH - SpriteRegistry.getSpriteHeight(c.shortcutIcon.sheetId)) / 2);
            }
        }
    }

    /**
     * Paints the soft-key bar on the bottom text line of the canvas: the left command's label at
     * the left, and at the right the right command's label, or "Options" when the right key opens
     * the menu ("Close" while it is open).
     */
    public void paintSoftKeys(Graphics g, int canvasWidth, int canvasHeight) {
        Integer font = FontCatalog.defaultFont;
        int fontHeight = FontCatalog.getFontHeight(font);
        int lineHeight = fontHeight + 2;
        int y = canvasHeight - lineHeight;
        // The clip keeps the labels inside the bar.
        g.setClip(0, y, canvasWidth, lineHeight);
        g.setColor(0x000000);
        g.fillRect(0, y, canvasWidth, lineHeight);
        // Each label gets at most half the bar, minus 4 px, so the two labels cannot overlap.
        int half = canvasWidth / 2 - 4;
        // The left label is hidden while the menu is open.
        if (!open && leftCommand != null && leftCommand.label != null) {
            g.setColor(leftEnabled ? 0xFFFFFF : 0x808080);
            FontCatalog.drawText(leftCommand.label.toCharArray(), FontCatalog.ELLIPSIS, g, 2, y + 1, half, font);
        }
        String right = null;
        boolean rightOn = true;
        // A right command always takes the right key. "Close" and "Options" appear only without
        // one, and "Options" only when the menu can be opened.
        if (rightCommand != null) {
            right = rightCommand.label;
            rightOn = rightEnabled;
        } else if (open) {
            right = StringTable.get("Close");
        } else if (!isLocked()) {
            right = StringTable.get("Options");
        }
        if (right != null) {
            char[] text = right.toCharArray();
            // The label is right-aligned by its measured width, capped at half. For example, with
            // a 176 px canvas and a 40 px label, x is 134.
            int w = Math.min(FontCatalog.getTextWidth(text, font), half);
            g.setColor(rightOn ? 0xFFFFFF : 0x808080);
            FontCatalog.drawText(text, FontCatalog.ELLIPSIS, g, canvasWidth - 2 - w, y + 1, half, font);
        }
        // Resets the clip to the whole canvas, not to the clip the caller had set.
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }
}
