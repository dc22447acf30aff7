/*
 * Puts a header, the tab strip and the selected tab's page on one screen. pages runs parallel to
 * TabBar's tab Vectors: addTab and removeTab change it at the same index before the tab itself
 * changes, and the inherited selectedTab picks the page. From top to bottom come the header
 * (headerHeight tall), the strip painted at that y, and the page from pageTop down. paint,
 * paintRegionIfDirty and handleKey pass through to the current page, using pageTop as its y
 * offset.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tabbed screen: a header (headerImage, headerIcon and the title), the tab strip of TabBar, and
 * below it the selected tab's page, a ContainerForm that gets the remaining width and height.
 * LEFT and RIGHT switch tabs; other keys go to the page.
 */
public class TabScreen extends TabBar {
    public Image headerImage;
    public Image headerIcon;

    private String title;
    private Vector pages = new Vector();

    /**
     * @param unused callers pass false
     */
    public TabScreen(boolean unused) {
    }

    public void setTitle(String title) {
        this.title = title;
        areaDirty = true;
    }

    /** Inserts a tab at index with its page; blink marks the tab as blinking. */
    public void addTab(int index, String title, Image icon, ContainerForm page, boolean blink) {
        // Clamped the same way as insertTab, so the page and its tab get the same index.
        if (index < 0 || index > pages.size()) {
            index = pages.size();
        }
        pages.insertElementAt(page, index);
        page.setParent(this);
        insertTab(index, title, icon, blink);
    }

    public void removeTab(int index) {
        // The tab is removed only when the page exists, so pages and TabBar's Vectors stay the
        // same length.
        if (index >= 0 && index < pages.size()) {
            pages.removeElementAt(index);
            super.removeTab(index);
        }
    }

    private ContainerForm currentPage() {
        // Gives null while there are no tabs (selectedTab -1), so callers skip the page.
        return (selectedTab >= 0 && selectedTab < pages.size()) ? (ContainerForm) pages.elementAt(selectedTab) : null;
    }

    private int headerHeight() {
        int h = FontCatalog.getFontHeight(FontCatalog.defaultFont) + 4;
        if (headerImage != null) {
            h = Math.max(h, headerImage.getHeight());
        }
        if (headerIcon != null) {
            h = Math.max(h, headerIcon.getHeight() + 4);
        }
        return h;
    }

    /** The y where the page starts. */
    private int pageTop() {
        return headerHeight() + stripHeight();
    }

    // -------------------------------------------------------------------------------------------
    // Widget
    // -------------------------------------------------------------------------------------------

    public int computeHeight() {
        return availableHeight();
    }

    public int childWidth(UiWidget child) {
        return getWidth();
    }

    public int childHeight(UiWidget child) {
        // Clamped to 0 when the header and strip are taller than the space given.
        return Math.max(0, availableHeight() - pageTop());
    }

    public void paint(Graphics g) {
        int w = getWidth();
        int hh = headerHeight();
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // Header drawing is limited to its own band; the saved clip is put back before the strip
        // is painted.
        g.clipRect(0, 0, w, hh);
        if (headerImage != null) {
            for (int x = 0; x < w; x += headerImage.getWidth()) {
                g.drawImage(headerImage, x, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.setColor(0x1E3C78);
            g.fillRect(0, 0, w, hh);
        }
        int x = 4;
        if (headerIcon != null) {
            g.drawImage(headerIcon, x, (hh - headerIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            x += headerIcon.getWidth() + 4;
        }
        if (title != null) {
            Integer font = FontCatalog.defaultFont;
            g.setColor(0xFFFFFF);
            FontCatalog.drawText(title.toCharArray(), FontCatalog.ELLIPSIS, g, x,
                    (hh - FontCatalog.getFontHeight(font)) / 2, w - x - 4, font);
        }
        g.setClip(cx, cy, cw, ch);
        paintStrip(g, hh, w);
        ContainerForm page = currentPage();
        if (page != null) {
            int top = pageTop();
            // The page is clipped to its band and translated, so it paints from its own y 0; the
            // translation is undone right after.
            g.clipRect(0, top, w, childHeight(page));
            g.translate(0, top);
            page.paint(g);
            g.translate(0, -top);
            g.setClip(cx, cy, cw, ch);
        }
        areaDirty = false;
    }

    public boolean handleKey(int keyCode) {
        // TabBar takes LEFT and RIGHT only when there are two or more tabs; every other key, and
        // those when it does not, goes to the current page.
        if (super.handleKey(keyCode)) {
            return true;
        }
        ContainerForm page = currentPage();
        return page != null && page.handleKey(keyCode);
    }

    public boolean paintRegionIfDirty(RepaintRegion region, int x, int y) {
        boolean changed = super.paintRegionIfDirty(region, x, y);
        ContainerForm page = currentPage();
        if (page != null) {
            // The page's region is offset by pageTop, matching the translation used in paint.
            changed |= page.paintRegionIfDirty(region, x, y + pageTop());
        }
        return changed;
    }

    public void invalidate() {
        // Every page is invalidated, including hidden ones, not just the selected one.
        for (int i = 0; i < pages.size(); i++) {
            ((ContainerForm) pages.elementAt(i)).invalidate();
        }
        areaDirty = true;
    }
}
