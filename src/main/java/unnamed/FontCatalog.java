package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The toolkit's fonts and text drawing. A font is named by an Integer id whose value is
 * face | style | size as Font constants (the three never overlap), so getFont(id) is
 * Font.getFont(face, style, size).
 */
public final class FontCatalog {
    /**
     * defaultFont and SMALL hold the same value, as do HEADER_FONT and headingFont, so each pair
     * yields the same font.
     */
    public static final Integer defaultFont = new Integer(Font.FACE_SYSTEM | Font.STYLE_PLAIN | Font.SIZE_SMALL);
    public static final Integer TEXT_FONT = new Integer(Font.FACE_SYSTEM | Font.STYLE_PLAIN | Font.SIZE_MEDIUM);
    public static final Integer HEADER_FONT = new Integer(Font.FACE_SYSTEM | Font.STYLE_BOLD | Font.SIZE_MEDIUM);
    public static final Integer SMALL = new Integer(Font.FACE_SYSTEM | Font.STYLE_PLAIN | Font.SIZE_SMALL);
    public static final Integer headingFont = new Integer(Font.FACE_SYSTEM | Font.STYLE_BOLD | Font.SIZE_MEDIUM);
    public static final Integer labelFont = new Integer(Font.FACE_SYSTEM | Font.STYLE_BOLD | Font.SIZE_SMALL);
    public static final Integer valueFont = new Integer(Font.FACE_SYSTEM | Font.STYLE_PLAIN | Font.SIZE_SMALL);

    /** The suffix drawn where text is cut. */
    public static final char[] ELLIPSIS = "...".toCharArray();

    private FontCatalog() {
    }

    /** Fetches the fonts once so the first paint does not wait for them. */
    public static void init() {
        getFont(defaultFont);
        getFont(TEXT_FONT);
        getFont(HEADER_FONT);
        getFont(labelFont);
    }

    public static Font getFont(Integer id) {
        // A null id gives the platform's default font.
        if (id == null) {
            return Font.getDefaultFont();
        }
        int v = id.intValue();
        // The masks split the id back into its parts: HEADER_FONT is 0 | 1 | 0 = 1, giving face 0
        // (system), style 1 (bold), size 0 (medium).
        return Font.getFont(v & (Font.FACE_MONOSPACE | Font.FACE_PROPORTIONAL),
                v & (Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED),
                v & (Font.SIZE_SMALL | Font.SIZE_LARGE));
    }

    public static int getFontHeight(Integer id) {
        return getFont(id).getHeight();
    }

    public static int getTextWidth(char[] text, Integer id) {
        return text == null ? 0 : getFont(id).charsWidth(text, 0, text.length);
    }

    public static int measureText(String text, Integer id) {
        return text == null ? 0 : getFont(id).stringWidth(text);
    }

    /**
     * Draws text with its top-left corner at (x, y) and returns the x after it. When maxWidth is
     * not -1 and the text is wider, the text is cut to fit and the ellipsis (if not null) appended.
     */
    public static int drawText(char[] text, char[] ellipsis, Graphics g, int x, int y, int maxWidth, Integer id) {
        if (text == null) {
            return x;
        }
        return drawRange(text, 0, text.length, ellipsis, g, x, y, maxWidth, id);
    }

    /** drawText on text[offset .. offset+length). */
    public static void drawTextRange(char[] text, int offset, int length, char[] ellipsis, Graphics g, int x, int y, int maxWidth, Integer id) {
        if (text != null) {
            drawRange(text, offset, length, ellipsis, g, x, y, maxWidth, id);
        }
    }

    private static int drawRange(char[] text, int offset, int length, char[] ellipsis, Graphics g, int x, int y, int maxWidth, Integer id) {
        Font f = getFont(id);
        g.setFont(f);
        int w = f.charsWidth(text, offset, length);
        // Any negative maxWidth means no limit.
        if (maxWidth < 0 || w <= maxWidth) {
            g.drawChars(text, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
            return x + w;
        }
        int ew = ellipsis == null ? 0 : f.charsWidth(ellipsis, 0, ellipsis.length);
        // The width left for text once the ellipsis is placed.
        int room = maxWidth - ew;
        int n = 0;
        int used = 0;
        // Takes whole chars while they fit: room 40 and chars 6 wide take 6 chars, 36 wide.
        while (n < length) {
            int cw = f.charWidth(text[offset + n]);
            if (used + cw > room) {
                break;
            }
            used += cw;
            n++;
        }
        if (n > 0) {
            g.drawChars(text, offset, n, x, y, Graphics.TOP | Graphics.LEFT);
        }
        // When the ellipsis alone is wider than maxWidth, room is negative and nothing is drawn.
        if (ellipsis != null && room >= 0) {
            g.drawChars(ellipsis, 0, ellipsis.length, x + used, y, Graphics.TOP | Graphics.LEFT);
            used += ew;
        }
        return x + used;
    }

    /**
     * Draws text inside the box (x, y, w, h): word-wrapped over as many lines as fit in h (at least
     * one); when text is left over, the last line is cut and the ellipsis (if not null) appended.
     */
    public static void drawTextInBox(char[] text, char[] ellipsis, Graphics g, int x, int y, int w, int h, Integer id) {
        if (text == null) {
            return;
        }
        int fh = getFontHeight(id);
        int fit = h / fh;
        // Room for one line or less, even less than a line's height, still draws one cut line.
        if (fit <= 1) {
            drawText(text, ellipsis, g, x, y, w, id);
            return;
        }
        Vector lines = wrapText(text, w, id);
        int count = lines.size();
        for (int i = 0; i < count && i < fit; i++) {
            int[] line = (int[])lines.elementAt(i);
            if (i == fit - 1 && count > fit) {
                // the last line that fits takes the rest of the text, cut with the ellipsis
                drawRange(text, line[0], text.length - line[0], ellipsis, g, x, y, w, id);
            } else {
                // wrapText lines already fit the width, so no limit is passed.
                drawRange(text, line[0], line[1], null, g, x, y, -1, id);
            }
            y += fh;
        }
    }

    /**
     * Word-wraps text to the width: a Vector of int[]{offset, length}, one per line. Lines break
     * at '\n', else at the last space that fits, else (a word too long) at the last char that fits.
     */
    public static Vector wrapText(char[] text, int width, Integer id) {
        Vector lines = new Vector();
        if (text == null) {
            return lines;
        }
        Font f = getFont(id);
        int n = text.length;
        int start = 0;
        while (start < n) {
            int end = start;
            int lastSpace = -1;
            int used = 0;
            // A '\n' ends the line; two in a row give an empty line {start, 0}.
            while (end < n && text[end] != '\n') {
                int cw = f.charWidth(text[end]);
                // end > start takes the first char even when it is wider than width, so every line
                // advances.
                if (used + cw > width && end > start) {
                    break;
                }
                if (text[end] == ' ') {
                    lastSpace = end;
                }
                used += cw;
                end++;
            }
            // Goes back to the last space only when the line stopped for width, not at a newline
            // or the end; lastSpace > start keeps the line from being empty.
            if (end < n && text[end] != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            lines.addElement(new int[] { start, end - start });
            start = end;
            // Skips the single space or newline the line broke at: "ab cd" at a width of 3 chars
            // gives {0, 2} and {3, 2}; a second space would start the next line.
            if (start < n && (text[start] == ' ' || text[start] == '\n')) {
                start++;
            }
        }
        return lines;
    }
}
