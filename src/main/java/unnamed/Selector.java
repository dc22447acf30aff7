package unnamed;

/**
 * Maps offsets to indices and tracks one selected index.
 */
public interface Selector {
	void setIndex(int idx);
	void clearSelection();
	int lookupIndex(int offset);
}
