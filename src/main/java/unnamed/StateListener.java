/*
 * Callbacks for scroll start and end positions and for an action on an item.
 */
package unnamed;

public interface StateListener {

	void onScrollStart(int position);

	void onScrollEnd(int position);

	void onItemAction(String name, int index);

}
