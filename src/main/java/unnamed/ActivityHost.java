package unnamed;

/**
 * What a transfer reports its progress to (a PendingUpload shows it on its progress bar).
 */
public interface ActivityHost {
    /** percent of the data done, 0..100. */
    void setProgress(int percent);
}
