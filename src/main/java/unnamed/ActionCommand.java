package unnamed;

/**
 * One frame of a sprite sheet: the sheet's id (from SpriteRegistry.addSprite) and the frame index.
 */
public class ActionCommand {
    /**
     * A byte, so at most 256 distinct sheet ids fit.
     */
    public byte sheetId;
    public int index;

    public ActionCommand(byte sheetId, int index) {
        this.sheetId = sheetId;
        this.index = index;
    }
}
