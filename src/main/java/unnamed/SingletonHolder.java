/*
 * Holds one eagerly created shared instance and wraps it in a new Bridge on each createBridge
 * call.
 */
package unnamed;

public final class SingletonHolder {
    public volatile static SingletonHolder instance = new SingletonHolder();

    private SingletonHolder() {
    }

    public static Bridge createBridge() {
        return new Bridge(SingletonHolder.instance);
    }
}
