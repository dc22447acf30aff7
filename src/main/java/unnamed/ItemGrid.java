/*
 * Lays out a scrollable grid of cells with a movable cursor, showing either sprite items (mode 2)
 * or one-character symbol labels (mode 1). Layout is computed lazily: a columnCount of -1 marks it
 * stale, and whichever of getPreferredWidth, getPreferredHeight or paint runs first fills in the
 * columns, rows and last-row count, while invalidate always recomputes it and resets the cursor.
 * Key presses move the cursor and the top visible row, set needRepaint and clear the cached scroll
 * range. paintRegionIfDirty then reports the area, and paint draws the cursor, the visible cells
 * and the scroll bar. FIRE passes the selection to the Navigator as an action.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ItemGrid extends Widget {
    private static int sharedCounter = 0;
    private Vector items;
    /**
     * Static, so every grid shares one cell size, and the latest updateCellSize call by any grid
     * sets it for all of them.
     */
    private static int cellWidth = 20;
    private static int cellHeight = 20;
    private int spareWidth = 0;
    private int cursorCol = 0;
    private int cursorRow = 0;
    private int rowCount = 0;
    /**
     * -1 means the layout is stale and is recomputed on the next size query or paint.
     */
    private int columnCount = -1;
    /**
     * Number of cells in a partly filled last row, or -1 when the last row is full.
     */
    private int itemsInLastRow;
    private int rowGap = 2;
    private int scrollRow = 0;
    private boolean needRepaint = false;
    private Navigator screenController = null;
    /**
     * 2 shows the sprite items, 1 shows the symbol labels.
     */
    private int mode = 2;
    private Vector labels;
    private char[] labelChars;
    private char[] symbolChars = new char[]{'?', '!', ',', ':', ';', '.', '+', '-', '|', '`', '\'', '~', '\"', '^', '/', '(', ')', '*', '=', '\\', '@', '&', '%', '<', '>', '#', '_', '$', (char) 191, (char) 161, '[', ']', '{', '}', (char) 241, (char) 209};
    private int scrollOffset = 0;
    private ScrollIndicator scrollBar;
    /**
     * -1 means the scroll range must be recomputed; each cursor move that changes rows resets it.
     */
    private int cachedMaxScroll = -1;
    /**
     * 1 after a move down and -1 after a move up; paint then derives the scroll bar offset from
     * scrollRow, and 0 keeps the previous offset.
     */
    private int scrollDirection = 0;
    private boolean active = false;
    private int frameCounter = 0;

    public ItemGrid(Vector items) {
        this.labelChars = this.symbolChars;
        this.items = items;
        this.updateCellSize();
        this.columnCount = -1;
        this.needRepaint = true;
        this.labels = new Vector(1, 1);

        // Each symbol becomes a one-character label in the same order, so a label index matches
        // its symbol index.
        for (int i = 0; i < this.labelChars.length; ++i) {
            this.labels.addElement(new String(new StringBuffer().append("").append(this.labelChars[i]).toString()));
        }

        this.scrollBar = new ScrollBar();
    }

    public final void setScreenController(Navigator controller) {
        this.screenController = controller;
    }

    public final void replaceItems(Vector items) {
        this.items = items;
        this.updateCellSize();
        this.columnCount = -1;
        this.needRepaint = true;
    }

    @Override
    public final int getPreferredWidth() {
        // Worked example: a usable width of 120 and a cellWidth of 20 give (120 - 8) / 20 = 5
        // columns and 20 spare pixels; 36 labels give 7 full rows plus a remainder, so 8 rows, and
        // 5 * 8 = 40 > 36 leaves 36 - 35 = 1 item in the last row. The usable width must be at
        // least cellWidth + 8, or columnCount is 0 and the division throws ArithmeticException.
        if (this.columnCount == -1) {
            int availableWidth = this.getUsableWidth();
            int totalItems = 0;
            if (this.mode == 2) {
                totalItems = this.items.size();
            } else if (this.mode == 1) {
                totalItems = this.labels.size();
            }

            this.updateCellSize();
            this.columnCount = (availableWidth - 8) / cellWidth;
            this.spareWidth = availableWidth - this.columnCount * cellWidth;
            this.rowCount = totalItems / this.columnCount;
            this.rowCount = totalItems % this.columnCount == 0 ? this.rowCount : this.rowCount + 1;
            if (this.columnCount * this.rowCount > totalItems) {
                this.itemsInLastRow = totalItems - (this.rowCount - 1) * this.columnCount;
            } else {
                this.itemsInLastRow = -1;
            }
        }

        // Adds back up to the usable width, since spareWidth is what is left of it after the
        // columns.
        return (cellWidth * this.columnCount + this.spareWidth);
    }

    /**
     * Width left for cells after removing the scroll bar and the gap beside it; the gap is wider
     * on the b5310 in sprite mode.
     */
    private int getUsableWidth() {
        int availableWidth = availableWidth();
        int spacing = 3;
        if (DeviceInfo.getInstance().isModel("b5310") && this.mode == 2) {
            spacing = 6;
        }

        if (scrollBar != null) {
            availableWidth -= scrollBar.getPreferredWidth() + spacing;
        }

        return availableWidth;
    }

    @Override
    public final int getPreferredHeight() {
        int totalItems = 0;
        if (this.mode == 2) {
            totalItems = this.items.size();
        } else if (this.mode == 1) {
            totalItems = this.labels.size();
        }

        this.updateCellSize();
        // Unlike getPreferredWidth, this refreshes the cell size even when the existing layout is
        // kept.
        if (this.columnCount == -1) {
            int availableWidth = this.getUsableWidth();
            this.columnCount = (availableWidth - 8) / cellWidth;
            this.spareWidth = availableWidth - this.columnCount * cellWidth;
            this.rowCount = totalItems / this.columnCount;
            this.rowCount = totalItems % this.columnCount == 0 ? this.rowCount : this.rowCount + 1;
            if (this.columnCount * this.rowCount > totalItems) {
                this.itemsInLastRow = totalItems - (this.rowCount - 1) * this.columnCount;
            } else {
                this.itemsInLastRow = -1;
            }
        }

        // The extra 4 pixels pad the rows, so 8 rows of 20 give a height of 164.
        return this.rowCount * cellHeight + 4;
    }

    @Override
    public final int childWidth(UiWidget child) {
        return 0;
    }

    @Override
    public final int childHeight(UiWidget child) {
        return 0;
    }

    @Override
    public final void paint(Graphics g) {
        int availableWidth = this.getUsableWidth();
        int availableHeight = availableHeight();
        ++this.frameCounter;
        Vector itemSource = this.items;
        if (this.mode == 1) {
            itemSource = this.labels;
        }

        int totalItems = itemSource.size();
        if (this.columnCount == -1) {
            this.updateCellSize();
            this.columnCount = (availableWidth - 8) / cellWidth;
            this.spareWidth = availableWidth - this.columnCount * cellWidth;
            this.rowCount = totalItems / this.columnCount;
            this.rowCount = totalItems % this.columnCount == 0 ? this.rowCount : this.rowCount + 1;
            if (this.columnCount * this.rowCount > totalItems) {
                this.itemsInLastRow = totalItems - (this.rowCount - 1) * this.columnCount;
            } else {
                this.itemsInLastRow = -1;
            }
        }

        // The spare width is split into columnCount + 1 equal gaps, one before each column and one
        // after the last; with 20 spare pixels and 5 columns each gap is 3, and a cursor in column
        // 2 sits at 20 * 2 + 3 * 3 = 49.
        int columnGap = this.spareWidth / (this.columnCount + 1);
        int cursorX = cellWidth * this.cursorCol + columnGap * (this.cursorCol + 1);
        int cursorY = cellHeight * this.cursorRow - cellHeight * this.scrollRow;
        // The highlight is drawn before the cells so that the glyph or sprite paints on top of it.
        g.setColor(14412023);
        g.fillRoundRect(cursorX, cursorY, cellWidth, cellHeight, 4, 4);
        g.setColor(5870788);
        g.drawRoundRect(cursorX + 1, cursorY + 1, cellWidth - 2, cellHeight - 2, 4, 4);
        int drawX = columnGap;
        int drawY = 2;
        g.setColor(0);
        g.setFont(FontCatalog.getFont(FontCatalog.defaultFont));
        int colIndex = 0;

        // Drawing starts at the first item of the top visible row and stops once a new row would
        // begin below the visible height.
        for (int startRow = this.scrollRow * this.columnCount; startRow < totalItems; ++startRow) {
            if (this.mode == 2) {
                ActionCommand spriteItem;
                // A null element is skipped without using up a cell, so the items after it shift
                // back one position.
                if ((spriteItem = (ActionCommand) itemSource.elementAt(startRow)) != null) {
                    SpriteRegistry.drawSprite(g, spriteItem, drawX + 2, drawY);
                    drawX += cellWidth + columnGap;
                    ++colIndex;
                    if (colIndex == this.columnCount) {
                        colIndex = 0;
                        drawX = columnGap;
                        drawY += cellHeight;
                    }

                    if (drawY > availableHeight) {
                        break;
                    }
                }
            } else if (this.mode == 1) {
                String label;
                if ((label = (String) itemSource.elementAt(startRow)) != null) {
                    // Centers the glyph in its cell.
                    g.drawString(label, drawX + (cellWidth - FontCatalog.getFont(FontCatalog.defaultFont).stringWidth(label)) / 2 - 1, drawY + (cellHeight - FontCatalog.getFont(FontCatalog.defaultFont).getHeight()) / 2 - 1, Graphics.TOP | Graphics.LEFT);
                    drawX += cellWidth + columnGap;
                    ++colIndex;
                    if (colIndex == this.columnCount) {
                        colIndex = 0;
                        drawX = columnGap;
                        drawY += cellHeight;
                    }

                    if (drawY > availableHeight) {
                        break;
                    }
                }
            }
        }

        if (this.scrollBar != null) {
            this.scrollBar.setHeight(availableHeight);
            this.scrollBar.setScrollRange(this.getMaxScroll());
            ScrollIndicator indicator = this.scrollBar;
            ItemGrid grid = this;
            // The offset follows the top visible row and is clamped to the maximum scroll so the
            // thumb stays in range.
            if (this.scrollDirection == 1) {
                grid.scrollOffset = grid.scrollRow * cellHeight;
            } else if (this.scrollDirection == -1) {
                grid.scrollOffset = this.scrollRow * cellHeight;
            }

            int maxScroll = this.getMaxScroll();
            if (this.scrollOffset > maxScroll) {
                this.scrollOffset = maxScroll;
            }

            indicator.setScrollOffset(this.scrollOffset);
            // The bar is drawn to the right of the cells, and the finally block restores the
            // origin even if painting throws.
            g.translate(availableWidth, 0);

            try {
                this.scrollBar.paint(g);
            } finally {
                g.translate(-availableWidth, 0);
            }
        }
    }

    @Override
    public final boolean handleKey(int keyCode) {
        // A disabled grid consumes no keys; otherwise the game action of the key decides.
        return !this.enabled ? false : this.moveCursor(this.getGameAction(keyCode));
    }

    private boolean moveCursor(int direction) {
        // Limit on how far the view scrolls when the cursor reaches the last row: 2/7 of the rows
        // for labels and 4/7 for sprites, so 14 rows give 4 or 8.
        int scrollHorizon = 2 * this.rowCount / 7;
        if (this.mode == 2) {
            scrollHorizon = 4 * this.rowCount / 7;
        }

        if (!this.enabled) {
            return false;
        } else if (direction == Canvas.FIRE) {
            this.activateSelected();
            return true;
        } else {
            if (direction == Canvas.DOWN) {
                if (this.cursorRow < this.rowCount - 1) {
                    ++this.cursorRow;
                    // Entering a partly filled last row pulls the cursor back onto that row's last
                    // item, so with 1 item in the row the column becomes 0.
                    if (this.cursorRow == this.rowCount - 1 && this.itemsInLastRow > 0 && this.cursorCol >= this.itemsInLastRow) {
                        this.cursorCol = this.itemsInLastRow - 1;
                    }

                    // Scrolls down until the cursor row, measured in steps of one cell plus twice
                    // the row gap, fits within the visible height below the top visible row.
                    while (this.cursorRow * (this.cellHeight + 2 * this.rowGap) > this.availableHeight() + this.scrollRow * (this.cellHeight + 2 * this.rowGap)) {
                        ++this.scrollRow;
                    }

                    // On the last row, one extra scroll step is taken while the view is still
                    // above the limit and the bar shows a range.
                    if (this.cursorRow == this.rowCount - 1 && this.scrollRow < scrollHorizon && this.scrollBar.scrollRange > 0) {
                        ++this.scrollRow;
                    }
                }

                // DOWN is consumed and marks a repaint even when the cursor is already on the last
                // row.
                this.scrollDirection = 1;
                this.cachedMaxScroll = -1;
                this.needRepaint = true;
                return true;
            } else {
                if (direction == Canvas.UP) {
                    if (this.cursorRow > 0) {
                        --this.cursorRow;
                    }

                    // Keeps the cursor from going above the top visible row.
                    if (this.scrollRow > this.cursorRow) {
                        this.scrollRow = this.cursorRow;
                    }

                    this.needRepaint = true;
                    this.scrollDirection = -1;
                    this.cachedMaxScroll = -1;
                    return true;
                } else if (direction == Canvas.LEFT) {
                    if (this.cursorCol > 0) {
                        --this.cursorCol;
                    } else if (this.cursorRow > 0) {
                        --this.cursorRow;
                        this.cursorCol = this.columnCount - 1;
                        if (this.scrollRow > this.cursorRow) {
                            this.scrollRow = this.cursorRow;
                        }

                        this.scrollDirection = -1;
                        this.cachedMaxScroll = -1;
                    } else {
                        this.cursorRow = this.rowCount - 1;
                        this.cursorCol = (this.itemsInLastRow == -1 ? this.columnCount : this.itemsInLastRow) - 1;

                        while (this.cursorRow * (this.cellHeight + 2 * this.rowGap) > this.availableHeight() + this.scrollRow * (this.cellHeight + 2 * this.rowGap)) {
                            ++this.scrollRow;
                        }

                        if (this.scrollRow < scrollHorizon && this.scrollBar.scrollRange > 0) {
                            ++this.scrollRow;
                        }

                        this.scrollDirection = 1;
                        this.cachedMaxScroll = -1;
                    }

                    this.needRepaint = true;
                    return true;
                } else if (direction == Canvas.RIGHT) {
                    int lastRowCount = this.itemsInLastRow == -1 ? this.columnCount : this.itemsInLastRow;
                    // Moves right only within the row, and on the last row only as far as its last
                    // item.
                    if (this.cursorCol < this.columnCount - 1 && (this.cursorRow < this.rowCount - 1 || this.cursorCol < lastRowCount - 1)) {
                        ++this.cursorCol;
                    } else if (this.cursorCol == this.columnCount - 1) {
                        // From the last column of the last row, the cursor and view wrap back to
                        // the first cell; from any other row the cursor goes to the start of the
                        // next row.
                        if (this.cursorRow == this.rowCount - 1) {
                            this.scrollRow = this.cursorRow = 0;
                            this.cursorCol = 0;
                        } else {
                            ++this.cursorRow;
                            this.cursorCol = 0;

                            while (this.cursorRow * (this.cellHeight + 2 * this.rowGap) > this.availableHeight() + this.scrollRow * (this.cellHeight + 2 * this.rowGap)) {
                                ++this.scrollRow;
                            }

                            if (this.cursorRow == this.rowCount - 1 && this.scrollRow < scrollHorizon && this.scrollBar.scrollRange > 0) {
                                ++this.scrollRow;
                            }
                        }

                        this.scrollDirection = 1;
                        this.cachedMaxScroll = -1;
                    } else if (this.cursorCol == lastRowCount - 1) {
                        this.scrollRow = this.cursorRow = 0;
                        this.cursorCol = 0;
                        this.scrollDirection = -1;
                        this.cachedMaxScroll = -1;
                    }

                    this.needRepaint = true;
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Only notifies the Navigator; the caller reads the choice back through getSelectedIndex or
     * getSelectedLabel.
     */
    public final void activateSelected() {
        if (this.screenController != null) {
            if (this.mode == 2) {
                this.screenController.navigate(Actions.SELECT_ITEM);
            } else if (this.mode == 1) {
                this.screenController.navigate(Actions.SELECT_LABEL);
            }
        }
    }

    public final int getSelectedIndex() {
        // Row-major index into the shown vector; with 5 columns, row 2 column 3 is index 13.
        return this.cursorRow * this.columnCount + this.cursorCol;
    }

    public final void reset() {
        this.cursorRow = this.cursorCol = 0;
        // Canvas.UP is 1, so after moving to the first cell this pulls scrollRow back to 0 and
        // marks a repaint.
        this.moveCursor(1);
    }

    @Override
    public final boolean paintRegionIfDirty(RepaintRegion region, int x, int y) {
        if (!this.needRepaint) {
            return false;
        } else {
            this.needRepaint = false;
            // The dirty area covers the cells, the scroll bar and the 3-pixel gap between them.
            region.add(x, y, this.getPreferredWidth() + this.scrollBar.getPreferredWidth() + 3, this.getPreferredHeight());
            return true;
        }
    }

    @Override
    public final void invalidate() {
        // Always recomputes the layout, even when columnCount is already set, but keeps the
        // current cell size.
        int availableWidth = this.getUsableWidth();
        int totalItems = 0;
        if (this.mode == 2) {
            totalItems = this.items.size();
        } else if (this.mode == 1) {
            totalItems = this.labels.size();
        }

        this.columnCount = (availableWidth - 8) / cellWidth;
        this.spareWidth = availableWidth - this.columnCount * cellWidth;
        this.rowCount = totalItems / this.columnCount;
        this.rowCount = totalItems % this.columnCount == 0 ? this.rowCount : this.rowCount + 1;
        if (this.columnCount * this.rowCount > totalItems) {
            this.itemsInLastRow = totalItems - (this.rowCount - 1) * this.columnCount;
        } else {
            this.itemsInLastRow = -1;
        }

        this.cursorRow = this.cursorCol = this.scrollRow = this.scrollOffset = 0;
        this.cachedMaxScroll = -1;
        this.needRepaint = true;
    }

    public final String getSelectedLabel() {
        // Reads from labels in either mode, so the index is only meaningful in label mode.
        return (String) this.labels.elementAt(this.cursorRow * this.columnCount + this.cursorCol);
    }

    /**
     * Does not reset columnCount, so the old layout stays until invalidate or replaceItems runs.
     */
    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final int getMode() {
        return this.mode;
    }

    /**
     * Scroll range in pixels, equal to how far the grid height overflows the visible height; a
     * 164-pixel grid in a 120-pixel view gives 44, and a grid that fits gives 0.
     */
    private int getMaxScroll() {
        if (this.cachedMaxScroll >= 0) {
            return this.cachedMaxScroll;
        } else {
            int totalHeight = this.getPreferredHeight();
            int availableHeight = this.availableHeight();
            return this.cachedMaxScroll = totalHeight > availableHeight ? totalHeight - availableHeight : 0;
        }
    }

    /**
     * Label cells take the width of a W plus 6 and the font height plus 4. Sprite cells take the
     * size of the first item's sprite sheet plus 3, so sprite mode needs at least one item, or
     * elementAt(0) throws.
     */
    private void updateCellSize() {
        if (this.mode == 1) {
            cellWidth = FontCatalog.measureText("W", FontCatalog.defaultFont) + 6;
            cellHeight = FontCatalog.getFontHeight(FontCatalog.defaultFont) + 4;
        } else if (this.mode == 2) {
            ActionCommand spriteItem;
            cellWidth = SpriteRegistry.getSpriteWidth((spriteItem = (ActionCommand) this.items.elementAt(0)).sheetId) + 3;
            cellHeight = SpriteRegistry.getSpriteHeight(spriteItem.sheetId) + 3;
        }
    }
}
