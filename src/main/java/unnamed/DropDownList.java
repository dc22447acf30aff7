package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * drop-down list widget
 */
public final class DropDownList extends Widget {

	/**
	 * item data
	 */
	private Hashtable itemData  = new Hashtable();

	/**
	 * item labels
	 */
	private Vector itemLabels = new Vector();

	/**
	 * expanded
	 */
	private boolean expanded = false;
	
	/**
	 * closed
	 */
	private boolean closed = true;
	
	/**
	 * repaint
	 */
	private boolean needsLayout = false;

	/**
	 * padding
	 */
	private int padding = 3;

	/**
	 * option
	 */
	private int option = 0;

	/**
	 * scroll top
	 */
	private int scrollTop = 0;

	/**
	 * last option
	 */
	private int lastOption = 0;
	
	/**
	 * drag x
	 */
	private int dragX;
	
	/**
	 * drag y
	 */
	private int dragY;
	
	/**
	 * panel height
	 */
	private int panelHeight = 0;
	
	/**
	 * width
	 */
	private int width = -1;
	
	/**
	 * moved
	 */
	private boolean moved = false;

	/**
	 * visible count
	 */
	private int visibleCount = 3;


	/**
	 * font
	 */
	private Integer font;

	/**
	 * forcedX
	 */
	private int forcedX = -1;
	
	/**
	 * has icon
	 */
	private boolean hasIcon = false;
	
	/**
	 * text width
	 */
	private int textWidth = -1;
	
	/**
	 * icon size
	 */
	private int iconSize = -1;
	
	/**
	 * box width
	 */
	private int boxWidth = -1;
	
	/**
	 * icon gap
	 */
	private int iconGap;

	/**
	 * icons
	 */
	private ActionCommand[] icons = null;

	/**
	 * selected icon
	 */
	private ActionCommand selectedIcon;

	/**
	 * icon count
	 */
	private int iconCount = 0;

	/**
	 * highlight color
	 */
	private int highlightColor;

	/**
	 * normal color
	 */
	private int normalColor;

	/**
	 * stale
	 */
	private boolean stale;

	/**
	 * arrow offset
	 */
	private int arrowOffset;


	/**
	 * listener
	 */
	private unnamed.ItemListener listener = null;
	/**
	 * initialize
	 */
	public DropDownList(int feeds, int aWidth, boolean addIcon, Integer font) {
		// Defaults to centred alignment; paint and paintRegionIfDirty only place the box for align 0, 1
		// and 2.
		super();
		width = aWidth;
		align = 0;
		hasIcon = addIcon;
		this.font = font;

		if (hasIcon) {
			// The icon square is as tall as the closed box, for example a 14-pixel font with
			// padding 3 gives 20.
			iconSize = FontCatalog.getFontHeight(font) + padding * 2;
			iconGap = 3;
			textWidth = width - iconSize - iconGap;
			// Room for seven icons only; addIcon does no bounds check, so an eighth call throws.
			icons = new ActionCommand[7];
		}
		highlightColor = 0xBAD5EE;
		normalColor = 0xDBE8F7;
	}
	
	/**
	 * sets listener
	 */
	public final void setListener(ItemListener l) {
		listener = l;
	}
	
	/**
	 * @param focused
	 */
	public final void setFocus(boolean focused) {
		this.focused = focused;
		this.needsLayout = true;
	}

	/**
	 * @return focused
	 */
	public final boolean isFocused() {
		return focused;
	}

	/**
	 * @return
	 */
	public final int size() {
		return itemLabels.size();
	}

	/**
	 * @param i
	 */
	public final void selectOption(int i) {
		this.needsLayout = true;
		option = i;
		lastOption = option;

		// Scrolls just far enough that the selected row becomes the last visible one, for example
		// option 5 with 3 visible rows gives scrollTop 3; a row above the window becomes the first.
		if (option - scrollTop > visibleCount - 1) {
			scrollTop = option - visibleCount + 1;

			if (scrollTop < 0) {
				scrollTop = 0;
			}
		} else if (option < scrollTop) {
			scrollTop = option;
		}
	}

