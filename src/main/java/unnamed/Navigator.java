package unnamed;

/**
 * Receives an action code from a widget or screen (see Actions).
 */
public interface Navigator {
    /**
     * The action is one of the codes in Actions.
     */
    void navigate(int action);
}
