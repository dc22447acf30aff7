package unnamed;

/**
 * Told when the text editor of a CaptionField opens and closes. No caller yet; the methods are
 * those its implementer (SpacesUploadScreen) declares.
 */
public interface TextInputListener {
    void onTextInputOpened(CaptionField field, boolean isEditable);

    void onTextInputClosed(CaptionField field, boolean cancelled);
}
