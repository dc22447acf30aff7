package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One sheet of SpriteRegistry: an image cut into columns by rows equal frames.
 */
final class SpriteSheet {
    final Image image;
    /**
     * Frames per row. With rows, this splits the image into equal frames.
     */
    final int columns;
    final int rows;

    SpriteSheet(SpriteRegistry registry, Image image, int columns, int rows) {
        this.image = image;
        this.columns = columns;
        this.rows = rows;
    }
}
