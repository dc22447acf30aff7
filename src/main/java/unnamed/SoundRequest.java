package unnamed;

/**
 * One queued notification for SoundPlayer: what to do (mask 1 vibrate, 2 sound, 3 both), the
 * sound resource and whether it uses the high-priority mask.
 */
public final class SoundRequest {
    /**
     * Bit 1 asks for vibration and bit 2 for the sound, so 3 asks for both.
     */
    public int mask;
    public String resource;
    public boolean highPriority;

    public SoundRequest(int mask, String resource, boolean highPriority) {
        this.mask = mask;
        this.resource = resource;
        this.highPriority = highPriority;
    }

    /**
     * Same as passing false for highPriority.
     */
    public SoundRequest(int mask, String resource) {
        this(mask, resource, false);
    }
}
