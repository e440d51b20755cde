/*
 * Static holder of a single set of connection callbacks; each new register call replaces the
 * previous one.
 */
package us.nortera.android.sdk;

/**
 * Holds the connection callbacks that DiceController.initiate registers.
 */
class ConnectionRegistry {
    /**
     * volatile, so callbacks registered on one thread are seen by the link threads that read them.
     */
    private static volatile ConnectionCallbacks callbacks;

    private ConnectionRegistry() {
    }

    static void register(ConnectionCallbacks connectionCallbacks) {
        callbacks = connectionCallbacks;
    }

    static ConnectionCallbacks getCallbacks() {
        return callbacks;
    }
}
