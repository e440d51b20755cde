/*
 * Static fan-out point between parsed packets and the public listener interfaces. Connection
 * events go to DiceConnectionListener, and all data and command results go to
 * DiceResponseListener. Each method forwards its arguments to one callback of every registered
 * listener, in the order they registered. Result methods that take a raw status first pass it
 * through failure, so listeners see null for success or a DieCommunicationException that carries
 * the status. The two listener lists are the only shared state, and they may change while events
 * are being delivered.
 */
package us.nortera.android.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.protocol.payload.storage.record.PStorageValue;
import us.nortera.android.sdk.responsedata.AccelerometerData;
import us.nortera.android.sdk.responsedata.BatteryStateData;
import us.nortera.android.sdk.responsedata.DiceStatisticsData;
import us.nortera.android.sdk.responsedata.FaceData;
import us.nortera.android.sdk.responsedata.LedStateData;
import us.nortera.android.sdk.responsedata.MagnetometerData;
import us.nortera.android.sdk.responsedata.OrientationData;
import us.nortera.android.sdk.responsedata.PowerModeData;
import us.nortera.android.sdk.responsedata.ProximityData;
import us.nortera.android.sdk.responsedata.RollData;
import us.nortera.android.sdk.responsedata.TapData;
import us.nortera.android.sdk.responsedata.TemperatureData;
import us.nortera.android.sdk.responsedata.TouchData;

/**
 * Hands what the dice send, and the SDK's errors, to the registered listeners, on the calling
 * thread. A status of 0 from the die means done; any other becomes a DieCommunicationException.
 */
public class DiceEventDispatcher {

    /**
     * Copy-on-write: each forEach walks a snapshot, so a listener added or removed during delivery
     * takes effect from the next event and never disturbs the current pass.
     */
    private static final List<DiceConnectionListener> connectionListeners =
            new CopyOnWriteArrayList<>();
    private static final List<DiceResponseListener> responseListeners =
            new CopyOnWriteArrayList<>();

    private DiceEventDispatcher() {
    }

    /**
     * A listener already present (compared by equals) is not added again, so no listener gets the
     * same event twice.
     */
    static void addConnectionListener(DiceConnectionListener listener) {
        if (!connectionListeners.contains(listener))
            connectionListeners.add(listener);
    }

