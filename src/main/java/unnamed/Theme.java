package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Titled screen frame around a content widget (a ContainerForm), installed with
 * GameScreen.setParent. At the top it draws the logo strip (logoTopLeft, logoTopRepeat tiled,
 * logoRight) when those images are loaded, then a title bar when there is a title or subtitle:
 * icon, status sprite (command), title, an optional subtitle line (with fileIcon/folderIcon for a
 * path) and a badge at the right. The content gets the rest of the height and the full width, and
 * the keys. Every image may be null.
 */
public class Theme extends Widget {

  /** Logo strip at the top of every Theme and of HeaderPanel's compact strip. */
  public static Image logoTopLeft, logoTopRepeat, logoRight;

  public Image icon;
  public Image badge;

  /** Drawn before a path subtitle: fileIcon for the root "file:///", folderIcon otherwise. */
  public Image fileIcon, folderIcon;

  /** Status sprite drawn after the icon. */
  public ActionCommand command;

  /** The shown contact's presence (Contact.getPresence()); kept for the screen, not drawn. */
  public ActionCommand presence;

  /** Keeps the subtitle line even when there is no subtitle. */
  public boolean expanded;

  public UiWidget content;

  /** Told navigate(3) when the frame is laid out again. */
  public Navigator screenController;

  private static final int TITLE_COLOR = 0xFFFFFF;
  private static final int SUBTITLE_COLOR = 0xDBE8F7;
  private static final int BAR_COLOR = 0x5994C4;

  private char[] title;
  private char[] subtitle;

  /** The header must be painted again. */
  private boolean dirty = true;

  /** Header height at the last paint; a change moves the content. */
  private int paintedHeaderHeight = -1;

  public Theme(ContainerForm content) {
    this(null, null, content);
  }

  public Theme(String title, String subtitle, ContainerForm content) {
    setTitle(title);
    setSubtitle(subtitle);
    this.content = content;
    // A frame without content is allowed; keys then go nowhere.
    if (content != null) {
      content.setParent(this);
    }
  }

  public void setTitle(String title) {
    this.title = title != null ? title.toCharArray() : null;
    dirty = true;
  }

  public void setSubtitle(String subtitle) {
    this.subtitle = subtitle != null ? subtitle.toCharArray() : null;
    dirty = true;
  }

  /** Shows a new path as the subtitle and asks for a repaint. */
  public void setPath(String path) {
    setSubtitle(path);
    release();
  }

  /** Asks for a repaint (same as release). */
  public void refresh() {
    release();
  }

  /**
   * Marks the header and the content for repainting and wakes the paint thread, which finds the
   * area through paintRegionIfDirty.
   */
  public void release() {
    dirty = true;
    if (content != null) {
      content.release();
    }
    // notifyAll needs the monitor held, hence the synchronized block. GameScreen.instance must
    // exist here.
    GameScreen gs = GameScreen.instance;
    synchronized (gs.monitor) {
      gs.monitor.notifyAll();
    }
  }

  public void invalidate() {
    if (content != null) {
      content.invalidate();
    }
    release();
    if (screenController != null) {
      // The controller is told after the content was invalidated and a repaint asked for.
      screenController.navigate(3);
    }
  }

  // ---------------------------------------------------------------------------
  // Layout
  // ---------------------------------------------------------------------------

  private static int logoHeight() {
    return Math.max(heightOf(logoTopLeft),
        Math.max(heightOf(logoTopRepeat), heightOf(logoRight)));
  }

  private boolean hasSubtitleLine() {
    return subtitle != null || expanded;
  }

  private int titleBarHeight() {
    // With no title and no subtitle line there is no bar at all, and the header is just the logo.
    if (title == null && !hasSubtitleLine()) {
      return 0;
    }
    int fh = FontCatalog.getFontHeight(FontCatalog.defaultFont);
    // One or two text lines plus 4 pixels: a 14-pixel font with a subtitle gives 32, unless an
    // image is taller.
    int h = (hasSubtitleLine() ? 2 : 1) * fh + 4;
    h = Math.max(h, heightOf(icon) + 4);
    h = Math.max(h, heightOf(badge) + 4);
    if (command != null) {
      h = Math.max(h, SpriteRegistry.getSpriteHeight(command.sheetId) + 4);
    }
    return h;
  }

  private int headerHeight() {
    return logoHeight() + titleBarHeight();
  }

  public int childWidth(UiWidget child) {
    return availableWidth();
  }

  /** The height below the header. */
  public int childHeight(UiWidget child) {
    int h = availableHeight() - headerHeight();
    // Never negative when the header is taller than the space.
    return h > 0 ? h : 0;
  }

  public int computeHeight() {
    return availableHeight();
  }

  // ---------------------------------------------------------------------------
  // Keys and painting
  // ---------------------------------------------------------------------------

