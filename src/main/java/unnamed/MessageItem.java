package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Message text wrapped to a given width and centred, as in an alert's body. As a chat message
 * or an offered item it also carries its id and the id of what it belongs to.
 */
public final class MessageItem extends Widget {
    private static final int MARGIN = 4;

    private char[] text;
    private int maxWidth;
    private Integer font = FontCatalog.defaultFont;
    private Vector lines;
    private int wrapWidth = -1;
    private String id;
    private String parentId;

    /**
     * @param text   the message
     * @param width  the widest the text may be (limited to the width granted)
     * @param s      unused (callers pass "0")
     * @param b1     unused (callers pass false)
     * @param b2     unused (callers pass false)
     * @param picker unused (the symbol picker; callers pass HelpScreen.getInstance())
     */
    public MessageItem(String text, int width, String s, boolean b1, boolean b2, CommandHandler picker) {
        this.text = text == null ? new char[0] : text.toCharArray();
        this.maxWidth = width;
    }

    /** Sets the ids: parentId the conversation or session, id the message or item. */
    public void setIds(String parentId, String id) {
        this.parentId = parentId;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    private int textWidth() {
        int w = availableWidth();
        if (maxWidth > 0 && maxWidth < w) w = maxWidth;
        return w - 2 * MARGIN;
    }

    private Vector getLines() {
        int w = textWidth();
        if (lines == null || w != wrapWidth) {
            wrapWidth = w;
            lines = LabelItem.wrapLines(text, w, font);
        }
        return lines;
    }

    public int getWidth() {
        return availableWidth();
    }

    public int computeHeight() {
        return getLines().size() * (FontCatalog.getFontHeight(font) + 1) + 2;
    }

    public boolean isFocusable(int index) {
        return false;
    }

    public void invalidate() {
        lines = null;
    }

    public void paint(Graphics g) {
        int w = availableWidth();
        Vector rows = getLines();
        int step = FontCatalog.getFontHeight(font) + 1;
        int y = 1;
        g.setColor(0x000000);
        int n = rows.size();
        for (int i = 0; i < n; i++) {
            char[] row = (char[]) rows.elementAt(i);
            int x = (w - FontCatalog.getTextWidth(row, font)) / 2;
            FontCatalog.drawText(row, null, g, x, y, -1, font);
            y += step;
        }
    }
}
