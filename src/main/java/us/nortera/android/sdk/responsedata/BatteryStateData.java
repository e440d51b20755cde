/*
 * Mutable holder for onBatteryState; the test expects a level byte of 0xFF to read as 255.
 */
package us.nortera.android.sdk.responsedata;

/**
 * The battery: its state (0 discharging, 1 charging, 2 full) and its charge in percent.
 */
public class BatteryStateData {
    public int state;
    public int level;
}