  public boolean handleKey(int keyCode) {
    // A disabled frame passes no keys to its content.
    if (!enabled || content == null) {
      return false;
    }
    return content.handleKey(keyCode);
  }

  public boolean isSelected() {
    return content != null && content.isSelected();
  }

  public boolean paintRegionIfDirty(RepaintRegion region, int x, int y) {
    int hh = headerHeight();
    boolean changed = false;
    // A header height change, such as a subtitle appearing, shifts the content, so all of it is
    // painted again.
    if (hh != paintedHeaderHeight) {
      // The content moved: everything is painted again.
      dirty = true;
      if (content != null) {
        content.release();
      }
    }
    if (dirty) {
      region.add(x, y, availableWidth(), hh);
      changed = true;
    }
    if (content != null) {
      // The content's dirty area lies below the header.
      changed |= content.paintRegionIfDirty(region, x, y + hh);
    }
    return changed;
  }

  public void paint(Graphics g) {
    // Cleared before painting, so a release arriving during the paint marks the header again and
    // is not lost.
    dirty = false;
    int w = availableWidth();
    int logoH = logoHeight();
    int barH = titleBarHeight();
    int hh = logoH + barH;
    // Recorded so that paintRegionIfDirty sees when the height changes.
    paintedHeaderHeight = hh;
    int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
    try {
      if (logoH > 0) {
        paintLogo(g, w, logoH);
      }
      if (barH > 0) {
        // The clip is reset before each part, because clipRect only narrows.
        g.setClip(cx, cy, cw, ch);
        g.clipRect(0, logoH, w, barH);
        paintTitleBar(g, w, logoH, barH);
      }
      if (content != null) {
        g.setClip(cx, cy, cw, ch);
        int tx = g.getTranslateX(), ty = g.getTranslateY();
        g.translate(0, hh);
        try {
          g.clipRect(0, 0, w, childHeight(content));
          content.paint(g);
        } finally {
          // Restores the exact earlier translation, even when content.paint leaves it moved or
          // throws.
          g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
        }
      }
    } finally {
      g.setClip(cx, cy, cw, ch);
    }
  }

  private static void paintLogo(Graphics g, int w, int h) {
    // White under the logo images shows through their transparent parts.
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, w, h);
    Image repeat = logoTopRepeat;
    // A zero width would never advance the loop.
    if (repeat != null && repeat.getWidth() > 0) {
      for (int x = 0; x < w; x += repeat.getWidth()) {
        g.drawImage(repeat, x, 0, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (logoTopLeft != null) {
      g.drawImage(logoTopLeft, 0, 0, Graphics.LEFT | Graphics.TOP);
    }
    if (logoRight != null) {
      // The RIGHT anchor at w puts the image flush with the right edge.
      g.drawImage(logoRight, w, 0, Graphics.RIGHT | Graphics.TOP);
    }
  }

  private void paintTitleBar(Graphics g, int w, int top, int h) {
    Integer font = FontCatalog.defaultFont;
    int fh = FontCatalog.getFontHeight(font);
    g.setColor(BAR_COLOR);
    g.fillRect(0, top, w, h);
    int x = 2;
    if (icon != null) {
      g.drawImage(icon, x, top + (h - icon.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
      x += icon.getWidth() + 2;
    }
    if (command != null) {
      int sw = SpriteRegistry.getSpriteWidth(command.sheetId);
      int sh = SpriteRegistry.getSpriteHeight(command.sheetId);
      SpriteRegistry.drawSprite(g, command, x, top + (h - sh) / 2);
      x += sw + 2;
    }
    int right = w - 2;
    if (badge != null) {
      right -= badge.getWidth();
      g.drawImage(badge, right, top + (h - badge.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
      right -= 2;
    }
    int lines = hasSubtitleLine() ? 2 : 1;
    // Centres the one or two text lines in the bar.
    int y = top + (h - lines * fh) / 2;
    if (title != null) {
      g.setColor(TITLE_COLOR);
      // The title is cut with an ellipsis to fit before the badge.
      FontCatalog.drawText(title, FontCatalog.ELLIPSIS, g, x, y, right - x, font);
    }
    if (subtitle != null) {
      int sx = x;
      int sy = y + fh;
      // Only the root path gets fileIcon; every other subtitle gets folderIcon.
      Image pathIcon = "file:///".equals(new String(subtitle)) ? fileIcon : folderIcon;
      if (pathIcon != null) {
        g.drawImage(pathIcon, sx, sy + (fh - pathIcon.getHeight()) / 2,
            Graphics.LEFT | Graphics.TOP);
        // The subtitle text starts 2 pixels after the path icon.
        sx += pathIcon.getWidth() + 2;
      }
      g.setColor(SUBTITLE_COLOR);
      FontCatalog.drawText(subtitle, FontCatalog.ELLIPSIS, g, sx, sy, right - sx, font);
    }
  }
}
