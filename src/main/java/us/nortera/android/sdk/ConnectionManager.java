/*
 * Static bridge for link code; it looks up the callbacks in ConnectionRegistry on every call, so
 * it needs no setup of its own.
 */
package us.nortera.android.sdk;

/**
 * Entry of the link threads into the SDK's connection handling.
 */
public class ConnectionManager {

    private ConnectionManager() {
    }

    /** The die's link has ended: its session is torn down through the registered callbacks. */
    public static void disconnect(Die die) {
        ConnectionCallbacks callbacks = ConnectionRegistry.getCallbacks();
        // Before anything is registered, the call is silently ignored.
        if (callbacks != null)
            callbacks.onDisconnected(die);
    }
}
