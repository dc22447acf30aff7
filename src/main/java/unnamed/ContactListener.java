package unnamed;

/**
 * Contact events for a contact picker (contact changed, contact events and notices). The
 * sign-in issue declares them, each under one name.
 */
public interface ContactListener {
}
