package unnamed;

/**
 * Key-repeat thread of GameScreen. It sleeps on the key lock until a key is held; after a first
 * delay it sends the held key again to GameScreen.handleKey, slowly for the first repeats
 * (repeatCount, armed by keyPressed) and faster after that, until the key is released.
 */
final class InputLoop implements Runnable {

  /** Delay before the first repeat, in ms. */
  private static final int FIRST_DELAY = 500;

  /** Delay between the first, slow repeats. */
  private static final int SLOW_DELAY = 200;

  /** Delay between repeats once repeatCount has run out. */
  private static final int FAST_DELAY = 80;

  private final GameScreen screen;

  InputLoop(GameScreen screen) {
    this.screen = screen;
  }

  public void run() {
    Object lock = GameScreen.peekKeyLock(screen);
    try {
      while (true) {
        synchronized (lock) {
          // This loop re-checks after each wake-up, so a spurious notify does not start repeating.
          while (!GameScreen.peekKeyHeld(screen)) {
            lock.wait();
          }
        }
        // If the key is released during the first delay, nothing repeats and the thread goes back
        // to waiting.
        if (!pause(lock, FIRST_DELAY)) {
          continue;
        }
        while (GameScreen.peekKeyHeld(screen)) {
          // One repeat per step; the step is reset after each repeat.
          if (GameScreen.decrementRepeatStep(screen) <= 1) {
            GameScreen.resetRepeatStep(screen, 1);
            try {
              // A failure in handleKey is dropped so that one bad key does not end the repeat
              // thread.
              screen.handleKey(GameScreen.peekHeldKey(screen));
            } catch (Throwable t) {
            }
          }
          int delay = FAST_DELAY;
          // Each slow repeat uses up one repeatCount. After that, every repeat waits FAST_DELAY.
          if (GameScreen.peekRepeatCount(screen) > 0) {
            GameScreen.decrementRepeatCount(screen);
            delay = SLOW_DELAY;
          }
          if (!pause(lock, delay)) {
            break;
          }
        }
      }
    } catch (InterruptedException e) {
      // The thread ends.
    }
  }

  /**
   * Waits up to ms on the key lock; keyReleased wakes it early. Returns whether the key is still
   * held.
   */
  private boolean pause(Object lock, int ms) throws InterruptedException {
    synchronized (lock) {
      if (GameScreen.peekKeyHeld(screen)) {
        // Sleeps only while the key is still held; if it is already released, this returns false
        // at once.
        lock.wait(ms);
      }
      return GameScreen.peekKeyHeld(screen);
    }
  }
}
