/*
 * Holds a list of string options and the index of one of them.
 */
package unnamed;

public final class IndexedStrings {
    public String[] options;
    public int index;

    public IndexedStrings() {
    }
}
