/*
 * Callback interface that an application implements to receive data and command results from dice.
 * Every method has an empty default, so an implementation overrides only what it needs, as the
 * test's anonymous listener does. DiceEventDispatcher calls these methods synchronously for every
 * registered listener. Data arrives paired with an exception that is null on success.
 */
package us.nortera.android.sdk;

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
 * Hears what connected dice send. Every method does nothing unless overridden; each is called on
 * the SDK's own threads. Where exception is not null the request failed and data may be null.
 */
public interface DiceResponseListener {
    /**
     * Every listener receives the same object the handler built, so changing its public fields in
     * one listener changes what later listeners see.
     */
    default void onRoll(Die die, RollData data, Exception exception) {
    }

    default void onFace(Die die, FaceData data, Exception exception) {
    }

    default void onTouch(Die die, TouchData data, Exception exception) {
    }

    default void onProximity(Die die, ProximityData data, Exception exception) {
    }

    default void onAccelerometer(Die die, AccelerometerData data, Exception exception) {
    }

    default void onMagnetometer(Die die, MagnetometerData data, Exception exception) {
    }

    default void onOrientation(Die die, OrientationData data, Exception exception) {
    }

    default void onTap(Die die, TapData data, Exception exception) {
    }

    default void onTemperature(Die die, TemperatureData data, Exception exception) {
    }

    default void onBatteryState(Die die, BatteryStateData data, Exception exception) {
    }

    default void onPowerMode(Die die, PowerModeData data, Exception exception) {
    }

    default void onLedState(Die die, LedStateData data, Exception exception) {
    }

    default void onDiceStatistics(Die die, DiceStatisticsData data, Exception exception) {
    }

    /** The die's answer to a subscription or its configuration, or why it was refused. */
    default void onSubscriptionResult(Die die, Constants.DataSource source, Exception exception) {
    }

    /**
     * exception is null when the die reported status 0; otherwise it is a
     * DieCommunicationException, or whatever was passed to dispatchAnimationError.
     */
    default void onAnimationResult(Die die, Exception exception) {
    }

    /**
     * When this comes from dispatchSleepResult, a non-null exception is a
     * DieCommunicationException carrying the die's status.
     */
    default void onSleepResult(Die die, Exception exception) {
    }

    /** The result of setMode. */
    default void onSettingResult(Die die, Exception exception) {
    }

    /** The die reported its records; they are in {@link Die#valueDescriptions}. */
    default void onPStorageInitialized(Die die) {
    }

    /**
     * handle is passed through exactly as the dispatcher received it; the value's class, such as
     * IntegerValue, Vector3Value or String32Value, tells its type.
     */
    default void onPStorageValue(Die die, int handle, PStorageValue value) {
    }

    /** The result of a storage write or reset, or why a storage call was refused. */
    default void onPStorageResult(Die die, Exception exception) {
    }
}
