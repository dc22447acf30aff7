/*
 * Keeps a static list of sprite sheets, each an image split into a grid of equal cells; addSprite
 * returns a sheet's list index as a byte id. drawSprite and the size getters look a sheet up by an
 * ActionCommand's sheetId, with the cell size being the image size divided by columns or rows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * registry of sprite sheets
 */
public final class SpriteRegistry {

	// singleton
	private final static SpriteRegistry instance = new SpriteRegistry();
	/**
	 * all sprite data
	 */
	private static Vector sprites = new Vector();              

	/**
	 * 
	 * @param img
	 * @param cols
	 * @param rows
	 * @return
	 */
	public final static byte addSprite(Image img, int cols, int rows) {
		sprites.addElement(new SpriteSheet(instance, img, cols, rows));
		// Ids are list positions cast to byte, so they stay distinct only for the first 128
		// sheets.
		return (byte)(sprites.size() - 1);
	}

	/**
	 * draw sprite frame
	 */
	public final static void drawSprite(Graphics g, ActionCommand item, int x, int y) {

		SpriteSheet sheet = (SpriteSheet)sprites.elementAt(item.sheetId);

		// get the total width
		final int maxw = sheet.image.getWidth();
		final int cw = (maxw / sheet.columns);

		// get the total height
		final int maxh = sheet.image.getHeight();
		final int ch = (maxh / sheet.rows);

		// Frames run left to right, then top to bottom: with 4 columns, 2 rows and 16-pixel cells,
		// index 6 gives sx 32 and sy 16, and index 8 wraps back to cell 0.
		final int sx = (cw * (item.index % sheet.columns));
		final int sy = (ch * ((item.index / sheet.columns) % sheet.rows));
		g.drawRegion(sheet.image, sx, sy, cw, ch, Sprite.TRANS_NONE,
		             x,
		             y,
		             Graphics.LEFT | Graphics.TOP
		            );

	}

	/**
	 * stride calculations
	 * @param sheetId
	 * @return
	 */
	public final static int  getSpriteWidth(byte sheetId) {
		final SpriteSheet sheet = (SpriteSheet)sprites.elementAt(sheetId);
		final int maxw = sheet.image.getWidth();
		// Integer division drops leftover pixels: a 50-wide image with 4 columns gives 12.
		return maxw / sheet.columns;
	}

	public final static int getSpriteHeight(byte sheetId) {
		final SpriteSheet sheet = (SpriteSheet)sprites.elementAt(sheetId);
		final int maxh = sheet.image.getHeight();
		return maxh / sheet.rows;
	}
}
