/*
 * Mutable holder for onTap, filled by TapReadoutsHandler from one timestamp and three signed
 * shorts.
 */
package us.nortera.android.sdk.responsedata;

/**
 * One tap, with the acceleration it gave on each axis.
 */
public class TapData {
    public int timestamp;
    public int x;
    public int y;
    public int z;
}
