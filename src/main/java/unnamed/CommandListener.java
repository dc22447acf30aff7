package unnamed;

/**
 * The menu callback: MenuList calls it with the id of the chosen command.
 */
public interface CommandListener {
    /**
     * commandId is the id the chosen CommandItem was built with.
     */
    void onCommand(MenuList source, byte commandId);
}
