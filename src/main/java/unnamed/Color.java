/*
 * Holds a colour as separate red, green and blue components, given directly or as one packed int.
 */
package unnamed;

/**
 * An RGB colour.
 */
public final class Color {
    public int red, green, blue;

    public Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public Color(int rgb) {
        // Unpacks 0xRRGGBB: 0x3366CC gives 0x33, 0x66, 0xCC. Any bits above the low 24 are
        // ignored.
        this(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }
}
