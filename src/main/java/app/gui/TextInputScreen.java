/*
 * Edits a CaptionField's text in a system TextBox and, on OK, writes it back and reports on a new
 * thread whether it changed. The constructor seeds the box from the field. commandAction stores
 * the result, returns to returnScreen and redraws through the ScreenListener. run delivers
 * onCaptionChanged.
 */
package app.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import unnamed.CaptionField;
import unnamed.StringTable;
import unnamed.TextReceiver;

public final class TextInputScreen
  implements Runnable, CommandListener
{
  private TextBox textBox;
  private Command okCommand;
  private Command backCommand;
  private CaptionField textField = null;
  private TextReceiver editTarget = null;
  private Displayable returnScreen = null;
  private ScreenListener callback;
  private Object[] callbackArgs;
  /**
   * True when the stored text differs from originalText; it is set only on OK and never cleared.
   */
  private boolean changed;
  private String originalText;
  /**
   * Stored instead of the typed text when OK is pressed on a blank entry and useDefaultText is
   * set.
   */
  public String defaultText;
  public boolean useDefaultText = false;

  /**
   * Read by run on its own thread; true only after OK.
   */
  private boolean confirmed = false;

  public TextInputScreen(String header, CaptionField captionField, int constraints, int maxSize, Displayable returnScreen, ScreenListener callback, Object[] callbackArgs) {
    String initialText = "";
    this.callback = callback;
    this.callbackArgs = callbackArgs;
    this.okCommand = new Command(StringTable.get("Ok"), Command.OK, 1);
    this.backCommand = new Command(StringTable.get("Back"), Command.BACK, 1);
    this.returnScreen = returnScreen;

    this.textField = captionField;
    this.originalText = this.textField.getText();

    // Text too long for the box is cut to maxSize - 1 characters: with maxSize 10, a 15-character
    // text gives 9.
    if (this.originalText.length() > maxSize) {
      initialText = this.originalText.substring(0, maxSize - 1);
    } else {

      initialText = this.originalText;
    }
    this.textBox = new TextBox(header, initialText, maxSize, constraints);

    this.textBox.addCommand(this.okCommand);
    this.textBox.addCommand(this.backCommand);
    this.textBox.setCommandListener(this);
  }

  public final void commandAction(Command c, Displayable s) {
    if (c == this.okCommand) {

      this.confirmed = true;

      if (this.textField != null) {

        this.textField.setText(this.textBox.getString());
        // Blankness is tested after trim, so an entry of only spaces also falls back to
        // defaultText.
        if (this.textBox.getString().trim().equals("") && this.useDefaultText) {
          this.textField.setText(this.defaultText);
        }
        // changed compares the text stored with the text before editing, so a text cut to
        // maxSize counts as changed even if untouched.
        if (this.originalText == null ||
          !this.originalText.equals(this.textField.getText())) {
          this.changed = true;
        }
        // onCaptionChanged runs on its own thread rather than inside this command handler.
        Thread t = new Thread(this);
        t.start();
      }
      else {

        this.editTarget.clear();
        this.editTarget.setText(this.textBox.getString());
      }
    } else {

      this.confirmed = false;
    }

    // returnScreen is shown and redrawn only when a callback exists.
    if (this.callback != null) {
      ItMobile.getInstance().showScreen(this.returnScreen);
    }

    // Constraints go back to ANY on every exit, whether OK or Back.
    this.textBox.setConstraints(TextField.ANY);
    if (this.callback != null) this.callback.redraw();
  }

  public final Displayable getDisplayable() {
    return this.textBox;
  }

  public final void run() {
    // Reports only when OK was pressed; Back gives redraw without onCaptionChanged.
    if (this.callback != null) if (this.confirmed) this.callback.onCaptionChanged(this.textField, this.changed);
  }
}
