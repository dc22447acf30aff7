package unnamed;

import app.gui.BackNavigable;

/**
 * current and previous screen state
 */
public final class ScreenState {
	/**
	 * 
	 */
	public byte state = 0;
	public byte previousState = 0;

	/**
	 * view used to navigate back
	 */
	public BackNavigable view;
	
	/**
	 * singleton instance
	 */
	private static ScreenState instance = null;
	
	private ScreenState() {
	}
	
	public final void setState(byte newState) {
		// Keeps one step of history; calling setState twice loses the older value.
		previousState = state;
		state = newState;
	}
	
	/**
	 * gets singleton reference
	 * @return
	 */
	public static ScreenState getInstance() {
		// Lazy creation is not synchronized, so the first call should come from one thread.
		if(instance == null) {
			instance = new ScreenState();
		}
		return instance;
	} 
}
