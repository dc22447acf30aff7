/*
 * Receives a widget selection, a caption field's new state, and a widget toggle with its selected
 * flag.
 */
package unnamed;

public interface ItemListener {
    void onItemSelected(UiWidget widget);

    void onStateChanged(CaptionField field, boolean state);

    void onItemToggled(UiWidget widget, boolean selected);
}
