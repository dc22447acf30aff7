package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Paint thread of GameScreen. It sleeps on the screen's monitor until woken (a handled key, a
 * release, a resize) or until a short timeout, applies the queued sizes, and then, outside busy
 * sections, either repaints everything (repaintPending) or only the area the widgets report as
 * dirty through paintRegionIfDirty. The base screen is painted first, then the overlay, then the
 * soft-key bar, and the buffer is flushed.
 */
final class RenderLoop implements Runnable {

  /**
   * Longest sleep between two looks at the widgets' dirty state, for widgets that change without
   * waking the monitor (and for wake-ups lost while painting).
   */
  private static final int IDLE_WAIT = 100;

  private final GameScreen screen;

  private final RepaintRegion region = new RepaintRegion(0, 0, 0, 0);

  RenderLoop(GameScreen screen) {
    this.screen = screen;
  }

  public void run() {
    while (true) {
      try {
        synchronized (screen.monitor) {
          // A frame waits only while busy or while nothing is queued. A pending resize or full
          // repaint skips the wait.
          if (GameScreen.peekBusyCount(screen) > 0
              || (screen.resizeQueue.isEmpty() && !screen.repaintPending)) {
            // The timeout lets widgets that turn dirty without notifying the monitor still be
            // painted within IDLE_WAIT ms.
            screen.monitor.wait(IDLE_WAIT);
          }
        }
        frame();
      } catch (InterruptedException e) {
        // An interrupt is the only way this thread ends.
        return;
      } catch (Throwable t) {
        // A failing widget must not end the paint thread; the next frame tries again after a
        // pause, so a widget that always fails cannot make this loop spin.
        try {
          Thread.sleep(IDLE_WAIT);
        } catch (InterruptedException e) {
          return;
        }
      }
    }
  }

  /**
   * One pass: resizes, then a full or a dirty-area paint, skipped while a busy section is open.
   */
  private void frame() {
    // While busy, even the queued resizes wait. They stay in the queue for a later frame.
    if (GameScreen.peekBusyCount(screen) > 0) {
      return;
    }
    // Sizes are applied oldest first, so the last one queued is the one left in effect.
    while (!screen.resizeQueue.isEmpty()) {
      int[] size = (int[]) screen.resizeQueue.elementAt(0);
      screen.resizeQueue.removeElementAt(0);
      screen.setSize(size[0], size[1]);
    }
    int w = GameScreen.peekWidth(screen);
    int h = GameScreen.peekHeight(screen);
    if (w <= 0 || h <= 0 || screen.screen == null) {
      // Not shown yet, or nothing installed: nothing to paint.
      return;
    }
    // A fresh Graphics each frame: no clip or translation left over from the last one.
    Graphics g = GameScreen.peekGraphics(screen);
    if (screen.repaintPending) {
      // The base screen is marked dirty as a whole (HeaderPanel paints only what is marked); any
      // repaintPending this sets is cleared here, as this paint covers it.
      try {
        screen.screen.release();
      } catch (Throwable t) {
      }
      // This is cleared after release(), so a repaintPending set by release() does not cause a
      // second full paint.
      screen.repaintPending = false;
      // Collected only to clear the widgets' dirty flags; the paint below covers everything.
      region.clear();
      collect();
      paintAll(g, 0, 0, w, h, w, h);
      screen.flushGraphics();
    } else {
      region.clear();
      collect();
      if (!region.isEmpty()) {
        paintAll(g, region.x, region.y, region.width, region.height, w, h);
        // Only the repainted rectangle is flushed, not the whole buffer.
        screen.flushGraphics(region.x, region.y, region.width, region.height);
      }
    }
  }

  /**
   * Gathers the dirty area of the screen, the overlay and the soft-key menu into region.
   */
  private void collect() {
    screen.paintRegionIfDirty(region, 0, 0);
    MenuList menu = screen.softMenu;
    if (menu != null && menu != screen.currentScreen) {
      menu.paintRegionIfDirty(region, 0, 0);
    }
  }

  /**
   * Paints the screen (inside the height GameScreen grants it), the overlay and the soft-key bar,
   * all clipped to the given area.
   */
  private void paintAll(Graphics g, int cx, int cy, int cw, int ch, int w, int h) {
    UiWidget base = screen.screen;
    g.setClip(cx, cy, cw, ch);
    // The base screen is kept above the soft-key bar: childHeight(null) is the height it is
    // granted.
    g.clipRect(0, 0, w, screen.childHeight(null));
    try {
      base.paint(g);
    } catch (Throwable t) {
    }
    Widget overlay = screen.currentScreen;
    if (overlay != null) {
      // Drops the translation and the narrower clip the base screen left, so the overlay can paint
      // over the soft-key area too.
      reset(g, cx, cy, cw, ch);
      try {
        overlay.paint(g);
      } catch (Throwable t) {
      }
    }
    reset(g, cx, cy, cw, ch);
    MenuList menu = screen.softMenu;
    if (menu != null) {
      menu.paintSoftKeys(g, w, h);
    } else {
      int lineHeight = GameScreen.peekLineHeight(screen);
      g.setColor(0x000000);
      // With no menu, the bar's line is filled black so the old soft keys do not stay on screen.
      g.fillRect(0, h - lineHeight, w, lineHeight);
    }
  }

  /**
   * Undoes any translation a widget left and sets the clip back to the paint area.
   */
  private static void reset(Graphics g, int cx, int cy, int cw, int ch) {
    // Translating by minus the current offset puts the origin back at 0,0.
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.setClip(cx, cy, cw, ch);
  }
}
