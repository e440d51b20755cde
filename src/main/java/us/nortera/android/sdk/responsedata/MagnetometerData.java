/*
 * Mutable holder for onMagnetometer; its axes are signed, like the accelerometer's.
 */
package us.nortera.android.sdk.responsedata;

/**
 * One magnetometer readout, signed, a value an axis.
 */
public class MagnetometerData {
    public int timestamp;
    public int x;
    public int y;
    public int z;
}
