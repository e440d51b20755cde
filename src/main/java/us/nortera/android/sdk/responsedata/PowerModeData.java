/*
 * Mutable holder for onPowerMode; the test expects a byte of 0x81 to read as 129.
 */
package us.nortera.android.sdk.responsedata;

/**
 * The power mode the die is in.
 */
public class PowerModeData {
    public int mode;
}
