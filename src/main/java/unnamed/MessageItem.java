package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Message text wrapped to a given width and centred, as in an alert's body. As a chat message
 * or an offered item it also carries its id and the id of what it belongs to.
 */
public final class MessageItem extends TextBlock {
    private int maxWidth;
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
        setChars(text);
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

    protected int textWidth() {
        int w = availableWidth();
        // A maxWidth of 0 or less sets no limit. A larger one than the granted width is cut down
        // to the granted width.
        if (maxWidth > 0 && maxWidth < w) w = maxWidth;
        // There is a margin on each side. For example, a granted width of 176 with maxWidth 120
        // leaves 120 minus twice MARGIN for the text.
        return w - 2 * MARGIN;
    }

    public int computeHeight() {
        // The extra 2 is one pixel above and one below, matching paintLines starting at y 1.
        return linesHeight() + 2;
    }

    public void paint(Graphics g) {
        g.setColor(0x000000);
        paintLines(g, 1, true);
    }
}
