/*
 * Draws a rounded yellow box holding a row of items (text stored as char arrays, inline images and
 * sprite commands), led on the left by either an on/off image picked by the mode given to setLines
 * or a sprite picked by slot. setLines replaces the items under the lines lock, drops the cached
 * height and calls requestRepaint, whose flag paintRegionIfDirty consumes once. getHeight measures
 * lazily: in single-line mode the tallest item plus 2, in multiline mode the first item wrapped to
 * the free width, and drawLines reuses those wrap rows. paint draws the box and leading graphic,
 * then drawLines lays items left to right up to a right-hand limit, keeping room for an optional
 * trailing sprite.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * banner: a line of text, images and sprites in a rounded box under a header
 */
public final class BannerItem extends Widget {

	/**
	 * margin
	 */
	public static int margin = 2;

	

	/**
	 * 
	 */
	public static int bottomMargin = 1;

	/**
	 * 
	 */
	private static int iconPad = 5;

	/**
	 * 
	 */
	public int slot   = 0;
	/**
	 * 
	 */
	private java.util.Vector lines = new java.util.Vector();

	/**
	 * 
	 */
	public javax.microedition.lcdui.Image offImage = null;

	/**
	 * 
	 */
	public javax.microedition.lcdui.Image onImage  = null;

	/**
	 * 
	 */
	public ActionCommand icon0 = null,
			    icon1 = null,
			    icon2 = null,
			    icon3 = null,
			    
			    trailingIcon = null;
	
	/**
	 * When false, drawLines neither reserves room for trailingIcon nor draws it, even when it is
	 * set.
	 */
	public boolean showTrailingIcon = true;
	
	/**
	 * image mode
	 */
	private byte imageKind;
	
	/**
	 * font id
	 */
	private Integer font = FontCatalog.defaultFont;

	/**
	 * repaint
	 */
	private boolean needRepaint   = false;

	/**
	 * 
	 */
	private boolean multiline;
	
	/**
	 * cached height
	 */
	private int cachedHeight = -1;

	/**
	 * wrapped document lines for multiline mode
	 */
	private java.util.Vector wrappedLines;

	/**
	 * 
	 */
	private boolean heightDirty = false;
	/**
	 * 
	 */
	public  BannerItem(boolean multiline) {
		this.multiline = multiline;
	}

	public final int measureWidth(UiWidget ori) {
		return 0;
	}

	public final int measureHeight(UiWidget owner) {
		return 0;
	}
	
	/**
	 * consumes keys while enabled
	 */
	public final boolean handleKey(int keyCode) {
		// A disabled banner passes keys on; an enabled one reports every key as handled without
		// acting on it.
		if(!enabled) {
			return false;
		}
		return true;
	}
	

	/**
	 * 
	 */
	public final int getHeight() {
		// A cached value of 0 or -1 is never reused, so an empty banner is remeasured on every
		// call; invalidate forces one remeasure even when the cache is positive.
		if((cachedHeight >0) && !heightDirty) {
			return cachedHeight;
		}
		heightDirty = false;
		return computeLinesHeight();
	}
	
	/**
	 * 
	 */
	private final int computeLinesHeight() {
		if(!multiline) {
			synchronized(lines) {
				final int n = lines.size();
				if(lines == null || n == 0) {
					return 0;
				}
				
				int max = 0;
	
				// All text items share one font height, so only sprite items can make the row
				// taller than the text.
				final int textHeight = FontCatalog.getFontHeight(font);
				for(int i = 0; i < n; ++i) {
					Object line = lines.elementAt(i);
					int h;
					if(line instanceof ActionCommand) {
						h = SpriteRegistry.getSpriteHeight(((ActionCommand)line).sheetId);
						if(h > max) {
							max = h;
						}
					} else if(textHeight > max) {
						max = textHeight;
					}
				}
				// cache result for subsequent height queries
				cachedHeight = max + 2;
			}
		} else {
			// multi-line
			char[] s;
			synchronized(lines) {
				if(lines.size() == 0) {
					return 0;
				}
				// The cast needs the first element to be a String converted by setLines; holding
				// only the reference lets the wrap run outside the lock.
				s = (char[])lines.elementAt(0);
			}
			// Multiline mode wraps only the first line, less icon0's width when it is set.
			wrappedLines = FontCatalog.wrapText(s, getWidth() - ((icon0 == null ? 0 : SpriteRegistry.getSpriteWidth(icon0.sheetId)) + 2 * iconPad * 2), font);
			// Each wrapped row takes the font height plus 2, so 3 rows at font height 14 give 48.
			cachedHeight = wrappedLines.size() * (FontCatalog.getFontHeight(font) + 2);
		}
		return cachedHeight;
	}


