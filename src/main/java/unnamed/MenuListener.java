package unnamed;

/**
 * The same menu callback as CommandListener, under the name some screens use.
 */
public interface MenuListener extends CommandListener {
}
