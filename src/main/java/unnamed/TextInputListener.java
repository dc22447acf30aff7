package unnamed;

/**
 * Told when the text editor of a CaptionField opens and closes. Nothing calls or implements it.
 */
public interface TextInputListener {
    /**
     * Each method receives the CaptionField whose editor opened or closed.
     */
    void onTextInputOpened(CaptionField field, boolean isEditable);

    void onTextInputClosed(CaptionField field, boolean cancelled);
}
