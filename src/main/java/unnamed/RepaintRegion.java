package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A rectangle that grows to cover every area added to it; the render loop repaints it and then
 * empties it. Also holds the toolkit's string and image helpers.
 */
public final class RepaintRegion {
    public int x, y, width, height;

    public RepaintRegion(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final boolean isEmpty() {
        // A zero or negative size counts as empty. clear() leaves the region in this state.
        return width <= 0 || height <= 0;
    }

    public final void clear() {
        x = y = width = height = 0;
    }

    /** Grows the region to cover the given rectangle. */
    public final void add(int ax, int ay, int aw, int ah) {
        // Empty rectangles are ignored so they cannot stretch the bounds.
        if (aw <= 0 || ah <= 0) {
            return;
        }
        // The first rectangle is taken as is. Merging it with the cleared 0,0 origin would wrongly
        // include the top-left corner.
        if (isEmpty()) {
            x = ax;
            y = ay;
            width = aw;
            height = ah;
            return;
        }
        // This takes the bounding box of both. For example, (0,0,10,10) plus (20,5,5,5) gives
        // (0,0,25,10).
        int right = Math.max(x + width, ax + aw);
        int bottom = Math.max(y + height, ay + ah);
        x = Math.min(x, ax);
        y = Math.min(y, ay);
        width = right - x;
        height = bottom - y;
    }

    /** Splits s at each sep; empty parts are kept, so "a,,b" gives three parts. */
    public static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        int i;
        // A trailing separator gives a trailing empty part. An empty s gives one empty part.
        while ((i = s.indexOf(sep, start)) >= 0) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static String join(String[] parts, char sep) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            // A null part is written as nothing, but its separator stays. For example, {"a", null,
            // "b"} with ',' gives "a,,b".
            if (parts[i] != null) {
                sb.append(parts[i]);
            }
        }
        return sb.toString();
    }

    /** A copy of src resized to w by h, nearest pixel. */
    public static Image scale(Image src, int w, int h) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        // Both the source and the result pixels are held in memory at once.
        int[] in = new int[sw * sh];
        src.getRGB(in, 0, sw, 0, 0, sw, sh);
        int[] out = new int[w * h];
        for (int j = 0; j < h; j++) {
            // Nearest source row. For example, sh 40 and h 20 map row j 3 to source row 6.
            int row = (j * sh / h) * sw;
            for (int i = 0; i < w; i++) {
                out[j * w + i] = in[row + i * sw / w];
            }
        }
        // true keeps the alpha channel of the source pixels.
        return Image.createRGBImage(out, w, h, true);
    }
}
