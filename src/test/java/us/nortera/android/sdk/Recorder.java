/*
 * Collects the calls of every SDK listener as named events in one list, so that tests can wait for
 * them across threads. Each hook calls add, which appends the event and wakes any waiters. take
 * removes the first event of a name, waiting until one appears or the 10 s deadline passes, while
 * has checks without waiting or removing. Because take removes what it returns, taking the same
 * name twice waits for two separate calls.
 */
package us.nortera.android.sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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

/** Records every listener call as an event: its name, its data and its exception. */
class Recorder implements DiceConnectionListener, DiceResponseListener, DiceScanningListener {
    /**
     * One listener call. Depending on the hook, data is the die, the payload or the data source,
     * and data or exception may be null.
     */
    static class Event {
        final String name;
        final Object data;
        final Exception exception;

        Event(String name, Object data, Exception exception) {
            this.name = name;
            this.data = data;
            this.exception = exception;
        }

        @Override
        public String toString() {
            return name + "(" + data + ", " + exception + ")";
        }
    }

    /**
     * Read and written only in synchronized methods, which also lets take wait on the same monitor
     * that add notifies.
     */
    private final List<Event> events = new ArrayList<>();

    synchronized void add(String name, Object data, Exception exception) {
        events.add(new Event(name, data, exception));
        // notifyAll wakes every waiting take, and each one rescans the list for its own name.
        notifyAll();
    }

    /** Waits up to 10 s for the first event of that name, and takes it. */
    synchronized Event take(String name) throws InterruptedException {
        // The deadline is fixed once, so wakeups for other names shorten the remaining wait
        // instead of restarting it.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Scans from the oldest event, so events of one name are taken in the order they were
            // added.
            for (Iterator<Event> it = events.iterator(); it.hasNext(); ) {
                Event event = it.next();
                if (event.name.equals(name)) {
                    // Removed through the iterator, so a later take of the same name finds the
                    // next event rather than this one.
                    it.remove();
                    return event;
                }
            }
            long left = end - System.currentTimeMillis();
            // The message lists the events that did arrive, which shows what came instead.
            if (left <= 0)
                throw new AssertionError("no " + name + " among " + events);
            // wait releases the monitor so that add can run. left is always positive here, since
            // wait(0) would block with no timeout.
            wait(left);
        }
    }

    synchronized boolean has(String name) {
        // Does not wait, so it tells only what has arrived by now.
        return events.stream().anyMatch(e -> e.name.equals(name));
    }

    /**
     * Each hook maps to one event name. The die is dropped except in the hooks where it is the
     * only data.
     */
    @Override public void onScanStarted() { add("scanStarted", null, null); }
    @Override public void onScanFinished() { add("scanFinished", null, null); }
    @Override public void onNewDie(Die die) { add("newDie", die, null); }
    @Override public void onConnectionEstablished(Die die) { add("established", die, null); }
    @Override public void onConnectionFailed(Die die, Exception reason) { add("failed", die, reason); }
    @Override public void onConnectionLost(Die die) { add("lost", die, null); }
    @Override public void onRoll(Die die, RollData data, Exception e) { add("roll", data, e); }
    @Override public void onFace(Die die, FaceData data, Exception e) { add("face", data, e); }
    @Override public void onTouch(Die die, TouchData data, Exception e) { add("touch", data, e); }
    @Override public void onProximity(Die die, ProximityData data, Exception e) { add("proximity", data, e); }
    @Override public void onAccelerometer(Die die, AccelerometerData data, Exception e) { add("accelerometer", data, e); }
    @Override public void onMagnetometer(Die die, MagnetometerData data, Exception e) { add("magnetometer", data, e); }
    @Override public void onOrientation(Die die, OrientationData data, Exception e) { add("orientation", data, e); }
    @Override public void onTap(Die die, TapData data, Exception e) { add("tap", data, e); }
    @Override public void onTemperature(Die die, TemperatureData data, Exception e) { add("temperature", data, e); }
    @Override public void onBatteryState(Die die, BatteryStateData data, Exception e) { add("battery", data, e); }
    @Override public void onPowerMode(Die die, PowerModeData data, Exception e) { add("powerMode", data, e); }
    @Override public void onLedState(Die die, LedStateData data, Exception e) { add("ledState", data, e); }
    @Override public void onDiceStatistics(Die die, DiceStatisticsData data, Exception e) { add("statistics", data, e); }
    /**
     * The data of a subscription event is the data source, which lets tests tell the results of
     * different subscriptions apart.
     */
    @Override public void onSubscriptionResult(Die die, Constants.DataSource source, Exception e) { add("subscription", source, e); }
    @Override public void onAnimationResult(Die die, Exception e) { add("animation", null, e); }
    @Override public void onSleepResult(Die die, Exception e) { add("sleep", null, e); }
    @Override public void onSettingResult(Die die, Exception e) { add("setting", null, e); }
    @Override public void onPStorageInitialized(Die die) { add("storageInitialized", die, null); }
    /**
     * The handle is not recorded; only the value is kept as data.
     */
    @Override public void onPStorageValue(Die die, int handle, PStorageValue value) { add("storageValue", value, null); }
    @Override public void onPStorageResult(Die die, Exception e) { add("storageResult", null, e); }
}
