package unnamed;

/**
 * A ContactItem without a leading icon of its own (its icons come with the text lines).
 */
public class ContactRow extends ContactItem {
    public ContactRow(boolean wrap, int maxLines) {
        // No icon of its own: the icons come with the text lines.
        super(null, wrap, maxLines);
    }
}
