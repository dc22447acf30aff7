package app.gui;

/**
 * A screen that can be shown again when the user comes back to it, and that is told of a
 * state change by a screen it opened (a presence status, an alert's result, ...).
 */
public interface BackNavigable {
	/** Shows the screen again. */
	void show();

	/** A screen this one opened reports a state code. */
	void onEvent(byte state);
}
