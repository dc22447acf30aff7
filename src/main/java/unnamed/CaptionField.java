package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.gui.BackNavigable;

/**
 * A single-line text field: an optional label above a box showing the text. FIRE edits it. When
 * nativeInputDisabled is set the text is edited in place with an embedded MultiTapTextField (this
 * field is its Selector); otherwise FIRE only tells the listener (onItemSelected), whose owner
 * opens the native TextBox (TextInputScreen) and writes the result back with setText.
 */
public class CaptionField extends Widget implements Selector {
    /** True: edit inline with the multi-tap editor; false: FIRE hands over to the native TextBox. */
    public static boolean nativeInputDisabled;
    /** A password field: the box shows '*' for each character, the inline editor masks too. */
    public boolean password;
    /** The field being edited inline, if any; commit() ends its edit. */
    private static CaptionField active;

    private static final int PAD = 3;
    /**
     * A FontCatalog font handle, not a Font; FontCatalog resolves it for measuring and drawing.
     */
    private static final Integer font = FontCatalog.defaultFont;

    private final char[] label;
    private final CommandHandler symbolPicker;
    private ItemListener listener;
    private String text = "";
    private MultiTapTextField editor;
    private boolean editing;
    private boolean pendingScroll;
    /** The editor's text length before the key being handled, to tell a typed '*' from the symbol key. */
    private int lengthBeforeKey;

