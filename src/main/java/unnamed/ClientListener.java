package unnamed;

/**
 * The profile editor's one-method listener: the same event ContactEditForm takes as
 * AlertListener (and ContactScreen as AlertListener too), an alert it raised was dismissed.
 */
public interface ClientListener extends AlertListener {
}
