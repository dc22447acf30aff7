package unnamed;

/**
 * Marker for screens that show upload and account progress (SpacesUploadScreen). No caller
 * yet, so no methods are declared.
 */
public interface DisplayCallback {
}
