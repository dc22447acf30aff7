package app.gui;

/**
 * FileBrowser's callback: a file or a folder was chosen, or the browser was cancelled.
 */
public interface FileBrowserCallback {
	/** A file was chosen. */
	void onFileSelected(String path, int fileSize);

	/** A folder was chosen; userData is what setCallback was given. */
	void onResult(String folderPath, Object userData);

	/** The browser was left without a choice; userData is what setCallback was given. */
	void onCancel(Object userData);
}
