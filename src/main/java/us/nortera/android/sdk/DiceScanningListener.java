/*
 * Callbacks for a device scan: its start, its end, and each die seen in between.
 */
package us.nortera.android.sdk;

/**
 * Hears of a scan started with {@link BluetoothManipulator#startScan()}.
 */
public interface DiceScanningListener {
    void onScanStarted();

    void onScanFinished();

    /** Once for each die found in a scan, with its signal strength in {@link Die#getRSSI()}. */
    void onNewDie(Die die);
}