    /**
     * Removing a listener that is not registered does nothing.
     */
    static void removeConnectionListener(DiceConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    static void addResponseListener(DiceResponseListener listener) {
        if (!responseListeners.contains(listener))
            responseListeners.add(listener);
    }

    static void removeResponseListener(DiceResponseListener listener) {
        responseListeners.remove(listener);
    }

    /**
     * Maps a die status to the listeners' exception: 0 gives null; any other value, such as 3 with
     * "Sleep failed", gives a DieCommunicationException whose message reads "Sleep failed: status
     * 3".
     */
    private static DieCommunicationException failure(String message, int status) {
        return status == 0 ? null : new DieCommunicationException(message, status);
    }

    /**
     * Delivery runs synchronously on the caller's thread; if one listener throws, the exception
     * leaves forEach and the listeners after it miss the event.
     */
    public static void notifyConnected(Die die) {
        connectionListeners.forEach(l -> l.onConnectionEstablished(die));
    }

    public static void notifyStopped(Die die) {
        connectionListeners.forEach(l -> l.onConnectionLost(die));
    }

    /**
     * Connection failures of every kind end up in onConnectionFailed, including authentication
     * failures that arrive through dispatchAuthFailure.
     */
    public static void dispatchError(Die die, Exception exception) {
        connectionListeners.forEach(l -> l.onConnectionFailed(die, exception));
    }

    /**
     * A separate entry point that delivers exactly as dispatchError(die, exception) does.
     */
    public static void dispatchAuthFailure(Die die, Exception exception) {
        dispatchError(die, exception);
    }

    /**
     * Although it shares its name with the method above, this overload reports to
     * onSubscriptionResult for one source, not to the connection listeners.
     */
    public static void dispatchError(Die die, Constants.DataSource source, Exception exception) {
        responseListeners.forEach(l -> l.onSubscriptionResult(die, source, exception));
    }

    /** The die's answer to a subscription request or a configuration write of a source. */
    public static void requestData(Die die, int status, Constants.DataSource source) {
        // A zero status reaches onSubscriptionResult with a null exception, which means the die
        // accepted the subscription or the write.
        dispatchError(die, source, failure("Subscription failed", status));
    }

    public static void dispatchAnimationError(Die die, Exception exception) {
        responseListeners.forEach(l -> l.onAnimationResult(die, exception));
    }

    public static void dispatchAnimationResult(Die die, int status) {
        // dispatchAnimationError also serves callers that already hold an exception rather than a
        // status.
        dispatchAnimationError(die, failure("Animation failed", status));
    }

    public static void dispatchSleepResult(Die die, int status) {
        // The exception is built once, and every listener receives the same instance.
        Exception exception = failure("Sleep failed", status);
        responseListeners.forEach(l -> l.onSleepResult(die, exception));
    }

    public static void dispatchSettingError(Die die, Exception exception) {
        responseListeners.forEach(l -> l.onSettingResult(die, exception));
    }

    public static void dispatchSettingResult(Die die, int status) {
        // Status 0 reaches onSettingResult as a null exception, and any other status as a
        // DieCommunicationException.
        dispatchSettingError(die, failure("Setting failed", status));
    }

    public static void dispatchStorageError(Die die, Exception exception) {
        responseListeners.forEach(l -> l.onPStorageResult(die, exception));
    }

    public static void dispatchStorageResult(Die die, int status) {
        // Reports storage writes and resets the same way; errors raised before any status exists
        // go through dispatchStorageError directly.
        dispatchStorageError(die, failure("Storage operation failed", status));
    }

    public static void dispatchStorageInitialized(Die die) {
        // Carries no status: it only signals that the die's record descriptions are now available.
        responseListeners.forEach(l -> l.onPStorageInitialized(die));
    }

    public static void dispatchStorageValue(Die die, int handle, PStorageValue value) {
        // handle names the record that the value belongs to and is passed through unchanged.
        responseListeners.forEach(l -> l.onPStorageValue(die, handle, value));
    }

    /**
     * Each data overload is chosen at compile time by the declared type of data; a bare null
     * literal would be ambiguous, so callers pass a typed variable.
     */
    public static void dispatch(Die die, RollData data, Exception exception) {
        responseListeners.forEach(l -> l.onRoll(die, data, exception));
    }

    public static void dispatch(Die die, FaceData data, Exception exception) {
        responseListeners.forEach(l -> l.onFace(die, data, exception));
    }

    public static void dispatch(Die die, TouchData data, Exception exception) {
        responseListeners.forEach(l -> l.onTouch(die, data, exception));
    }

    public static void dispatch(Die die, ProximityData data, Exception exception) {
        responseListeners.forEach(l -> l.onProximity(die, data, exception));
    }

    public static void dispatch(Die die, AccelerometerData data, Exception exception) {
        responseListeners.forEach(l -> l.onAccelerometer(die, data, exception));
    }

    public static void dispatch(Die die, MagnetometerData data, Exception exception) {
        responseListeners.forEach(l -> l.onMagnetometer(die, data, exception));
    }

    public static void dispatch(Die die, OrientationData data, Exception exception) {
        responseListeners.forEach(l -> l.onOrientation(die, data, exception));
    }

    public static void dispatch(Die die, TapData data, Exception exception) {
        responseListeners.forEach(l -> l.onTap(die, data, exception));
    }

    public static void dispatch(Die die, TemperatureData data, Exception exception) {
        responseListeners.forEach(l -> l.onTemperature(die, data, exception));
    }

    public static void dispatch(Die die, BatteryStateData data, Exception exception) {
        responseListeners.forEach(l -> l.onBatteryState(die, data, exception));
    }

    public static void dispatch(Die die, PowerModeData data, Exception exception) {
        responseListeners.forEach(l -> l.onPowerMode(die, data, exception));
    }

    public static void dispatch(Die die, LedStateData data, Exception exception) {
        responseListeners.forEach(l -> l.onLedState(die, data, exception));
    }

    public static void dispatch(Die die, DiceStatisticsData data, Exception exception) {
        responseListeners.forEach(l -> l.onDiceStatistics(die, data, exception));
    }
}