	public final int getWidth() {
		final int canvasWidth = containerWidth();
		// The margin is taken from both sides: a 240-wide container gives 236.
		return canvasWidth - (margin << 1);
	}

	/**
	 * empties the content of label item
	 */
	public final void clear() {
		// A null vector takes the early path in setLines, which empties the lines and leaves
		// imageKind unchanged.
		setLines(null, (byte)0);
	}

	
	/**
	 * sets item lines, disregarding any previous lines
	 *
	 * @param vector
	 * @param mode
	 */
	public final void setLines(java.util.Vector vector, byte mode) {
		// copy vector and turn all strings into char[] arrays
		synchronized(lines) {
			if(vector == null) {
				lines.removeAllElements();
				cachedHeight = -1;
				requestRepaint();
				return;
			}
			
			// The caller's vector is copied before lines is emptied, so passing getLines() itself
			// back in keeps its content.
			Object[] a = new Object[vector.size()];
			vector.copyInto(a);
			
			lines.removeAllElements();
			for(int i = 0; i < a.length; ++i) {
				Object line = a[i];
				// Strings become char arrays for FontCatalog; images and sprite commands are
				// stored as given.
				if(line instanceof String) {
					lines.addElement(((String)line).toCharArray());
				} else {
					lines.addElement(line);
				}
			}
			
			
			
			// The mode picks the leading image in paint: 1 for onImage, 0 for offImage, any other
			// value for neither.
			imageKind    = mode;
		}
		
		// have to reset cached height upon line change
		cachedHeight = -1;
		
		requestRepaint();
	}

	/**
	 * @return
	 */
	public final java.util.Vector getLines() {
		synchronized(this.lines) {
			return lines;
		}
	}

	/**
	 * request repaint
	 */
	public final void requestRepaint() {
		// The flag is consumed by paintRegionIfDirty; release is called on any parent that is not
		// a ContainerForm.
		needRepaint = true;
		if((parent != null) & !(parent instanceof ContainerForm)){
			parent.release();
		}
	}

	/**
	 * (non-Javadoc)
	 * @see unnamed.Widget#paint(javax.microedition.lcdui.Graphics)
	 */
	public final void paint(Graphics g) {
		final int x = margin;
		final int width = getWidth();
		// getHeight may remeasure here, which in multiline mode also refreshes the wrappedLines
		// used below.
		final int height = getHeight();
		
		
		g.setColor(0xFFF1A8);
		g.fillRoundRect(x, 0, width, height, 5, 5);

		javax.microedition.lcdui.Image im = null;

		if(imageKind == 1) {
			im = onImage;
		}

		if(imageKind ==  0) {
			im = offImage;
		}

		ActionCommand icon = null;

		// The slot is used only when no image is chosen: slots 0 to 6 map to icon0, icon1, icon2,
		// icon2, icon1, icon2 and icon3, and any other slot gives no sprite.
		if(slot == 0) {
			icon = icon0;
		}

		if(slot == 1) {
			icon = icon1;
		}

		if(slot == 2) {
			icon = icon2;
		}

		if(slot == 3) {
			icon = icon2;
		}

		if(slot == 4) {
			icon = icon1;
		}

		if(slot == 5) {
			icon = icon2;
		}

		if(slot == 6) {
			icon = icon3;
		}

		if(im != null) {
			
			// The image is centred vertically: a 30-high box and a 20-high image give iy 5.
			int iy = (height - im.getHeight());
			iy = 0 + (iy >> 1);
			g.drawImage(im, x + iconPad, iy, Graphics.LEFT | Graphics.TOP);
			// In mode 1 the text starts 2 pixels below the image top.
			if(imageKind == 1) {
				iy += 2;
			}
			g.setColor(0x000000);
			// On one device model the text is drawn 3 pixels higher.
			if(!DeviceInfo.getInstance().isModel("5610 xpressmusic")) {
				drawLines(g, x + im.getWidth() + 3 * iconPad, iy);
			} else {
				drawLines(g, x + im.getWidth() + 3 * iconPad, iy - 3);
			}
		} else if(icon != null){
			int iy = (height - SpriteRegistry.getSpriteHeight(icon.sheetId));

			iy = 0 + (iy >> 1) ;
			SpriteRegistry.drawSprite(g, icon, x + iconPad, iy);

			g.setColor(0x000000);
			// A multiline banner wrapped to several rows starts its text at y 2; otherwise the
			// text is centred on the font height.
			if (multiline && wrappedLines.size() != 1) {

				drawLines(g,
				          x + SpriteRegistry.getSpriteWidth(icon.sheetId) + 3 * iconPad,
				          2);
			} else {
				drawLines(g,
				          x + SpriteRegistry.getSpriteWidth(icon.sheetId) + 3 * iconPad,
				          0 + (height - FontCatalog.getFontHeight(font)) >> 1);
			}
		}
		
	}

