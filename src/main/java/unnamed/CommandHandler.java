package unnamed;

/**
 * Opens a picker (symbols, emoticons) for a text widget, which gets the choice back.
 */
public interface CommandHandler {
    /**
     * listener is the widget that gets the choice back; CaptionField passes itself and takes it
     * through setText.
     */
    void start(Widget listener);
}