    /**
     * @param label        the caption above the box, or null for none
     * @param align        0 centred, 1 left, 2 right
     * @param width        the box width (GameScreen's side width)
     * @param symbolPicker opens the symbol picker for this field, or null
     */
    public CaptionField(String label, int align, int width, CommandHandler symbolPicker) {
        this.label = label == null ? null : label.toCharArray();
        this.align = align;
        this.width = width;
        this.symbolPicker = symbolPicker;
        areaDirty = true;
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public String getText() {
        // While editing, the editor holds the live text; text is only brought up to date by
        // stopEditing.
        return editing ? editor.getText() : text;
    }

    /**
     * Sets the text. While editing inline, the text is inserted at the caret instead: that is how
     * the symbol picker hands its choice back.
     */
    public void setText(String s) {
        if (s == null) {
            s = "";
        }
        if (editing) {
            editor.insertText(s);
        } else {
            text = s;
        }
        areaDirty = true;
        release();
    }

    public void setEnabled(boolean enabled) {
        if (!enabled) {
            // Ends an inline edit first, so the typed text is kept in text before the field turns
            // disabled.
            stopEditing();
        }
        this.enabled = enabled;
        areaDirty = true;
    }

    public boolean isEditing() {
        return editing;
    }

    /** Whether the native editor was opened since the last call (the owner then scrolls back to this field). */
    public boolean hasPendingScroll() {
        // Read-and-clear: each open of the native editor is reported once.
        boolean pending = pendingScroll;
        pendingScroll = false;
        return pending;
    }

    /** Whether a field is being edited inline (the edit menu's keys stand then). */
    public static boolean editingInPlace() {
        return active != null;
    }

    /** Ends the inline edit of whichever field is editing, keeping the typed text. */
    public static void commit() {
        CaptionField field = active;
        if (field != null) {
            field.stopEditing();
        }
    }

    /**
     * The soft keys of a screen while one of its fields is edited in place: Ok (command 55) ends
     * the edit (commit), Symbols (command 54) opens the symbol list (showSymbols). The commands go
     * to listener, a CommandListener: the screen, which puts its own menu back when the edit ends.
     */
    public static MenuList createEditMenu(Object listener) {
        MenuList menu = new MenuList(listener);
        menu.leftCommand = new CommandItem(null, StringTable.get("Ok"), null, null, (byte) -1, (byte) 55);
        menu.rightCommand = new CommandItem(null, StringTable.get("Symbols"), null, null, (byte) -1, (byte) 54);
        return menu;
    }

    /** Opens the symbol list for the field being edited inline, as its '*' key does. */
    public static void showSymbols() {
        CaptionField field = active;
        if (field != null && field.symbolPicker != null) {
            field.symbolPicker.start(field);
        }
    }

    /** FIRE on a field that is not editing. */
    private void open() {
        if (nativeInputDisabled) {
            startEditing();
        } else {
            pendingScroll = true;
            if (listener != null) {
                listener.onItemSelected(this);
            }
        }
    }

    private void startEditing() {
        if (editing) {
            return;
        }
        // Ends any other field's inline edit, so at most one field (active) edits at a time.
        commit();
        // The editor draws with the shared BaseWidget.font, so it must be set to this field's font
        // before the editor is made.
        BaseWidget.font = FontCatalog.getFont(font);
        editor = new MultiTapTextField((byte) 1, this, 0, 0, BaseWidget.languageId);
        editor.setPlainStyle(false);
        if (password) {
            // As the editor's own type 2: the saved text opens with no character in clear
            editor.setInputType((byte) 2);
            editor.markEdited();
        }
        editor.padding = PAD;
        // Two pixels taller than the plain box.
        editor.height = boxHeight() + 2;
        editor.setEditing(true);
        editor.setFocus(true);
        editing = true;
        active = this;
        layoutEditor();
        // The text goes in last, after the input type and position are set, so it opens with the
        // password masking.
        editor.setText(text);
        areaDirty = true;
        if (listener instanceof BackNavigable) {
            // The symbol list (symbolPicker) comes back to this field's screen
            ScreenState.getInstance().view = (BackNavigable) listener;
        }
        if (listener != null) {
            listener.onStateChanged(this, true);
        }
        release();
    }

    private void stopEditing() {
        if (!editing) {
            return;
        }
        // Read before the editor is dropped; after this, text is the only copy.
        text = editor.getText();
        editor.setEditing(false);
        editor = null;
        editing = false;
        // Only clears active if it still points here, so a newer field's edit is not lost.
        if (active == this) {
            active = null;
        }
        areaDirty = true;
        if (listener != null) {
            listener.onStateChanged(this, false);
        }
        release();
    }

    private int boxHeight() {
        return FontCatalog.getFontHeight(font) + 4;
    }

    private int labelHeight() {
        return label == null ? 0 : FontCatalog.getFontHeight(font) + 2;
    }

    private int boxWidth() {
        int w = containerWidth();
        return width < w ? width : w;
    }

    private int boxX() {
        int w = containerWidth();
        int bw = boxWidth();
        if (align == 1) {
            // 20 pixels from the left, or less when the box would pass the right edge. With w 176:
            // bw 150 gives 20, bw 170 gives 6. Never below 0, since bw is at most w.
            return Math.min(20, w - bw);
        } else if (align == 2) {
            // 20 pixels from the right edge, never left of 0.
            return Math.max(0, w - bw - 20);
        }
        return (w - bw) >> 1;
    }

    private void layoutEditor() {
        editor.setPosition(boxX(), labelHeight() + 1);
        editor.setWidth(boxWidth());
    }

    public int getWidth() {
        return containerWidth();
    }

    public int computeHeight() {
        // The label, then 1 pixel above the box (by) and 2 below it.
        return labelHeight() + boxHeight() + 3;
    }

    public void setFocus(boolean focus) {
        if (!focus) {
            stopEditing();
        }
        focused = focus;
        areaDirty = true;
    }

    public void invalidate() {
        // The width is reset from GameScreen's side width, replacing the width given to the
        // constructor.
        width = GameScreen.instance.getSideWidth();
        if (editing) {
            layoutEditor();
        }
        areaDirty = true;
    }

    public boolean handleKey(int keyCode) {
        if (!enabled) {
            return false;
        }
        if (editing) {
            // Only negative (non-character) key codes are asked for a game action; others count as
            // none.
            int action = keyCode < 0 ? toGameAction(keyCode) : 0;
            // Taken before the editor handles the key, so keyHandled can tell whether the key
            // typed a character.
            lengthBeforeKey = editor.getText().length();
            // FIRE ends the edit through keyHandled; up and down are left to the container.
            editor.keyPressed(keyCode);
            areaDirty = true;
            // Up and down are returned unhandled, so the container can move focus; every other key
            // is used by the edit.
            return action != Canvas.UP && action != Canvas.DOWN;
        }
        if (getGameAction(keyCode) == Canvas.FIRE) {
            open();
            return true;
        }
        return false;
    }

    public void paint(Graphics g) {
        int bx = boxX();
        int bw = boxWidth();
        int by = labelHeight() + 1;
        int bh = boxHeight();
        int ink = enabled ? 0x000000 : BaseWidget.disabledColor;
        if (label != null) {
            g.setColor(ink);
            FontCatalog.drawText(label, FontCatalog.ELLIPSIS, g, bx, 1, bw, font);
        }
        if (editing) {
            // Laid out on every paint, so the editor follows the box when the width changes.
            layoutEditor();
            editor.paint(g);
            return;
        }
        if (!enabled) {
            g.setColor(0xcccccc);
        } else if (focused) {
            g.setColor(0xbad5ee);
        } else {
            g.setColor(0xdbe8f7);
        }
        g.fillRect(bx, by, bw, bh);
        g.setColor(focused && enabled ? BaseWidget.focusColor : BaseWidget.unfocusedColor);
        g.drawRect(bx, by, bw - 1, bh - 1);
        g.setColor(ink);
        char[] shown = text.toCharArray();
        // Masks a copy; text itself keeps the real characters.
        for (int i = 0; password && i < shown.length; i++) {
            shown[i] = '*';
        }
        // The text is inset by PAD on both sides of the box.
        FontCatalog.drawText(shown, FontCatalog.ELLIPSIS, g, bx + PAD, by + 2, bw - 2 * PAD, font);
    }

    // Selector: the embedded editor's callbacks.

    /** Called by the editor after each key it handled. FIRE ends the edit; '*' opens the symbol picker. */
    public void keyHandled(int keyCode) {
        areaDirty = true;
        if (keyCode < 0 && toGameAction(keyCode) == Canvas.FIRE) {
            stopEditing();
        } else if ((keyCode == 42 || keyCode == 24) && symbolPicker != null && editing
                && editor.getText().length() == lengthBeforeKey) {
            symbolPicker.start(this);
        }
        release();
    }

    /** The editor asks for a repaint. */
    public void requestRepaint() {
        areaDirty = true;
        release();
    }

    /** Maps a key code to its game action for the editor (0 when it has none). */
    public int toGameAction(int keyCode) {
        // Any exception counts as no game action (0).
        try {
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }
}
