package us.nortera.android.sdk;

/**
 * Hears how the connections of dice go. Called on the SDK's own threads.
 */
public interface DiceConnectionListener {
    /** The die is connected and authenticated, and holds what it reported of itself. */
    void onConnectionEstablished(Die die);

    /** The connection failed, was refused, or the die was deauthenticated; reason may be null. */
    void onConnectionFailed(Die die, Exception reason);

    /** The link to a connected die ended. */
    void onConnectionLost(Die die);
}
