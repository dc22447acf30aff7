package unnamed;

/**
 * Client-side events for the profile editor. The sign-in issue declares them, each under one
 * name.
 */
public interface ClientListener {
}
