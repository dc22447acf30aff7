/*
 * Lays out a mixed list of strings, images and ActionCommand sprites into wrapped rows inside a
 * rounded box, with an optional header strip holding its own items and a right-aligned header
 * string. computeHeight builds the rows lazily and caches them with the height. After layout the
 * source items are copied into savedItems, and the Vector passed in is emptied and dropped.
 * invalidate restores the items from that copy and sets dirty to force a new layout. paint draws
 * the rows that computeHeight built, using the same row height, so the two methods stay in step.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Renders a simple, wrapped, label with optional image attachments */
public final class WrappedTextItem extends Widget {
    private Vector rows;
    private Vector items;
    private Vector savedItems;
    private int padding = 4;

    private Color textColor, backColor, headerBackColor, headerTextColor;
    private Vector header;
    private char[] headerChars;
    /**
     * Both fonts are static and shared by every instance; each constructor sets font to TEXT_FONT.
     */
    private static Integer headerFont = FontCatalog.HEADER_FONT;
    private static Integer font = FontCatalog.defaultFont;

    /**
     * Floor for both header and body row heights, so rows never get shorter than 16 pixels even
     * with a small font.
     */
    private static int minRowHeight = 16;
    /**
     * -1 means no layout has been measured yet; computeHeight returns the cached value only when
     * it is positive and not dirty.
     */
    private int cachedHeight = -1;
    private boolean dirty = false;

    public WrappedTextItem(Vector header, Vector items, Color textColor, Color backColor, Color headerBackColor, Color headerTextColor, String chars) {
        this.header = header;
        this.items = items;
        this.textColor = textColor;
        this.backColor = backColor;
        this.headerBackColor = headerBackColor;
        if (chars != null) this.headerChars = chars.toCharArray();
        this.headerTextColor = headerTextColor;
        font = FontCatalog.TEXT_FONT;
    }

    public WrappedTextItem(Vector header, Vector items, Color textColor, Color backColor, Color headerBackColor, Color headerTextColor) {
        this.header = header;
        this.items = items;
        this.textColor = textColor;
        this.backColor = backColor;
        this.headerBackColor = headerBackColor;
        this.headerChars = null;
        this.headerTextColor = headerTextColor;
        font = FontCatalog.TEXT_FONT;
    }

