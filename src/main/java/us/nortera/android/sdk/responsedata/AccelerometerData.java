/*
 * Mutable holder for onAccelerometer; the test expects x, y and z to be sign-extended from 16
 * bits.
 */
package us.nortera.android.sdk.responsedata;

/**
 * One accelerometer readout, signed, a value an axis.
 */
public class AccelerometerData {
    public int timestamp;
    public int x;
    public int y;
    public int z;
}
