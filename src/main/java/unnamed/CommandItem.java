package unnamed;

/**
 * One soft-key or menu command: a label, an optional icon, an optional shortcut (key 0-9, 10 for
 * '*', 11 for '#', -1 for none, drawn with shortcutIcon) and the id passed to the menu listener.
 */
public class CommandItem {
    /** Unused data slot (callers pass null). */
    public Object data;
    public String label;
    public ActionCommand icon;
    public ActionCommand shortcutIcon;
    public byte shortcutKey;
    public byte commandId;

    /**
     * The values are stored as given; no range check is made on shortcutKey.
     */
    public CommandItem(Object data, String label, ActionCommand icon, ActionCommand shortcutIcon,
            byte shortcutKey, byte commandId) {
        this.data = data;
        this.label = label;
        this.icon = icon;
        this.shortcutIcon = shortcutIcon;
        this.shortcutKey = shortcutKey;
        this.commandId = commandId;
    }
}
