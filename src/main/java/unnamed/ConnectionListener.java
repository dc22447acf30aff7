package unnamed;

/**
 * Connection and transfer events for a contact screen. The sign-in issue declares them, each
 * under one name.
 */
public interface ConnectionListener {
}
