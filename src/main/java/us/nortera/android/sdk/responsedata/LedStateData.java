/*
 * Mutable holder for onLedState; the test decodes the bytes 47 1C 00 00 into animationId 7239.
 */
package us.nortera.android.sdk.responsedata;

/**
 * A change of the LED animation: its id and whether it started (1) or ended (0).
 */
public class LedStateData {
    public int timestamp;
    public int animationId;
    public int state;
}
