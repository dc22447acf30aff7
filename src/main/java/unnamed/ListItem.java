package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One row of a SectionedList: an optional sprite icon followed by text lines. FIRE on the focused
 * row executes it, which tells the owning list (its parent) that this item was chosen.
 * Items are kept as Hashtable keys by their callers, so equality stays identity.
 */
public class ListItem extends Widget {
    /** Padding around the row content. */
    protected static final int PAD = 3;
    /** Room kept free at the right for the list's scroll bar (5 wide, 3 gap). */
    protected static final int SCROLL_ROOM = 8;

    public ActionCommand icon;
    /** Text lines, Strings, drawn one under the other. */
    public Vector entries;
    /** When true each entry is word-wrapped to the row width, else it is cut with an ellipsis. */
    public boolean wrap;
    /** Most text lines shown. */
    public int maxLines;
    public Integer font = FontCatalog.defaultFont;

    public ListItem(ActionCommand icon, boolean wrap, int maxLines) {
        this.icon = icon;
        this.wrap = wrap;
        this.maxLines = maxLines;
    }

    /** Tells the owning list that this item was chosen. */
    public void execute() {
        // execute tells only a SectionModel parent. With any other parent it does nothing.
        if (this.parent instanceof SectionModel) {
            ((SectionModel) this.parent).notifyItemChanged(this);
        }
    }

    /** Whether the row is ticked; plain rows have no check box. */
    public boolean isChecked() {
        return false;
    }

    public boolean handleKey(int keyCode) {
        // Game action 8 is Canvas.FIRE. A disabled row ignores it and lets the key pass on.
        if (this.enabled && this.getGameAction(keyCode) == 8) {
            this.execute();
            return true;
        }
        return false;
    }

    public int computeHeight() {
        int textHeight = this.countLines(this.textWidth()) * FontCatalog.getFontHeight(this.font);
        int iconHeight = this.icon != null ? SpriteRegistry.getSpriteHeight(this.icon.sheetId) : 0;
        // The row is the taller of the text block and the icon, plus PAD on each side. For
        // example, 2 lines of a 12 px font (24) next to a 16 px icon give 30.
        return (textHeight > iconHeight ? textHeight : iconHeight) + 2 * PAD;
    }

    public void paint(Graphics g) {
        // SCROLL_ROOM is kept free so the focus frame and text never reach under the list's scroll
        // bar.
        int w = this.getWidth() - SCROLL_ROOM;
        int h = this.computeHeight();
        this.paintFocusFrame(g, w, h);
        int x = this.textLeft();
        if (this.icon != null) {
            // The icon is vertically centred in the row, at the same x that textLeft adds its
            // width to.
            SpriteRegistry.drawSprite(g, this.icon, PAD + 1, (h - SpriteRegistry.getSpriteHeight(this.icon.sheetId)) / 2);
        }
        // This width equals textWidth(), so the lines drawn here match what countLines measured
        // for the height.
        this.paintText(g, x, PAD, w - x - PAD);
    }

    /** x where the text starts: after the icon, if any. */
    protected int textLeft() {
        return this.icon != null ? PAD + 1 + SpriteRegistry.getSpriteWidth(this.icon.sheetId) + PAD : PAD + 1;
    }

    protected int textWidth() {
        return this.getWidth() - SCROLL_ROOM - this.textLeft() - PAD;
    }

    /** Draws the text lines from (x, y), each at most width wide, at most maxLines of them. */
    protected void paintText(Graphics g, int x, int y, int width) {
        if (this.entries == null) {
            return;
        }
        g.setColor(this.enabled ? 0x000000 : 0x808080);
        int fh = FontCatalog.getFontHeight(this.font);
        int shown = 0;
        for (int i = 0; i < this.entries.size() && shown < this.maxLines; ++i) {
            Object entry = this.entries.elementAt(i);
            // Non-String entries are skipped and use up no line, the same as in countLines.
            if (!(entry instanceof String)) {
                continue;
            }
            char[] text = ((String) entry).toCharArray();
            if (!this.wrap) {
                FontCatalog.drawText(text, FontCatalog.ELLIPSIS, g, x, y, width, this.font);
                y += fh;
                ++shown;
                continue;
            }
            Vector lines = FontCatalog.wrapText(text, width, this.font);
            for (int j = 0; j < lines.size() && shown < this.maxLines; ++j) {
                int[] line = (int[]) lines.elementAt(j);
                // On the last allowed line, when more wrapped lines follow, the whole rest of the
                // text is drawn from here and cut with the ellipsis. Other lines already fit, so
                // they are drawn without a width limit.
                if (shown == this.maxLines - 1 && j < lines.size() - 1) {
                    // last line allowed: the rest of the text, cut with the ellipsis
                    FontCatalog.drawTextRange(text, line[0], text.length - line[0], FontCatalog.ELLIPSIS, g, x, y, width, this.font);
                } else {
                    FontCatalog.drawTextRange(text, line[0], line[1], null, g, x, y, -1, this.font);
                }
                y += fh;
                ++shown;
            }
        }
    }

    /** Number of text lines paintText draws at this width. */
    protected int countLines(int width) {
        if (this.entries == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < this.entries.size(); ++i) {
            Object entry = this.entries.elementAt(i);
            if (entry instanceof String) {
                count += this.wrap ? FontCatalog.wrapText(((String) entry).toCharArray(), width, this.font).size() : 1;
            }
        }
        // The cap must match paintText's stop at maxLines, or the row height would differ from
        // what is drawn.
        return count < this.maxLines ? count : this.maxLines;
    }
}
