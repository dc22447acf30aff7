package unnamed;

/**
 * A handle on SingletonHolder's shared instance (SingletonHolder.createBridge).
 */
public final class Bridge {
    final SingletonHolder holder;

    /**
     * Package-private: code outside the package cannot create a Bridge.
     */
    Bridge(SingletonHolder holder) {
        this.holder = holder;
    }
}
