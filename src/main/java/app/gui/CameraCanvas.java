/*
 * Runs a single camera screen that shows a live viewfinder on this canvas, takes a snapshot on a
 * worker thread, shows a scaled preview and hands the encoded bytes to a caller's ImageCallback.
 * show() starts the worker and the camera. commandAction runs on the UI thread and signals the
 * worker through lock, captureRequest and finished. The worker writes data, capturedImage,
 * previewImage and processing, which paint and the OK command read. The state field picks what
 * paint draws: 0 for the white preview page, 1 for the viewfinder, 2 for audio capture. Back, OK,
 * stop() and a size change end the worker by setting finished and notifying lock.
 */
package app.gui;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

import unnamed.DeviceInfo;
import unnamed.GameScreen;
import unnamed.RepaintRegion;
import unnamed.SoundPlayer;
import unnamed.StringTable;

public final class CameraCanvas
  extends Canvas
  implements FileBrowserCallback, BackNavigable, Runnable, CommandListener
{
  /**
   * The only instance, since the constructor is private; callers reach the screen through this
   * field.
   */
  public static volatile CameraCanvas instance = new CameraCanvas();

  /**
   * Encoded bytes of the last snapshot or audio recording. The worker or Stop writes it, OK passes
   * it to the callback, Play decodes it, and OK and stop() clear it. Being static, it is kept
   * across sessions of the screen.
   */
  private static byte[] data;

  private static String generatingText = StringTable.get("Multimedia_GeneratingPreview");
  private static String notAvailableText = StringTable.get("Multimedia_PreviewNotAvailable");
  private static Font previewFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  // Set by the constructor of the singleton above, so it must have no initializer
  private static String snapshotFormat;

  /**
   * Created by startCamera or Start audio and released by stopCamera.
   */
  private Player player;

  private VideoControl videoControl;

  /**
   * 0 means no viewfinder, so paint shows the preview page; 1 means the viewfinder is running; 2
   * means audio capture. stopCamera returns it to 0.
   */
  private int state;

  private Command okCommand;

  private Command takePhotoCommand;

  private Command backCommand;

  private Command startRecordCommand;

  private Command stopRecordCommand;
  private Command startVideoCommand;
  private Command startAudioCommand;
  private Command playCommand;
  private ByteArrayOutputStream recordStream;
  private RecordControl recordControl;
  private BackNavigable listener;
  private GameScreen screen;
  private Thread worker;
  /**
   * Monitor the worker waits on; each time the UI side sets finished or a capture request,
   * notifyAll on it follows.
   */
  private Object lock = new Object();
  /**
   * Ends the worker loop when set; show() clears it before starting a new worker.
   */
  private boolean finished = false;
  /**
   * 1 means a snapshot is wanted; the worker sets it to -1 once it has taken the request, whatever
   * the outcome.
   */
  private int captureRequest = 0;

  /**
   * Full-size decoded snapshot, held while the preview is scaled; show() starts no worker while it
   * is non-null.
   */
  private Image capturedImage = null;

  private ImageCallback callback;

  private Object[] callbackArgs;

  /**
   * Scaled copy that paint draws and OK hands to the callback.
   */
  private Image previewImage;

  /**
   * True while the worker decodes and scales, so paint shows the generating text instead of a
   * preview.
   */
  private boolean processing;

  /**
   * True from show() until stopCamera runs.
   */
  public boolean active = false;

  private static Random random = new Random();

  /**
   * -1 marks that sizeChanged has not seen a size yet; the first call only records it.
   */
  private int lastWidth = -1;
  private int lastHeight = -1;

  /**
   * Only Back and Start video are on the canvas at first; the other commands are created here and
   * added as the state changes.
   */
  private CameraCanvas() {
    this.state = 0;

    this.screen = ItMobile.getCanvas();
    this.takePhotoCommand = new Command(StringTable.get("TakePhoto"), Command.OK, 1);
    this.backCommand = new Command(StringTable.get("Back"), Command.BACK, 1);
    this.startRecordCommand = new Command(StringTable.get("Start"), Command.SCREEN, 1);
    this.stopRecordCommand = new Command(StringTable.get("Stop"), Command.SCREEN, 1);
    this.startVideoCommand = new Command(StringTable.get("StartVideo"), Command.SCREEN, 1);
    this.startAudioCommand = new Command(StringTable.get("StartAudio"), Command.SCREEN, 1);
    this.playCommand = new Command(StringTable.get("Play"), Command.SCREEN, 1);
    // Picks the snapshot encoding from the platform's list, preferring png, then JPEG, then jpeg;
    // a list holding both encoding=jpeg and encoding=png gives png. With no property or no match,
    // snapshotFormat stays null and the worker asks for the default encoding.
    String info = System.getProperty("video.snapshot.encodings");
    if (info != null) {
      if (info.indexOf("png") > -1) {
        snapshotFormat = "png";
      } else if (info.indexOf("JPEG") > -1) {
        snapshotFormat = "JPEG";
      } else if (info.indexOf("jpeg") > -1) {
        snapshotFormat = "jpeg";
      }
    }
    this.okCommand = new Command(StringTable.get("Ok"), Command.SCREEN, 1);

    addCommand(this.backCommand);
    addCommand(this.startVideoCommand);

    setCommandListener(this);
  }

  /**
   * Drops both images and sends paint back to the empty preview page; the player, worker and data
   * are left as they are.
   */
  public final void reset() {
    this.previewImage = null;
    this.capturedImage = null;
    this.state = 0;
    System.gc();
  }

  public final void setListener(BackNavigable prev) {
    this.listener = prev;
  }

  public final void setCallback(ImageCallback callback, Object[] args) {
    this.callback = callback;
    this.callbackArgs = args;
  }

  /**
   * Opens the viewfinder and moves to state 1 with only Take photo and Back available; on any
   * failure the worker ends, an alert is queued and state keeps its previous value.
   */
  private void startCamera() {
    String dev = DeviceInfo.getInstance().getModel();
    try {
      if (dev.equals("5130c") || dev.equals("3600slide"))
        SoundPlayer.instance.onIdle();
      // Some models only deliver a viewfinder through the video capture locator
      if (dev != null && (
        dev.equals("6210navigator") || dev.equals("n85") || dev.equals("5800d") || dev.equals("5530c") || dev.equals("e75") || dev.equals("n86") || dev.equals("n97") || dev.equals("e63") || dev.equals("6120c"))) {
        this.player = Manager.createPlayer("capture://video");
      } else {
        this.player = Manager.createPlayer("capture://image");
      }
      this.player.realize();

      this.videoControl = (VideoControl)this.player.getControl("VideoControl");
      // Mode 1 is VideoControl.USE_DIRECT_VIDEO, so the platform draws the viewfinder over this
      // canvas and paint draws nothing of it.
      this.videoControl.initDisplayMode(1, this);

      if (dev.equals("3600slide") || dev.equals("5130c") || dev.equals("n86") || dev
        .equals("5300") || dev.equals("5610 xpressmusic") || dev
        .equals("5200") || dev.equals("5310xpressmusic") || dev
        .equals("6120c"))
        this.videoControl.setDisplayFullScreen(true);
      this.videoControl.setVisible(true);

      this.player.start();
      // The commands of the other states are removed, leaving Take photo and Back; Back is never
      // removed here, and adding a command already present has no effect.
      removeCommand(this.takePhotoCommand);
      removeCommand(this.startVideoCommand);
      removeCommand(this.startAudioCommand);
      removeCommand(this.okCommand);
      removeCommand(this.playCommand);

      addCommand(this.takePhotoCommand);
      addCommand(this.backCommand);

      this.state = 1;
    } catch (Throwable t) {

      t.printStackTrace();
      // The alert leads back to the listener, so the worker ends, as on Back.
      this.finished = true;
      synchronized (this.lock) {

        this.lock.notifyAll();
      }
      AlertQueue.getInstance().enqueueAlert(StringTable.get("Error"), StringTable.get("CameraError"), AlertType.ERROR, StringTable.get("Ok"), null, null, (byte)2, null, this.listener, (byte)18);
    }
  }

  /**
   * A worker is started only when no captured image is pending; finished is cleared before it
   * starts, and it runs until finished is set again.
   */
  public final void show() {
    this.active = true;
    AlertQueue.getInstance();
    ItMobile.getInstance().showScreen(this);
    if (this.capturedImage == null) {

      this.finished = false;
      this.worker = new Thread(this);
      this.worker.start();
    }
    startCamera();
  }

  protected final void paint(Graphics g) {
    g.setFont(previewFont);
    if (this.state == 0) {
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, GameScreen.instance.getCanvasWidth(), GameScreen.instance.getCanvasHeight());

      if (this.processing) {
        g.setColor(0, 0, 0);
        g.drawString(generatingText, 0, 0, Graphics.TOP | Graphics.LEFT);
      } else if (this.previewImage == null) {
        g.setColor(0, 0, 0);

        // This model cannot fit the message on one line, so it is split in three
        if (DeviceInfo.getInstance().getModel().equals("5610 xpressmusic") && ItMobile.getInstance().language.equals("por")) {

          int l = notAvailableText.length() / 3;
          String line1 = notAvailableText.substring(0, l);
          String line2 = notAvailableText.substring(l, l << 1);
          String line3 = notAvailableText.substring(l << 1, notAvailableText.length() - 1);
          int h = 0;
          g.drawString(line1, 0, h, Graphics.TOP | Graphics.LEFT);
          h += previewFont.getHeight() + 4;
          g.drawString(line2, 0, h, Graphics.TOP | Graphics.LEFT);
          h += previewFont.getHeight() + 4;
          g.drawString(line3, 0, h, Graphics.TOP | Graphics.LEFT);
        } else {

          g.drawString(notAvailableText, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
      } else {

        int x = this.screen.getCanvasWidth() - this.screen.getSideWidth() >> 1;
        int y = x;

        if (DeviceInfo.getInstance().isModel("n97")) {
          x = 0;
          y = 0;
        } else if (DeviceInfo.getInstance().isModel("e63") || DeviceInfo.getInstance().isModel("5310xpressmusic") || DeviceInfo.getInstance().isModel("6120c")) {
          x = (getWidth() - this.previewImage.getWidth()) / 2;
          y = (getHeight() - this.previewImage.getHeight()) / 2;
        }
        g.drawImage(this.previewImage, x, y, Graphics.TOP | Graphics.LEFT);
        this.capturedImage = null;
      }

      System.gc();
    }
    else if (DeviceInfo.getInstance().isModel("6120c")) {
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, GameScreen.instance.getCanvasWidth(), GameScreen.instance.getCanvasHeight());
      if (this.processing) {
        g.setColor(0, 0, 0);
        g.drawString(generatingText, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  public final void commandAction(Command c, Displayable s) {
    // Only flags the request and wakes the worker; the snapshot itself is taken off the UI thread.
    if (c == this.takePhotoCommand) {

      this.captureRequest = 1;
      synchronized (this.lock) {

        this.lock.notifyAll();
      }
    } else if (c == this.okCommand) {

      if (this.callback != null) {

        // The file name is "im" plus a random number, ending in .png only when the encoding is png
        // and in .jpg otherwise, including when snapshotFormat is null.
        this.callback.onImageLoaded((snapshotFormat != null && snapshotFormat.toLowerCase().equals("png") ?
            ("im" + Math.abs(random.nextInt()) + ".png") : ("im" +
            Math.abs(random.nextInt()) + ".jpg")), data, this.callbackArgs, this.previewImage);
      }

      // Once the callback has the bytes, the camera and all image references are released and the
      // worker is told to end before the listener screen returns.
      stopCamera();
      data = null;
      this.capturedImage = null;
      this.previewImage = null;
      System.gc();
      this.finished = true;

      synchronized (this.lock) {

        this.lock.notifyAll();
      }
      this.listener.show();
    }
    else if (c == this.startVideoCommand) {

      startCamera();
    } else if (c == this.startAudioCommand) {
      try {
        // Moves to state 2 with Back and Start; Start and Stop are handled by the recording chain
        // below.
        this.player = Manager.createPlayer("capture://audio");
        this.player.realize();

        this.videoControl = (VideoControl)this.player.getControl("VideoControl");
        this.videoControl.initDisplayMode(1, this);
        this.videoControl.setDisplayFullScreen(true);
        this.videoControl.setVisible(true);

        this.player.start();
        removeCommand(this.takePhotoCommand);
        removeCommand(this.startVideoCommand);
        removeCommand(this.startAudioCommand);
        removeCommand(this.okCommand);
        removeCommand(this.playCommand);
        addCommand(this.backCommand);
        addCommand(this.startRecordCommand);
        this.state = 2;
      } catch (Throwable t) {

        t.printStackTrace();
      }
    } else if (c == null) {
      // A null command opens a file browser with this screen as its callback; choosing a file only
      // brings this screen back through onFileSelected.
      FileBrowser chooser = new FileBrowser(this, false, 1, false);
      chooser.setCallback(this, null);
      chooser.setListener(this.listener);
      chooser.show();
    } else if (c == this.playCommand) {

      removeCommand(this.takePhotoCommand);
      removeCommand(this.startVideoCommand);
      removeCommand(this.startAudioCommand);
      removeCommand(this.okCommand);
      removeCommand(this.playCommand);
      addCommand(this.backCommand);
      this.state = 1;

      // Play decodes data into capturedImage; this fails when data is null or holds no decodable
      // image.
      this.capturedImage = Image.createImage(data, 0, data.length);
      repaint();
    }
    // Recording is checked in a second chain after the one above; because the commands are
    // separate objects, each one matches a branch in only one of the chains.
    if (c == this.startRecordCommand) {

      // Records into an in-memory stream through the player's RecordControl; Stop commits it and
      // copies the bytes into data.
      this.recordStream = new ByteArrayOutputStream();
      this.recordControl = (RecordControl)this.player.getControl("RecordControl");
      this.recordControl.setRecordStream(this.recordStream);
      this.recordControl.startRecord();
    } else if (c == this.stopRecordCommand) {
      try {
        this.recordControl.stopRecord();
        this.recordControl.commit();

        data = this.recordStream.toByteArray();
      }
      catch (Throwable t) {
        t.printStackTrace();
      }
      ItMobile.getInstance().showScreen(null);
    } else if (c == this.backCommand) {
      try {
        stopCamera();
        this.previewImage = null;
        this.capturedImage = null;
        if (DeviceInfo.getInstance().getModel().equals("5530c"))
          repaint();
        System.gc();
      } catch (Throwable t) {
        t.printStackTrace();
      }
      // Ends the worker the same way OK does, but without calling the callback.
      this.finished = true;
      synchronized (this.lock) {

        this.lock.notifyAll();
      }
      this.listener.show();
    }
  }

  public final void run() {
    while (!this.finished) {

      synchronized (this.lock) {

        try {
          // Waits only while there is nothing to do, so a request made before the wait is kept.
          while (this.captureRequest != 1 && !this.finished) this.lock.wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

      // 262144 bytes is 256 KB; below that much free heap, a collection runs before the snapshot.
      if (Runtime.getRuntime().freeMemory() < 262144L) {
        System.gc();
      }

      // Checked after the wait, so a Back, OK or stop() that arrives while waiting ends the thread
      // without taking a snapshot.
      if (this.finished) {
        return;
      }
      if (this.captureRequest == 1) {

        try {
          this.previewImage = null;
          System.gc();
          // Take photo, Start and Back are removed and the viewfinder is hidden during the
          // capture; Back comes back in the finally block.
          removeCommand(this.takePhotoCommand);
          removeCommand(this.startRecordCommand);
          this.videoControl.setVisible(false);
          removeCommand(this.backCommand);
          String dev = DeviceInfo.getInstance().getModel();
          // These models only support the default snapshot encoding
          if (dev.equals("3600slide") || dev.equals("5130c") || dev
            .equals("5610 xpressmusic") || dev.equals("5310xpressmusic")) {
            data = this.videoControl.getSnapshot(null);
          } else if (snapshotFormat != null && (snapshotFormat.toLowerCase().equals("png") ||
            snapshotFormat.toLowerCase().equals("jpeg"))) {
            // The encoding parameter is sent only for png or jpeg in either case; for example,
            // JPEG yields encoding=JPEG.
            data = this.videoControl.getSnapshot("encoding=" + snapshotFormat);
          } else {
            data = this.videoControl.getSnapshot(null);
          }  } catch (OutOfMemoryError e) {

          // Each failure clears data, queues an alert that leads back to the listener and ends the
          // worker; the finally block still runs before the return.
          e.printStackTrace();
          data = null;
          AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubTakinPicture"), StringTable.get("ErrorTakingPicture"), AlertType.ERROR, StringTable.get("Ok"), null, null, (byte)30, null, this.listener, (byte)18);

          return;
        } catch (MediaException e) {
          e.printStackTrace();
          data = null;
          AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubTakinPicture"), StringTable.get("ErrorTakingPicture"), AlertType.ERROR, StringTable.get("Ok"), null, null, (byte)30, null, this.listener, (byte)18);
          return;
        } catch (SecurityException ex) {
          ex.printStackTrace();
          data = null;
          AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubAccessDenied"), StringTable.get("CameraPermissionDenied"), AlertType.ERROR, StringTable.get("Ok"), null, null, (byte)28, null, this.listener, (byte)18);
          return;
        } catch (Throwable e) {
          e.printStackTrace();
          data = null;
          AlertQueue.getInstance().enqueueAlert(StringTable.get("AlertSubTakinPicture"), StringTable.get("ErrorTakingPicture"), AlertType.ERROR, StringTable.get("Ok"), null, null, (byte)30, null, this.listener, (byte)18);
          return;
        } finally {
          // The request is taken, whether or not the snapshot succeeded.
          this.captureRequest = -1;
          // The player is closed after every snapshot attempt, which also sets state to 0, so the
          // next paint draws the preview page.
          stopCamera();
          System.gc();
          addCommand(this.backCommand);
        }

        this.state = 0;
        // Makes paint show the generating text while decoding and scaling run.
        this.processing = true;
        repaint();

        try {
          this.capturedImage = Image.createImage(data, 0, data.length);
          int w = GameScreen.instance.getSideWidth();
          if (DeviceInfo.getInstance().isModel("n97"))
            w = 360;
          // Height keeps the aspect ratio: a 640x480 image scaled to width 160 gives h = 480 * 160
          // / 640 = 120.
          int h = this.capturedImage.getHeight() * w / this.capturedImage.getWidth();
          this.previewImage = RepaintRegion.scale(this.capturedImage, w, h);
        }
        catch (OutOfMemoryError e) {
          // When memory runs out, no preview exists and no alert is queued; paint then shows the
          // not-available text.
          e.printStackTrace();
          this.previewImage = null;
          return;
        } catch (Throwable e) {
          e.printStackTrace();
          this.previewImage = null;
          AlertQueue.getInstance().enqueueAlert(StringTable.get("ErrorTakingPicture"), e.toString(), AlertType.ERROR, StringTable.get("Ok"), null, null, (byte)2, null, this.listener, (byte)18);
          return;
        } finally {

          // Runs on every outcome: it drops the full image, clears processing and offers OK, so
          // the bytes can still be accepted when scaling failed.
          this.capturedImage = null;
          this.processing = false;
          addCommand(this.okCommand);
          repaint();
          System.gc();
        }
      }
      // Clears the request so that the next loop waits again.
      this.captureRequest = -1;
    }
  }

  /**
   * Stops the player if it is started, then closes and drops it and the video control, and returns
   * state to 0; with no player, only the fields are reset.
   */
  private void stopCamera() {
    this.active = false;
    if (this.player != null) {
      // Only a started player is stopped before it is closed.
      if (this.player.getState() == Player.STARTED) {
        try {
          this.player.stop();
        } catch (MediaException e) {
          e.printStackTrace();
        }
      }
      this.player.close();
      this.player = null;
    }

    this.videoControl = null;
    this.state = 0;
  }

  /**
   * Tears down as OK does, but without the callback and without showing the listener.
   */
  public final void stop() {
    stopCamera();
    data = null;
    this.capturedImage = null;
    this.previewImage = null;
    System.gc();
    this.finished = true;
    synchronized (this.lock) {

      this.lock.notifyAll();
    }
  }

  /**
   * Returning from the file browser only shows this screen again; the path and size are ignored.
   */
  public final void onFileSelected(String path, int fileSize) {
    ItMobile.getInstance().showScreen(this);
  }

  public final void onResult(String folderPath, Object userData) {}

  public final void onCancel(Object userData) {}

  public final void onEvent(byte eventType) {}

  /**
   * A repeated size is ignored and the first size seen is only recorded. A real change while the
   * viewfinder runs with no snapshot pending closes the camera, ends the worker and returns to the
   * listener.
   */
  public final void sizeChanged(int w, int h) {
    if (w == this.lastWidth && h == this.lastHeight) {
      return;
    }

    if (this.lastHeight == -1 && this.lastWidth == -1) {

      this.lastWidth = w;
      this.lastHeight = h;

      return;
    }
    this.lastWidth = w;
    this.lastHeight = h;
    if (this.state == 1 && this.captureRequest != 1) {

      try {
        stopCamera();
        this.previewImage = null;
        this.capturedImage = null;
        this.finished = true;
        System.gc();
      } catch (Throwable t) {
        t.printStackTrace();
      }
      synchronized (this.lock) {

        this.lock.notifyAll();
      }
      this.listener.show();
    }
  }
}
