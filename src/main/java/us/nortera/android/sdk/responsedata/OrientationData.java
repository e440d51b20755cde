/*
 * Mutable holder for onOrientation; the test fills roll, pitch and yaw from signed 16-bit values.
 */
package us.nortera.android.sdk.responsedata;

/**
 * The orientation of the die in degrees.
 */
public class OrientationData {
    public int timestamp;
    public int roll;
    public int pitch;
    public int yaw;
}
