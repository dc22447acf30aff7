package app.gui;

/**
 * Values of ItMobile.mode: which part of the application is in front. 0 is the messenger.
 */
public final class ScreenMode {
	/** The mail screen (MailScreen). */
	public static final byte MAIL = 1;
	/** The Spaces upload screen (SpacesUploadScreen). */
	public static final byte UPLOADS = 2;

	/**
	 * Holds only constants, so no instances are ever made.
	 */
	private ScreenMode() {
	}
}
