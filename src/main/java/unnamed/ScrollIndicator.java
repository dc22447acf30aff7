package unnamed;

/**
 * Base of a vertical scroll indicator. The owner sets the track height, the scroll range (the
 * largest content offset, 0 when everything fits) and the content offset; from them the
 * indicator works out the thumb height and the thumb's pixel offset inside the track.
 */
public abstract class ScrollIndicator extends Widget {
    /** Track space above and below the thumb's run (ScrollBar draws its track from y=2 to height-2). */
    private static final int MARGIN = 2;
    private static final int MIN_THUMB = 6;

    /** Largest content offset in pixels; nothing to scroll when 0 or less. */
    public int scrollRange;
    /** Thumb offset in pixels from the top of the track. */
    public int scrollOffset;
    public int thumbHeight;

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Sets the largest content offset and works out the thumb height: the track times the share of
     * the content that is visible (height out of height + range).
     */
    public void setScrollRange(int range) {
        this.scrollRange = range;
        // The thumb runs inside the track, which is the height less MARGIN at top and bottom.
        int track = this.height - 2 * MARGIN;
        if (range <= 0 || track <= 0) {
            // When there is nothing to scroll, the thumb fills the whole track.
            this.thumbHeight = track > 0 ? track : 0;
            return;
        }
        // For example, height 100 and range 300 give a track of 96 and a thumb of 96 * 100 / 400 =
        // 24.
        int thumb = track * this.height / (this.height + range);
        // The thumb is kept at least 6 px so it stays visible, but never larger than the track,
        // even when the track is under 6 px.
        if (thumb < MIN_THUMB) {
            thumb = MIN_THUMB;
        }
        if (thumb > track) {
            thumb = track;
        }
        this.thumbHeight = thumb;
    }

    /**
     * Sets the content offset (0..scrollRange) and moves the thumb in proportion along the track.
     */
    public void setScrollOffset(int contentOffset) {
        // Uses thumbHeight, so setScrollRange must run first after the height or range changes.
        int free = this.height - 2 * MARGIN - this.thumbHeight;
        if (this.scrollRange <= 0 || free <= 0 || contentOffset <= 0) {
            this.scrollOffset = 0;
        } else if (contentOffset >= this.scrollRange) {
            this.scrollOffset = free;
        } else {
            // For example, 72 px free and offset 150 of a range of 300 put the thumb 36 px down.
            this.scrollOffset = free * contentOffset / this.scrollRange;
        }
    }

    public int getPreferredWidth() {
        return this.width;
    }

    public int getPreferredHeight() {
        return this.height;
    }
}
