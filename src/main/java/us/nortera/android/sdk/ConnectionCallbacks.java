/*
 * Contract that link threads use to report errors, lost links and ended links of a die.
 */
package us.nortera.android.sdk;

/**
 * What the SDK does when a die's link fails, is lost or ends.
 */
interface ConnectionCallbacks {
    void onError(Die die, Exception exception);

    void onConnectionLost(Die die);

    void onDisconnected(Die die);
}