	/**
	 * (non-Javadoc)
	 * 
	 */
	public final boolean paintRegionIfDirty(RepaintRegion rc, int cx, int cy) {
		// Returns true once per repaint request and clears the flag; the region and offsets are
		// not used.
		if(!needRepaint) {
			return false;
		}
		needRepaint = false;
		return true;
	}

	/**
	 * 
	 */
	private void drawLines(Graphics g, int x, int y) {
		final int fh = FontCatalog.getFontHeight(font);
		synchronized(lines) {
			final int n = lines.size();
			if(n > 0) {
				// room kept free at the right
				int reserved;
				// Example: with getWidth 236 and no trailing icon, reserved is 18 and limit is
				// 218.
				if((trailingIcon != null) && showTrailingIcon ) {
					reserved = 3 * iconPad + SpriteRegistry.getSpriteWidth(trailingIcon.sheetId) + 3;
				} else {
					reserved = 3 * iconPad + 3;
				}
				final int limit = getWidth() - reserved;
				for(int i = 0; i < n; ++i) {
					Object line = lines.elementAt(i);

					if(line instanceof Image) {
						// draw image in-line
						Image img = (Image)line;
						// Centred by its height; its width is the advance.
						final int imw = img.getWidth();
						g.drawImage(img, x, y + ((getHeight() - img.getHeight()) >> 1), Graphics.LEFT | Graphics.TOP);
						x += imw;
					} else if(line instanceof ActionCommand){

						final ActionCommand spriteCmd = (ActionCommand)line;
						final int iw = SpriteRegistry.getSpriteWidth(spriteCmd.sheetId);
						final int ih = SpriteRegistry.getSpriteHeight(spriteCmd.sheetId);

						// A sprite that would end past limit ends the row, and no later item is
						// drawn.
						if(limit - (x + iw) < 0) {
							// no room left, draw the ellipsis if it still fits
							final int sw = FontCatalog.getTextWidth(FontCatalog.ELLIPSIS, font);
							if(x + sw <= limit) {
								FontCatalog.drawText(FontCatalog.ELLIPSIS, null, g, x, y, -1, font);
							}
							break;
						}
						// center vertically against the font height
						int iy = 0;
						// Sprites shorter than the font are centred on it; the sprite's y ignores
						// the y passed in.
						if(fh > ih) {
							iy = (fh - ih) >> 1;
						}
						SpriteRegistry.drawSprite(g, spriteCmd, x, 1 + iy);
						x += iw;

					} else if(multiline) {
						// Each text item in multiline mode is drawn with the ranges held in
						// wrappedLines, which were computed from the first item, one row per fh +
						// 2 pixels.
						int d = y;
						if(wrappedLines != null) {
							final int m = wrappedLines.size();
							if(m > 0) {
								for(int j = 0; j < m; ++j) {
									int[] row = (int[])wrappedLines.elementAt(j);
									FontCatalog.drawTextRange((char[])line,
									                        row[0],
									                        row[1] ,
									                        null, g, x, d, -1, font);

									d += fh + 2;
								}
							}
						}
					} else {
						char[] lineStr = (char[])line;
						final int totalWid = FontCatalog.getTextWidth(lineStr, font);
						// Text is cut with an ellipsis to a width of limit + iconPad - x, but x
						// then advances by the full uncut width.
						FontCatalog.drawText(lineStr, FontCatalog.ELLIPSIS, g, x, y, limit + iconPad - x, font);
						x += totalWid;
					}
				}
				// draw trailing
				if((trailingIcon != null) && showTrailingIcon ) {
					// The trailing sprite sits 5 pixels in from the right edge of getWidth and is
					// centred on getHeight.
					final int ix = getWidth() - SpriteRegistry.getSpriteWidth(trailingIcon.sheetId) - 5;
					final int iy = (getHeight() - SpriteRegistry.getSpriteHeight(trailingIcon.sheetId)) / 2;
					SpriteRegistry.drawSprite(g, trailingIcon, ix, iy);
				}
			}
		}
	}


	/**
	 * marks the cached height as dirty
	 */
	public final void invalidate() {
		// The next getHeight call remeasures even when the cached height is positive, and clears
		// this flag.
		heightDirty = true;
	}
}
