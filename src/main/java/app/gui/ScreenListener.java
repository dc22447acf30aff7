package app.gui;

import unnamed.CaptionField;

/**
 * TextInputScreen's callback: the text of a CaptionField was entered, and the input screen is
 * done.
 */
public interface ScreenListener {
	/** OK was pressed in the input screen; changed tells whether the text differs. */
	void onCaptionChanged(CaptionField field, boolean changed);

	/** The input screen was left (OK or Back); the caller's screen should be redrawn. */
	void redraw();
}
