package unnamed;

/**
 * A file on its way: a picture to upload to Spaces (from a file or from the camera) or a file a
 * contact offers in a chat (id, from; path is the file URL it is saved to once accepted). Carries its progress bar and its state: 0 started, 2 in progress,
 * 3 done, 5 failed.
 */
public final class PendingUpload implements ActivityHost {
    /** True when the data is read from path, false when it is in data. */
    public boolean fromFile;
    /** The file's name. */
    public String name;
    /** URL of the file, when fromFile. */
    public String path;
    /** The file's bytes, when not fromFile. */
    public byte[] data;
    /** The file's size in bytes: the free space needed to receive it. */
    public int maxSize;
    /** The server's id of an offered file (chat transfers). */
    public String id;
    /** Who offers the file (a user id), for chat transfers. */
    public String from;
    /** The progress shown while the file travels. */
    public ProgressBar progressItem = new ProgressBar();

    /**
     * This starts at 0, so a new upload counts as started until setState is called.
     */
    private byte state;

    /**
     * A file read from the phone's file system.
     * @param owner not used yet (callers pass null)
     */
    public PendingUpload(String name, int size, String path, Object owner) {
        // With fromFile true, data stays null and the bytes are read from path. Readers must pick
        // the source by fromFile, not by which field is set.
        this.fromFile = true;
        this.name = name;
        this.maxSize = size;
        this.path = path;
        // This must come after name is set, since the progress bar's label is the name.
        showName();
    }

    /**
     * A file held in memory, e.g. a camera picture.
     * @param owner not used yet (callers pass null)
     */
    public PendingUpload(String name, byte[] data, Object owner) {
        this.fromFile = false;
        this.name = name;
        this.data = data;
        // Null data gives a size of 0 rather than failing. Path stays null here.
        this.maxSize = data != null ? data.length : 0;
        // This must come after name is set, since the progress bar's label is the name.
        showName();
    }

    // The progress bar names the file and shows the percent after it
    private void showName() {
        progressItem.addLine(name);
        progressItem.showLabel();
    }

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    /** Shows the percent done on the progress bar. */
    public void setProgress(int percent) {
        progressItem.setProgress(percent);
    }
}