	/**
	 * Null labels are ignored, so no row is added and indexes of later items are unaffected.
	 */
	public final void addItem(String label, Object data) {
		if(label == null) {
			return;
		}
		char[] codepoints = label.toCharArray();
		// The char array itself is the hashtable key, so lookups work by reference, not by
		// content; only the stored array finds its data again.
		itemLabels.addElement(codepoints);
		itemData.put(codepoints, data);
	}

	public final int indexOf(String another) {
		if(another == null) {
			return -1;
		}
		char[] codepoints = another.toCharArray();
		
		int n = itemLabels.size();
		for(int i = 0; i < n; ++i) {
			char[] a = (char[])itemLabels.elementAt(i);
			
			// Only a label of the query's length can match.
			boolean equals = a.length == codepoints.length;
			for(int j = 0; j < a.length; ++j) {
				if(j == codepoints.length || a[j] != codepoints[j]) {
					equals = false;
					break;
				}
			}
			if(equals) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return selected item
	 */
	public final Object getSelectedItem() {
		// Throws when the list is empty or option is out of range.
		return itemData.get(itemLabels.elementAt(option));
	}

	/**
	 * on keycode down
	 */
	public final boolean handleKey(int keyCode) {
		if(!enabled || !focused) {
			return false;
		}
		int gameAction = getGameAction(keyCode);

		if (expanded) {
			// down
			if (gameAction == Canvas.DOWN) {
				option++;
				// Bounds come from the data table size, which equals the label count only while
				// every label array is a distinct key.
				if (itemData.size() <= option) {
					option--;
				} else {
					int numItems = visibleCount;
					if (numItems > itemLabels.size()) {
						numItems = itemLabels.size();
					}

					// Scrolls one row once the selection passes the last visible row.
					if (option - scrollTop > numItems - 1) {
						scrollTop++;
					}
					moved = true;
				}

				return true;
			} else if (gameAction == Canvas.UP) {

				option--;
				if (option < 0) {
					option++;
				} else {
					if (option - scrollTop < 0) {
						scrollTop--;
					}
					moved = true;
				}
				return true;
			}
		}

		if (gameAction == Canvas.FIRE) {
			lastOption = option;
			if (expanded) {
				expanded = false;
				closed = false;
				// The listener must be set before the list is opened and confirmed, since FIRE
				// calls it without a null check.
				listener.onItemSelected(this);
				if(icons != null) {
					// With icons, each item's data must be an Integer index into the icon array.
					selectedIcon = icons[((Integer)getSelectedItem()).intValue()];
				}
			} else {
				// Opening hands the current slot to this widget; closing clears it again in
				// paintRegionIfDirty once the collapse animation ends.
				GameScreen.instance.setCurrent(this);
				expanded = true;
				closed = false;
			}
			return true;
		}
		return false;
	}

	/**
	 * 
	 */
	public final int computeHeight() {
		return FontCatalog.getFontHeight(font) + (padding << 1);
	}
	
	public final int getWidth() {
		return width;
	}

	public final int measureWidth(UiWidget owner) {
		return 0;
	}

	public final int measureHeight(UiWidget owner) {
		return 0;
	}

	public final void paint(Graphics g) {
		Widget w = DropDownList.this;
		
		if(GameScreen.instance.currentScreen == w) {
			// While this list is current, only the untranslated pass draws it, so it is not drawn
			// twice.
			if(g.getTranslateY() != 0) {
				return;
			}
		}

		final int aWidth = width;
		int canvasWidth = containerWidth();
		final int clipx = g.getClipX();
		final int clipy = g.getClipY();
		final int clipw = g.getClipWidth();
		final int cliph = g.getClipHeight();

		int x = 0;

		// horizontal position by alignment
		if(align == 2) {
			x = (canvasWidth - aWidth - 20);
		} else if(align == 0) {
			x = ((canvasWidth - aWidth) >> 1);
		} else if(align == 1) {
			x = 20;
		}

		if (hasIcon) {
			x += iconSize + iconGap;
			boxWidth = textWidth;
		} else {
			boxWidth = aWidth;
		}

		if (forcedX != -1) {
			x = forcedX;
		}

		final int fontHeight = FontCatalog.getFontHeight(font);

		// After resize sets stale, the canvas width is read again so the next layout uses the new
		// orientation.
		if (canvasWidth == -1 || stale) {
			// stale menu, this happens when orientation change occurs
			canvasWidth = containerWidth();

			stale = false;
		}

		// draw closed box when needed
		if (!expanded && closed && !moved) {
			// draw icon
			if(icons != null) {
				g.setColor(normalColor);
				g.fillRoundRect((canvasWidth - aWidth) >> 1, 0, iconSize, iconSize, 5, 5);
				
				// draw the icon
				final int dx = (canvasWidth - aWidth) >> 1;
				final int ix = dx + ((iconSize - SpriteRegistry.getSpriteWidth(icons[0].sheetId)) >> 1);
				final int iy = (iconSize - SpriteRegistry.getSpriteHeight(icons[0].sheetId)) >> 1;
				SpriteRegistry.drawSprite(g, selectedIcon, ix, iy);
				
				// keep coordinates and translates
				iconTx = g.getTranslateX();
				iconTy = g.getTranslateY();
				iconX = ix;
				iconY = iy;
				iconsDrawn = true;
			}
			
			
			// Zero only before the first measure; reset and paintRegionIfDirty keep it at least one row
			// tall afterwards.
			if (panelHeight == 0) {
				panelHeight = fontHeight + 2 * padding;
			}

			// box background
			if (focused) {
				g.setColor(highlightColor);
			} else {
				g.setColor(normalColor);
			}
			g.fillRoundRect(x, 0, boxWidth, panelHeight, 5, 5);

			final int arrowSize = (fontHeight + 2 * padding);

			// white rectangle
			g.setColor(0xFFFFFF);
			g.fillRoundRect((x + boxWidth) - arrowSize + 3, 1, arrowSize - 5, arrowSize - 2, 5, 5);

			// arrow
			g.setColor(0x5994C4);
			// This model gets the arrow one pixel further left.
			if (DeviceInfo.getInstance().isModel("2680s")) {
				arrowOffset = 6;
			} else {
				arrowOffset = 7;
			}
			g.drawLine((x + boxWidth) - arrowSize + arrowOffset,
			           8,
			           (x + boxWidth) + ((1 - arrowSize) >> 1),
			           (arrowSize - 2) / 2 + 3);
			g.drawLine((x + boxWidth) - arrowSize + arrowOffset,
			           9,
			           (x + boxWidth) + ((1 - arrowSize) >> 1),
			           1 + ((arrowSize - 2) / 2) + 3);
			g.drawLine((x + boxWidth) - 6,
			           8,
			           (x + boxWidth) + ((1 - arrowSize) >> 1),
			           (arrowSize - 2) / 2 + 3);
			g.drawLine((x + boxWidth) - 6,
			           9,
			           (x + boxWidth) + ((1 - arrowSize) >> 1),
			           1 + ((arrowSize - 2) / 2) + 3);
			
			// selected option text
			g.setColor(0x000000);
			FontCatalog.drawTextInBox((char[])itemLabels.elementAt(lastOption), null, g, x + padding, padding, boxWidth - arrowSize - 4, fontHeight + 2 * padding, font);

			return;
		}

		// draw expanded box
		
		// clear icon
		if (icons != null && iconsDrawn) {
			// the icon changed
			final int cx = g.getTranslateX();
			final int cy = g.getTranslateY();
			
			// translate back to paint over
			g.translate(iconTx, iconTy);
			
			// clear box
			g.setColor(normalColor);
			g.fillRoundRect((canvasWidth - aWidth) >> 1, 0, iconSize, iconSize, 5, 5);
			
			// draw the icon
			final int ix = iconX;
			final int iy = iconY;
			SpriteRegistry.drawSprite(g, icons[((Integer)getSelectedItem()).intValue()], ix, iy);
			
			// translate back to normal
			g.translate(-iconTx, -iconTy);
			g.translate(cx, cy);
		}
		
		// calculate front box coords
		if (forcedX != -1) {
			x = forcedX;
		} else if(align == 2) {
			x = (canvasWidth - dragX - aWidth - 16);
		} else if(align == 0) {
			x = ((canvasWidth - aWidth) >> 1);
		} else if(align == 1) {
			x = 20;
		}

		if (hasIcon) {
			x += iconSize + iconGap;
		}
		
		// The clip covers only the box that is being animated, so the rows painted below it do not
		// spill past the current panel height.
		g.setClip(x, dragY, boxWidth + dragX, panelHeight);

		g.setColor(normalColor);
		g.fillRoundRect(x + dragX, dragY, boxWidth, panelHeight, 5, 5);

		final int arrowSize = (fontHeight + 2 * padding);
		// highlight color
		g.setColor(highlightColor);
		// The highlight row is offset by the selection's place in the visible window, for example
		// option 4 with scrollTop 2 sits two rows down.
		g.fillRoundRect(x + dragX + 1,
		                1 + dragY + ((fontHeight + 2 * padding) * (option - scrollTop)),
		                boxWidth - 2,
		                (fontHeight + 2 * padding) - 2,
		                8, 8);


		// arrow seam
		g.setColor(0xffffff);
		g.fillRoundRect((x + dragX + boxWidth) - arrowSize + 3, 1 + dragY, arrowSize - 5, arrowSize - 2, 5, 5);


		g.setColor(0x5994C4);
		if (DeviceInfo.getInstance().isModel("2680s")) {
			arrowOffset = 6;
		} else {
			arrowOffset = 7;
		}
		g.drawLine(dragX + (x + boxWidth) - arrowSize + arrowOffset,
		           dragY + (arrowSize - 2) / 2 + 3,
		           dragX + (x + boxWidth) + ((1 - arrowSize) >> 1),
		           dragY + 8);
		g.drawLine(dragX + (x + boxWidth) - arrowSize + arrowOffset,
		           dragY + 1 + ((arrowSize - 2) / 2) + 3,
		           dragX + (x + boxWidth) + ((1 - arrowSize) >> 1),
		           dragY + 9);
		g.drawLine(dragX + (x + boxWidth) - 6,
		           dragY + (arrowSize - 2) / 2 + 3,
		           dragX + (x + boxWidth) + ((1 - arrowSize) >> 1),
		           dragY + 8);
		g.drawLine(dragX + (x + boxWidth) - 6,
		           dragY + 1 + ((arrowSize - 2) / 2) + 3,
		           dragX + (x + boxWidth) + ((1 - arrowSize) >> 1),
		           dragY + 9);

		g.setColor(0);

		// Shows at most visibleCount rows, fewer if the list is shorter.
		int numItems = visibleCount;
		if (numItems > itemLabels.size()) {
			numItems = itemLabels.size();
		}

		// draw first text entry on top always
		FontCatalog.drawTextInBox( (char[])itemLabels.elementAt(scrollTop), null, g, x + padding + dragX, padding + dragY, boxWidth - arrowSize - 4, panelHeight, font);

		// draw rest of the list below
		for (int i = scrollTop + 1; i < scrollTop + numItems; i++) {
			FontCatalog.drawTextInBox( (char[])itemLabels.elementAt(i), null, g, x + padding + dragX,
			                        padding + dragY + ((i - scrollTop) * (fontHeight + 2 * padding)),
			                        boxWidth - 4,
			                        panelHeight - ((i - scrollTop) * (fontHeight + 2 * padding)),
			                        font);
		}

		// Restores the caller's clip, which the expanded view narrowed.
		g.setClip(clipx, clipy, clipw, cliph);
	}

	/**
	 * (non-Javadoc)
	 * @see unnamed.Widget#reset()
	 */
	public final void reset() {
		// Collapses straight to one row without the animation.
		panelHeight = 2 * padding + FontCatalog.getFontHeight(font);
		expanded = false;
		moved = false;
		closed = false;
	}

	/**
	 * add icons
	 */
	public final void addIcon(ActionCommand spriteCmd) {
		icons[iconCount] = spriteCmd;
		iconCount++;
	}

	/**
	 * @param cmd
	 */
	public final void setSelectedIcon(ActionCommand cmd) {
		selectedIcon = cmd;
	}
	
	/**
	 * Icon drawing
	 */
	private int iconTx;
	private int iconTy;
	private int iconX;
	private int iconY;
	private boolean iconsDrawn;
	public int state = 2;

	// animates opening and closing, adds the area to repaint
	public final boolean paintRegionIfDirty(RepaintRegion region, int sx, int sy) {
		// no position given
		if(sx == 0 && sy == 0) {
			return false;
		}

		// On the first call after opening, only the on-screen position is recorded; growth starts
		// on the next call.
		if(!closed && dragY == 0) {
			// remember position for the 'closed view'
			dragY = sy;
			dragX = sx;
			
			return false;
		}
		
		int expandX = 0;
		if(forcedX != -1) {
			expandX = forcedX;
		} else {
			// calculate expand view x
			final int canvasWidth = containerWidth();
			if(align == 2) {
				expandX = (canvasWidth - width - 20);
			} else if(align == 0) {
				expandX = ((canvasWidth - width) >> 1);
			} else if(align == 1) {
				expandX = 20;
			}
		}
		
		final int fontHeight = FontCatalog.getFontHeight(font);

		if (hasIcon) {
			expandX += iconSize + iconGap;
			boxWidth = textWidth;
		} else {
			boxWidth = width;
		}

		int previousY = dragY;
		int previousHeight = panelHeight;

		// A pending focus or selection change only marks the closed box as dirty.
		if(this.needsLayout) {
			this.needsLayout = false;
			
			region.add(expandX + sx, sy, boxWidth, panelHeight);
			return true;
		}
		
		// nothing to animate when fully closed
		if(closed && !moved) {
			return false;
		}
		
		dragX = sx;
		dragY = sy;

		// resize ----------------------------
		if (!moved) {
			if (expanded) {
				state = 2;
				// Grows 50 pixels a frame until all visible rows fit, then marks the animation
				// finished.
				panelHeight += 50;
				int numItems = visibleCount;
				if (numItems > itemLabels.size()) {
					numItems = itemLabels.size();
				}

				if (panelHeight > (fontHeight  + 2 * padding) * numItems) {
					panelHeight = (fontHeight  + 2 * padding) * numItems;
					closed = true;
				}
			} else {
				state = 1;
				// Shrinks 50 pixels a frame down to one row, then gives up the current widget
				// slot.
				panelHeight -= 50;
				if (panelHeight < fontHeight + 2 * padding) {
					panelHeight = fontHeight + 2 * padding;
					closed = true;
					state = 2;
					
					GameScreen.instance.setCurrent((Widget)null);
				}
			}

			// Shifts the panel up so its bottom edge stays on the canvas.
			if (dragY + panelHeight > GameScreen.instance.getCanvasHeight()) {
				dragY += GameScreen.instance.getCanvasHeight() - (dragY + panelHeight);
			}
		} else {
			dragY = previousY;
			moved = false;
		}
		// -------------------------------------------------
		if ((!expanded)&& !moved) {
			// When closing, the old larger area plus 10 pixels on each side is dirtied so the
			// shrinking panel leaves no trace.
			region.add(expandX + dragX, previousY - 10, boxWidth + 1, previousHeight + 20);
		} else {
			region.add(expandX + dragX, dragY, boxWidth + 1, panelHeight + 1);
		}
		return true;
	}
	
	/**
	 * apply new width upon orientation change
	 */
	public final void invalidate() {
		width = GameScreen.instance.getSideWidth();
		if(hasIcon) {
			textWidth = width - iconSize - iconGap;
		}
		
		// force recalculation in paint
		stale = true;
		
		iconsDrawn = false;
		// Drops any highlight that was moved but not confirmed.
		option = lastOption;
	}
}
