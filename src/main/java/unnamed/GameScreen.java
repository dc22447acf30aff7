/*
 * Full-screen canvas that acts as the root widget. It holds a base screen plus an optional overlay
 * (currentScreen), sends each key to the overlay when one is set and otherwise to the base screen,
 * and drives the soft-key menu. start sets the font metrics and launches RenderLoop and InputLoop
 * threads. monitor is the shared lock: enterBusy/exitBusy count work under it, and setCurrent,
 * release, sizeChanged and handled keys notify on it. New sizes are queued in resizeQueue rather
 * than applied. A held key is tracked for repeat through keyLock, and the static peek helpers
 * expose private state to the package.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements UiWidget {

  /**
   * Both are static, set by the constructor to -6 and -7, and matched against incoming codes in
   * handleCommandKey.
   */
  private static int leftSoftKey, rightSoftKey;

  /**
   * Stays -1 until setSize or updateSize runs, so the first sizeChanged call never matches it and
   * is always queued.
   */
  private int canvasWidth = -1;
  private int canvasHeight = -1;
  public Graphics graphics;


  /**
   * Three quarters of canvasWidth, e.g. a width of 240 gives (720 >> 2) = 180.
   */
  private int sideWidth;


  public UiWidget screen;


  /**
   * Changed only while holding monitor; peekBusyCount lets other classes read it.
   */
  private int busyCount = 0;


  /**
   * Both the lock for overlay and busy-count updates and the object waiting threads are woken
   * through with notifyAll.
   */
  protected final RepaintRegion monitor =
      new RepaintRegion(0, 0, 0, 0);


  public Widget currentScreen;


  protected boolean suspended = false;


  public boolean navigationOnly = false;


  /**
   * Created eagerly, so the static soft-key codes are set as soon as the class loads.
   */
  public static volatile GameScreen instance = new GameScreen();


  /**
   * Each element is an int[] {width, height} added by sizeChanged.
   */
  protected Vector resizeQueue = new Vector();

  public MenuList softMenu = null;


  /**
   * Notified when keyPressed starts a repeat and when keyReleased drops the held key.
   */
  private Object keyLock = new Object();


  /**
   * Starts at 5 on each repeating press; decrementRepeatCount lowers it.
   */
  private int repeatCount;

  private int repeatStep;


  private boolean keyHeld = false;


  private int heldKey;


  protected Integer font;


  protected int fontHeight;


  protected int lineHeight;


  /**
   * Raised by setSize, showNotify, setParent and release to ask for a full redraw.
   */
  protected boolean repaintPending;

  // ---------------------------------------------------------------------------
  // Lifecycle
  // ---------------------------------------------------------------------------

  public final void start() {
    // lineHeight (font height + 2) must be set before the threads start, because childHeight
    // depends on it.
    font = FontCatalog.defaultFont;
    fontHeight = FontCatalog.getFontHeight(font);
    lineHeight = fontHeight + 2;
    // Keeps a Graphics that was already assigned; setParent draws through this field, so start
    // must run first.
    if (graphics == null) {
      graphics = getGraphics();
    }
    // Both threads get this same instance and share its fields.
    new Thread(new RenderLoop(this)).start();
    new Thread(new InputLoop(this)).start();
  }

  public final void setSize(int width, int height) {
    canvasWidth = width;
    canvasHeight = height;
    sideWidth = (canvasWidth * 3) >> 2;
    if (screen != null) {
      screen.invalidate();
    }
    if (softMenu != null) {
      softMenu.invalidate();
    }
    if (currentScreen != null) {
      // A resize closes any overlay: a DropDownList is reset, a MenuList is set to state 2, and
      // setCurrent(null) clears it and requests a repaint. Errors are ignored so the resize still
      // completes.
      try {
        if (currentScreen instanceof DropDownList) {
          ((DropDownList) currentScreen).reset();
        } else if (currentScreen instanceof MenuList) {
          ((MenuList) currentScreen).setState(2);
        }
        currentScreen.invalidate();
        setCurrent(null);
      } catch (Throwable t) {
      }
    }
    // A key held across a resize is released so its repeat stops.
    if (keyHeld) {
      keyReleased(heldKey);
    }
    repaintPending = true;
  }

  public final void setFocus(boolean b) {
  }

  public final boolean isSelected() {
    return false;
  }

  /**
   * In navigationOnly mode only UP and DOWN get through. The busy count brackets the dispatch, and
   * an exception from a widget yields false. A handled key wakes every thread waiting on monitor.
   */
  public final boolean handleKey(int keyCode) {
    if (navigationOnly) {
      if (getGameAction(keyCode) != Canvas.UP &&
          getGameAction(keyCode) != Canvas.DOWN) {
        return false;
      }
    }
    boolean value = false;
    enterBusy();
    try {
      value = (currentScreen == null) ?
          screen.handleKey(keyCode) :
          currentScreen.handleKey(keyCode);
    } catch (Throwable e) {
    } finally {
      exitBusy();
    }
    if (value) {
      synchronized (monitor) {

        monitor.notifyAll();
      }
    }
    return value;
  }

  /**
   * Same arithmetic as setSize but reads the canvas size and invalidates nothing.
   */
  public final void updateSize() {
    canvasWidth = getWidth();
    canvasHeight = getHeight();
    sideWidth = (canvasWidth * 3) >> 2;
  }

  // ---------------------------------------------------------------------------
  // Layout
  // ---------------------------------------------------------------------------

  public final int getListHeight() {
    // Example: a height of 320 and lineHeight 16 give gap 304 and h = 912 >> 2 = 228. On e75 or
    // e63, when the width exceeds gap, h becomes 608 / 3 = 202.
    int gap = childHeight(null);
    int h = (gap * 3) >> 2;
    if ((DeviceInfo.getInstance().isModel("e75") || DeviceInfo.getInstance().isModel("e63")) &&
        canvasWidth > gap) {
      h = (gap << 1) / 3;
    }
    return h;
  }

  /**
   * Ignores child: every child gets the height minus one text line.
   */
  public final int childHeight(UiWidget child) {
    return canvasHeight - lineHeight;
  }

  public final void invalidate() {
  }

  public final int childWidth(UiWidget child) {
    return canvasWidth;
  }

  public final int availableWidth() {
    return canvasWidth;
  }

  public final boolean isFocusable(int index) {
    return false;
  }

  public final int computeHeight() {
    return 0;
  }

  public final int computeWidth() {
    return 0;
  }

  public final int getSideWidth() {
    return sideWidth;
  }

  /**
   * Three quarters of the width in portrait, of the height in landscape.
   */
  public final int getShortSideWidth() {
    // Example: in a 320x240 landscape canvas this gives (240 * 3) >> 2 = 180.
    return (canvasWidth <= canvasHeight) ? sideWidth
        : (canvasHeight * 3) >> 2;
  }

  /**
   * Dispatch pointer to screen and the current overlay.
   */
  public final boolean paintRegionIfDirty(RepaintRegion r, int x, int y) {
    // The non-short-circuit | makes the overlay record its dirty region even when the base screen
    // already returned true.
    return screen.paintRegionIfDirty(r, x, y) |
        (currentScreen != null && currentScreen.paintRegionIfDirty(r, x, y));
  }

  public final int getGameAction(int keyCode) {
    return super.getGameAction(keyCode);
  }

  public final int getCanvasWidth() {
    return canvasWidth;
  }

  public final int getCanvasHeight() {
    return canvasHeight;
  }

  /**
   * Switches to full screen and queues the current size.
   */
  protected final void showNotify() {
    // Runs under monitor. sizeChanged queues the full-screen size only when it differs, then
    // waiting threads are woken once.
    synchronized (monitor) {
      repaintPending = true;
      setFullScreenMode(true);
      sizeChanged(getWidth(), getHeight());
      if (keyHeld) {
        keyReleased(heldKey);
      }
      monitor.notifyAll();
    }
  }

  /**
   * Releases a held key when the canvas is hidden.
   */
  protected final void hideNotify() {
    if (keyHeld) {
      keyReleased(heldKey);
    }
  }

  // ---------------------------------------------------------------------------
  // Keyboard input
  // ---------------------------------------------------------------------------

  /**
   * Ignores key 10 on e63 and maps it to -5 on n97 and e75; a held key
   * wakes the key-repeat thread.
   */
  public final void keyPressed(int keyCode) {
    if (DeviceInfo.getInstance().isModel("e63") && keyCode == 10) {
      return;
    }
    if (DeviceInfo.getInstance().isModel("n97") || DeviceInfo.getInstance().isModel("e75")) {
      if (keyCode == 10) {
        keyCode = -5;
      }
    }

    /* A press while a key is still held only clears the held state. */
    if (keyHeld) {
      keyHeld = false;
      return;
    }

    int gameAction;
    try {
      // MIDP's getGameAction throws for an invalid key code. Such a key then goes straight to
      // handleKey, skipping the navigationOnly and soft-key checks.
      gameAction = getGameAction(keyCode);
    } catch (Exception ex) {
      handleKey(keyCode);
      return;
    }

    /* navigationOnly: only acts on up(1)/down(6) */
    if (navigationOnly && (gameAction != Canvas.UP &&
        gameAction != Canvas.DOWN)) {
      return;
    }
    // Soft keys and menu shortcuts win over the widgets.
    if (handleCommandKey(keyCode)) {
      return;
    }
    handleKey(keyCode);
    // Reduces to gameAction == FIRE with keyCode <= 0: that action from a negative or zero code never
    // starts a repeat.
    if (gameAction == Canvas.FIRE && (gameAction != Canvas.FIRE || keyCode <= 0)) {
      return;
    }
    // heldKey is recorded even on the three models below, which then return without starting a
    // repeat.
    heldKey = keyCode;
    if (DeviceInfo.getInstance().isModel("kf755") ||
        DeviceInfo.getInstance().isModel("motorolaw7") ||
        DeviceInfo.getInstance().isModel("ot-808")) {
      return;
    }
    // Sets up a new repeat and wakes any thread waiting on keyLock.
    repeatCount = 5;
    repeatStep = 1;
    keyHeld = true;
    synchronized (keyLock) {
      keyLock.notify();
    }
  }

  /**
   * Applies the same model remapping as keyPressed, so the released code matches the one stored in
   * heldKey.
   */
  public final void keyReleased(int keyCode) {
    if (DeviceInfo.getInstance().isModel("e63") && keyCode == 10) {
      return;
    }
    if (DeviceInfo.getInstance().isModel("n97") || DeviceInfo.getInstance().isModel("e75")) {
      if (keyCode == 10) {
        keyCode = -5;
      }
    }
    if (keyCode == heldKey) {
      keyHeld = false;
      synchronized (keyLock) {
        keyLock.notify();
      }
    }
  }

  /**
   * Handles the soft keys and the menu's number shortcuts; returns true
   * when the key is consumed.
   */
  private boolean handleCommandKey(int keyCode) {
    boolean consumed;
    if (keyCode == leftSoftKey) {
      if (currentScreen == null && softMenu != null &&
          softMenu.leftCommand != null && softMenu.leftEnabled) {
        softMenu.fireLeft();
      }
      consumed = true;
    } else if (keyCode == rightSoftKey) {
      if (softMenu != null) {
        if (softMenu.rightCommand != null) {
          if (softMenu.rightEnabled && currentScreen == null) {
            softMenu.fireRight();
          }
          consumed = true;
        } else if (currentScreen != null) {
          // With an overlay open and no right command, the menu goes to state 2; the overlay is
          // not cleared here.
          enterBusy();
          softMenu.setState(2);
          exitBusy();
        } else if (softMenu.isLocked()) {
          consumed = true;
        } else {
          // Opens the menu in state 1, sized to the whole canvas, as the overlay.
          enterBusy();
          softMenu.setState(1);
          softMenu.areaWidth = canvasWidth;
          softMenu.areaHeight = canvasHeight;
          exitBusy();
          setCurrent(softMenu);
        }
      }
      consumed = true;
    } else {
      boolean allow = true;
      // When the base screen is a HeaderPanel whose child is selected, digit keys go to the widget
      // instead of menu shortcuts.
      if (screen instanceof HeaderPanel) {
        allow = !screen.isSelected();
      }
      if (softMenu == null || !allow) {
        consumed = false;
      } else {
        enterBusy();
        try {
          String phone = DeviceInfo.getInstance().getModel();
          // The targets match Canvas KEY_NUM0 to KEY_NUM9 (48 to 57), KEY_STAR (42) and KEY_POUND
          // (35). For example, 113 on b5310 becomes 49 and reaches handleShortcut(1).
          if (phone.equals("b5310")) {
            switch (keyCode) {
              case 100:
                keyCode = 35;
                break;
              case 101:
                keyCode = 51;
                break;
              case 113:
                keyCode = 49;
                break;
              case 114:
                keyCode = 52;
                break;
              case 116:
                keyCode = 53;
                break;
              case 118:
                keyCode = 42;
                break;
              case 119:
                keyCode = 50;
                break;
              case 105:
                keyCode = 56;
                break;
              case 121:
                keyCode = 54;
                break;
              case 112:
                keyCode = 48;
                break;
              case 111:
                keyCode = 57;
                break;
              case 117:
                keyCode = 55;
                break;
            }
          } else if (phone.equals("n97")) {
            switch (keyCode) {
              case 101:
                keyCode = 51;
                break;
              case 104:
                keyCode = 42;
                break;
              case 103:
                keyCode = 35;
                break;
              case 105:
                keyCode = 56;
                break;
              case 113:
                keyCode = 49;
                break;
              case 114:
                keyCode = 52;
                break;
              case 116:
                keyCode = 53;
                break;
              case 119:
                keyCode = 50;
                break;
              case 121:
                keyCode = 54;
                break;
              case 112:
                keyCode = 48;
                break;
              case 111:
                keyCode = 57;
                break;
              case 117:
                keyCode = 55;
                break;
            }
          }
          // The twelve codes map to shortcut indexes: KEY_NUM0 to KEY_NUM9 give 0 to 9, KEY_STAR
          // gives 10 and KEY_POUND gives 11; any other code is not consumed.
          if (keyCode == 48) {
            consumed = softMenu.handleShortcut((byte) 0);
          } else if (keyCode == 49) {
            consumed = softMenu.handleShortcut((byte) 1);
          } else if (keyCode == 50) {
            consumed = softMenu.handleShortcut((byte) 2);
          } else if (keyCode == 51) {
            consumed = softMenu.handleShortcut((byte) 3);
          } else if (keyCode == 52) {
            consumed = softMenu.handleShortcut((byte) 4);
          } else if (keyCode == 53) {
            consumed = softMenu.handleShortcut((byte) 5);
          } else if (keyCode == 54) {
            consumed = softMenu.handleShortcut((byte) 6);
          } else if (keyCode == 55) {
            consumed = softMenu.handleShortcut((byte) 7);
          } else if (keyCode == 56) {
            consumed = softMenu.handleShortcut((byte) 8);
          } else if (keyCode == 57) {
            consumed = softMenu.handleShortcut((byte) 9);
          } else if (keyCode == 42) {
            consumed = softMenu.handleShortcut((byte) 10);
          } else {
            consumed = keyCode == 35 &&
                softMenu.handleShortcut((byte) 11);
          }
        } finally {
          exitBusy();
        }
      }
    }
    return consumed;
  }


  public final void keyRepeated(int keyCode) {
    if (navigationOnly) {
      if (getGameAction(keyCode) != Canvas.UP &&
          getGameAction(keyCode) != Canvas.DOWN) {
        return;
      }
    }
    super.keyRepeated(keyCode);
  }


  /**
   * Clears the back buffer to white, installs widget as the base screen and drops any overlay, all
   * inside the busy count.
   */
  public final void setParent(UiWidget widget) {
    enterBusy();
    graphics.setColor(0xFFFFFF);
    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
    widget.setParent(this);
    screen = widget;
    currentScreen = null;
    repaintPending = true;
    exitBusy();
  }


  /**
   * Passing null closes the overlay; release then requests a repaint and wakes the waiters.
   */
  public final void setCurrent(Widget widget) {
    synchronized (monitor) {
      currentScreen = widget;
    }
    release();
  }


  /**
   * Callers must pair this with exitBusy; handleKey and handleCommandKey do so in finally blocks.
   */
  public final void enterBusy() {
    synchronized (monitor) {
      busyCount++;
    }
  }


  public final void exitBusy() {
    synchronized (monitor) {
      busyCount--;
    }
  }


  public final void release() {
    repaintPending = true;
    synchronized (monitor) {
      monitor.notifyAll();
    }
  }


  public final void sizeChanged(int width, int height) {
    if (width == canvasWidth && height == canvasHeight) {
      return;
    }
    // The pair is only queued; canvasWidth and canvasHeight change only through setSize or
    // updateSize.
    resizeQueue.addElement(new int[] {width, height});
    synchronized (monitor) {
      monitor.notifyAll();
    }
  }

  public GameScreen() {
    // false keeps key events flowing to keyPressed and keyReleased.
    super(false);
    leftSoftKey = -6;
    rightSoftKey = -7;

  }

  static Graphics peekGraphics(GameScreen x) {
    return x.getGraphics();
  }

  static int peekBusyCount(GameScreen x) {
    return x.busyCount;
  }

  static int peekWidth(GameScreen x) {
    return x.canvasWidth;
  }

  static int peekHeight(GameScreen x) {
    return x.canvasHeight;
  }

  static int peekLineHeight(GameScreen x) {
    return x.lineHeight;
  }

  static boolean peekFlag(GameScreen x) {
    return false;
  }

  static Object peekKeyLock(GameScreen x) {
    return x.keyLock;
  }

  static boolean peekKeyHeld(GameScreen x) {
    return x.keyHeld;
  }

  static int peekRepeatCount(GameScreen x) {
    return x.repeatCount;
  }

  static int decrementRepeatCount(GameScreen x) {
    // Post-decrement returns the old value: with repeatCount at 5 it returns 5 and leaves 4.
    return x.repeatCount--;
  }

  static int peekRepeatStep(GameScreen x) {
    return x.repeatStep;
  }

  static int decrementRepeatStep(GameScreen x) {
    // Returns the value before decrementing, like decrementRepeatCount.
    return x.repeatStep--;
  }

  static int peekHeldKey(GameScreen x) {
    return x.heldKey;
  }

  static int resetRepeatStep(GameScreen x, int v) {
    // Sets repeatStep to 1 and returns 1 whatever v is.
    return x.repeatStep = 1;
  }
}
