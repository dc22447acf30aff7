package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A list row for a contact: icons and name lines, status lines, the display picture and an
 * optional check box that choosing the row ticks or unticks.
 */
public class ContactItem extends ListItem {
    /** Icons in front of the text (ActionCommand). */
    private Vector icons = new Vector();
    /** Lines under the name, or null. */
    protected Vector statusLines;
    /**
     * Unlike the line setters, setImage does not call invalidate.
     */
    protected Image image;
    /**
     * Null when the row has no check box; isChecked and execute then skip it.
     */
    protected CheckBoxItem checkBox;
    /** Told when the row is chosen (onItemSelected), or null. */
    private ItemListener listener;

    public ContactItem(ActionCommand icon, boolean wrap, int maxLines) {
        super(icon, wrap, maxLines);
    }

    /** The icons in front of the text; callers refill this vector. */
    public Vector getIcons() {
        return icons;
    }

    /** The listener told when the row is chosen (FIRE). */
    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public void setCheckBox(CheckBoxItem checkBox) {
        this.checkBox = checkBox;
    }

    /** True when the row has a check box and it is ticked. */
    public boolean isChecked() {
        return checkBox != null && checkBox.isChecked();
    }

    /** The name lines (the Strings are drawn; other elements are skipped). */
    public void setTextLines(Vector lines) {
        // entries is inherited from ListItem; invalidate makes the row measure its lines again.
        this.entries = lines;
        invalidate();
    }

    public void setStatusLines(Vector lines) {
        this.statusLines = lines;
        invalidate();
    }

    public void setImage(Image image) {
        this.image = image;
    }

    /** Ticks or unticks the check box, then tells the list and the listener. */
    public void execute() {
        // The box flips before super.execute and the listener run, so both see the new state.
        if (checkBox != null) {
            checkBox.setChecked(!checkBox.isChecked());
        }
        super.execute();
        if (listener != null) {
            listener.onItemSelected(this);
        }
    }
}
