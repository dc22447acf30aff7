package unnamed;

/**
 * Takes the text typed in TextInputScreen when no CaptionField is being edited.
 */
public interface TextReceiver {
    void clear();

    /**
     * Receives the typed text when no CaptionField is being edited.
     */
    void setText(String text);
}
