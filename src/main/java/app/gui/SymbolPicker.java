/*
 * Shows a symbol or emoticon grid on the shared GameScreen with Insert and Cancel soft keys, and
 * routes those keys by the picker's own mode. In mode 2 the keys act on the grid, and Cancel
 * returns to the text box; in mode 1 they go to ItemListScreen. The constructor builds the panel
 * and sets the screen's parent and soft menu, and show() sets both again before each display.
 */
package app.gui;

import javax.microedition.lcdui.TextBox;

import unnamed.CommandItem;
import unnamed.ContainerForm;
import unnamed.GameScreen;
import unnamed.ItemGrid;
import unnamed.MenuList;
import unnamed.MenuListener;
import unnamed.ResourceLoader;
import unnamed.ScreenState;
import unnamed.SpacerItem;
import unnamed.StringTable;
import unnamed.Theme;
import unnamed.Widget;

public final class SymbolPicker
  implements MenuListener
{
  /**
   * Set through setMode; it starts at 0, where Insert and Cancel do nothing.
   */
  private byte mode;

  private MenuList commandHandler;

  private CommandItem insertCommand;

  private CommandItem cancelCommand;

  private ItemGrid editor;

  public Theme symbolPanel;

  private TextBox textBox;

  private ContainerForm panel;
  private GameScreen screen;
  private Widget parentDisplay;

  public SymbolPicker(ItemGrid symbolsEditor, TextBox textBox, Widget parentScr) {
    this.parentDisplay = parentScr;
    this.editor = symbolsEditor;
    this.textBox = textBox;

    this.screen = ItMobile.getCanvas();
    // The panel is built between enterBusy and exitBusy.
    this.screen.enterBusy();

    this.panel = new ContainerForm(null, false, true, (byte)1, false);
    this.panel.add(new SpacerItem(2), true, false, 0, 0);
    symbolsEditor.reset();
    this.panel.add(symbolsEditor, true, true, 0, 0);
    this.panel.layout();

    // Editor mode 2 selects the emoticon title and icon; any other mode gets the symbol ones.
    if (this.editor.getMode() == 2) {
      this.symbolPanel =
        new Theme(StringTable.get("Emoticons"), null, this.panel);
    } else {
      this.symbolPanel =
        new Theme(StringTable.get("Symbols"), null, this.panel);
    }
    if (this.editor.getMode() == 2) {
      this.symbolPanel.icon =
        ResourceLoader.loadImage("/emoticons.png");
    } else {
      this.symbolPanel.icon =
        ResourceLoader.loadImage("/symbols.png");
    }
    this.screen.setParent(this.symbolPanel);
    this.commandHandler = new MenuList(this);
    this.insertCommand = new CommandItem(null, StringTable.get("InsertEmoticon1"), null, null, (byte)-1, (byte)1);
    this.cancelCommand = new CommandItem(null, StringTable.get("Cancel"), null, null, (byte)-1, (byte)2);
    this.commandHandler.leftCommand = this.insertCommand;
    this.commandHandler.rightCommand = this.cancelCommand;
    this.screen.softMenu = this.commandHandler;
    this.screen.exitBusy();
  }

  public final void show() {
    this.screen.setParent(this.symbolPanel);
    ItMobile.getInstance().showScreen(this.screen);
    this.commandHandler.leftCommand = this.insertCommand;
    this.commandHandler.rightCommand = this.cancelCommand;
    this.screen.softMenu = this.commandHandler;
  }

  public final void onCommand(MenuList owner, byte actionID) {
    if (actionID == 1) {

      if (this.mode == 2) {
        this.editor.activateSelected();
      } else if (this.mode == 1) {
        ItemListScreen.getInstance().handleKeyAction(actionID);
      }

    }
    else if (actionID == 2) {

      if (this.mode == 2) {
        // Cancel closes an open overlay first. Only when there is none does it restore the parent
        // display, the session menu and state 4, and show the text box.
        if (ItMobile.getInstance().session.hasOverlay()) {

          ItMobile.getInstance().session.closeOverlay();
        } else {

          this.screen.setParent(this.parentDisplay);
          this.screen.softMenu =
            ItMobile.getInstance().session.sessionMenu;
          ScreenState.getInstance().state = 4;
          ItMobile.getInstance().showScreen(this.textBox);
        }
      } else if (this.mode == 1) {
        ItemListScreen.getInstance().handleKeyAction(actionID);
      }
    } else if (actionID == 100) {

      // IDs 100 and 101 resize the canvas to 176x220 and 220x176, the same two sides swapped.
      ItMobile.getCanvas().sizeChanged(176, 220);
    } else if (actionID == 101) {

      ItMobile.getCanvas().sizeChanged(220, 176);
    }
  }

  public final void setMode(byte m) {
    this.mode = m;
  }
}