    /**
     * Shallow copy taken under the source Vector's lock, so concurrent element changes cannot
     * interleave with the copy loop.
     */
    private static Vector copyVector(Vector items) {
        Vector copy = new Vector();
        synchronized (items) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                copy.addElement(items.elementAt(i));
            }
        }
        return copy;
    }

    public final int availableWidth() {
        return containerWidth() - 6;
    }

    public final int childWidth(UiWidget other) {
        return 0;
    }

    public final int childHeight(UiWidget other) {
        return 0;
    }

    public final int computeHeight() {
        Object element;
        int wordChar, i, switchChar, offset, row_idx;
        char character;
        int scrollY = 0;
        // Fast path: once a height is cached and nothing has been invalidated, no re-wrapping
        // happens.
        if (cachedHeight > 0 && !dirty) return cachedHeight;
        if (rows == null || dirty) {
            dirty = false;
            WrappedTextItem textItem = this;
            textItem.rows = new Vector();
            if (textItem.items != null) {
                // Usable text width loses padding+2 on each side; with padding 4 that is 12
                // pixels.
                int availableWidth = textItem.availableWidth() - ((textItem.padding + 2) << 1);
                // row_idx holds the pixel width already used on the current row and carries across
                // items, so consecutive items share a row.
                row_idx = 0;
                Vector rowVector = new Vector();
                int count = textItem.items.size();
                for (i = 0; i < count; i++) {
                    if (!((element = textItem.items.elementAt(i)) instanceof Image)) {
                        if (!(element instanceof ActionCommand)) {
                            String element_string;
                            switchChar = (element_string = (String) element).length();
                            wordChar = -1;
                            Font currentFont = FontCatalog.getFont(font);
                            while (true) {
                                // Each pass scans from just after the previous break; wordChar
                                // tracks the last space seen in this pass.
                                offset = wordChar + 1;
                                wordChar = -1;
                                int j;
                                // Example with width 20 and 5-pixel characters, "ab cd": the space
                                // sets wordChar 2, "d" overflows at 25, "ab " becomes a row, then
                                // "cd" starts a fresh row at width 10.
                                for (j = offset; j < switchChar; j++) {
                                    character = element_string.charAt(j);
                                    row_idx += currentFont.charWidth(character);
                                    // On overflow, break after the last space seen; with no space,
                                    // break just before the character that overflowed, unless it
                                    // is alone on its row (wider than the row), where it stays.
                                    if (row_idx > availableWidth && row_idx > currentFont.charWidth(character)) {
                                        if (wordChar == -1) wordChar = j - 1;
                                        break;
                                    }
                                    if (character == ' ')
                                        wordChar = j;
                                }
                                // The rest of the string fits on the current row
                                if (j == switchChar) wordChar = switchChar - 1;
                                rowVector.addElement(element_string.substring(offset, wordChar + 1));
                                // The final segment stays on the open row without being pushed, so
                                // the next item continues on the same row.
                                if (wordChar >= switchChar - 1) break;
                                textItem.rows.addElement(rowVector);
                                row_idx = 0;
                                rowVector = new Vector();
                            }
                            continue;
                        }
                        ActionCommand actionCommand;
                        // wordChar is reused here as the sprite's pixel width.
                        wordChar = SpriteRegistry.getSpriteWidth((actionCommand = (ActionCommand) element).sheetId);
                        // An image or sprite that does not fit closes the current row and starts a
                        // new one whose used width is its own width.
                        if (row_idx + wordChar > availableWidth) {
                            row_idx = wordChar;
                            textItem.rows.addElement(rowVector);
                            rowVector = new Vector();
                        } else row_idx += wordChar;
                        rowVector.addElement(actionCommand);
                        continue;
                    }
                    Image image;
                    wordChar = (image = (Image) element).getWidth();
                    if (row_idx + wordChar > availableWidth) {
                        row_idx = wordChar;
                        textItem.rows.addElement(rowVector);
                        rowVector = new Vector();
                    } else row_idx += wordChar;
                    rowVector.addElement(image);
                }

                // Flushes the last open row, which the loops above leave unpushed.
                if (rowVector.size() > 0) textItem.rows.addElement(rowVector);
                textItem.savedItems = copyVector(textItem.items);
                // The Vector passed to the constructor is emptied here, so the caller's list no
                // longer holds the items after the first layout.
                textItem.items.removeAllElements();
                textItem.items = null;
            }
        }
        // Header band height is 2 + max(header font height, 16) + 2; without a header only a
        // 2-pixel top margin remains.
        int header_size = 2;
        if (header != null) {
            if (FontCatalog.getFontHeight(headerFont) < minRowHeight)
                header_size = 2 + (minRowHeight + 2);
            else
                header_size = 2 + (FontCatalog.getFontHeight(headerFont) + 2);
        }
        if ((wordChar = FontCatalog.getFontHeight(font)) < minRowHeight)
            wordChar = minRowHeight;
        // Example: header font 14 gives 20, body font 12 floors to 16, and 3 rows give 20 + 3*17 +
        // 2 = 73.
        scrollY = header_size + (rows.size() * (wordChar + 1)) + 2;
        cachedHeight = scrollY;
        return scrollY;
    }

    public final boolean isFocusable(int i) {
        return false;
    }

    public final void invalidate() {
        dirty = true;
        // Restores the items consumed by the last layout so the next computeHeight can re-wrap
        // them.
        if (savedItems != null) items = savedItems;
    }

    public final void paint(Graphics g) {
        Vector mainVec;
        int x, y;
        x = y = 0;
        if (backColor != null) {
            int availableWidth = availableWidth() - padding;
            int height = computeHeight();
            g.setColor(0xcccccc);
            g.drawRoundRect(0, 0, availableWidth, height, 5, 5);
            x += 2;
            y += 2;
            availableWidth -= 4;
            height -= 4;
            g.setColor(backColor.red,
                    backColor.green,
                    backColor.blue);
            // The fill is inset 2 pixels inside the grey outline on every side.
            g.fillRoundRect(2, 2, availableWidth, height, 5, 5);
            if (header != null) {
                int size = 0;
                if ((size = FontCatalog.getFontHeight(headerFont)) < minRowHeight)
                    size = minRowHeight;
                g.setColor(headerBackColor.red,
                        headerBackColor.green,
                        headerBackColor.blue);
                g.fillRoundRect(2, 2, availableWidth, size + 2, 5, 5);
                // Squares off the header strip's lower rounded corners, so only its top corners
                // look rounded against the body.
                g.fillRect(2, 2 + size - 2, availableWidth, 4);

                x += 2;
                int hWidth = 0;
                g.setColor(headerTextColor.red,
                        headerTextColor.green,
                        headerTextColor.blue);
                if (headerChars != null) {
                    // Compute width of the header string so that we can right align it.
                    hWidth = FontCatalog.getTextWidth(headerChars, headerFont) + 2;
                    FontCatalog.drawText(headerChars,
                            FontCatalog.ELLIPSIS, g,
                            4 + (availableWidth - hWidth), 3,
                            hWidth,
                            headerFont);
                }
                // Room for an ellipsis is kept in reserve, so a header item that would not fit is
                // replaced by one.
                int oWidth = FontCatalog.getTextWidth(FontCatalog.ELLIPSIS, headerFont);
                int len = header.size();
                for (int i = 0; i < len; i++) {
                    Object obj = header.elementAt(i);
                    // Space left for header items before the right-aligned header string, measured
                    // from the current x.
                    int maxW = availableWidth - (hWidth + x);
                    if (obj instanceof Image) {
                        Image image = (Image) obj;
                        // When an image would leave no room for the ellipsis, the ellipsis is
                        // drawn instead and the remaining header items are skipped.
                        if (maxW - oWidth <= image.getWidth()) {
                            FontCatalog.drawText(FontCatalog.ELLIPSIS, null, g, x, 3, -1, headerFont);
                            break;
                        }

                        g.drawImage(image, x, 3, Graphics.TOP | Graphics.LEFT);
                        x += image.getWidth();

                    } else if (obj instanceof ActionCommand) {
                        ActionCommand cmd = (ActionCommand) obj;
                        if (maxW - oWidth <= SpriteRegistry.getSpriteWidth(cmd.sheetId)) {
                            FontCatalog.drawText(FontCatalog.ELLIPSIS, null, g, x, 3, -1, headerFont);
                            break;
                        }
                        int cmd_height = SpriteRegistry.getSpriteHeight(cmd.sheetId);
                        // Centres the sprite vertically in the row; for example, row 16 with
                        // sprite 10 gives an offset of 3.
                        int y_modifier = size > cmd_height ? (size - cmd_height) >> 1 : 0;
                        SpriteRegistry.drawSprite(g, cmd, x, 3 + y_modifier);
                        x += SpriteRegistry.getSpriteWidth(cmd.sheetId);
                    } else {
                        char[] chars = ((String) header.elementAt(i)).toCharArray();
                        FontCatalog.drawText(chars, FontCatalog.ELLIPSIS, g, x, 3, maxW, headerFont);
                        x += FontCatalog.getTextWidth(chars, headerFont);
                    }
                }
                // Body text starts one pixel below the header band.
                y = 3 + (size + 1);
            }
        }
        g.setColor(textColor.red,
                textColor.green,
                textColor.blue);

        int size = 0;
        if ((size = FontCatalog.getFontHeight(font)) < minRowHeight)
            size = minRowHeight;
        y += 1;
        mainVec = rows;

        int len1 = mainVec.size();
        for (int i = 0; i < len1; i++) {
            Vector curRow = (Vector) mainVec.elementAt(i);
            // Each row restarts at x 4, the same left inset for every row.
            int rowX = 4;
            int len2 = curRow.size();
            for (int j = 0; j < len2; j++) {
                Object obj = curRow.elementAt(j);
                if (obj instanceof Image) {
                    Image image = (Image) obj;
                    g.drawImage(image, rowX, y, Graphics.TOP | Graphics.LEFT);
                    rowX += image.getWidth();
                } else if (obj instanceof ActionCommand) {
                    ActionCommand cmd = (ActionCommand) obj;
                    int cmd_height = SpriteRegistry.getSpriteHeight(cmd.sheetId);
                    int y_modifier = size > cmd_height ? (size - cmd_height) >> 1 : 0;
                    SpriteRegistry.drawSprite(g, cmd, rowX, y + y_modifier);
                    rowX += SpriteRegistry.getSpriteWidth(cmd.sheetId);
                } else {
                    char[] rowChars = ((String) obj).toCharArray();
                    g.setColor(0x000000);
                    FontCatalog.drawText(rowChars,
                            null,
                            g,
                            rowX, y, -1, font);
                    rowX += FontCatalog.getTextWidth(rowChars, font);
                }
            }
            // Advances by the same max(font height, 16) + 1 step that computeHeight counts per
            // row.
            y += size + 1;
        }

    }

}
