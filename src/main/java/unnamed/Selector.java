package unnamed;

/**
 * The host of a MultiTapTextField: told of each key the editor handled, asked for repaints and
 * for the game action of a key code.
 */
public interface Selector {
	void keyHandled(int keyCode);
	void requestRepaint();
	int toGameAction(int keyCode);
}
