/*
 * Mutable holder handed to onRoll; flags is a raw value that no code here decodes.
 */
package us.nortera.android.sdk.responsedata;

/**
 * One roll: when it ended (ms), how long it took (ms), its flags and the face on top.
 */
public class RollData {
    public int timestamp;
    public int duration;
    public int flags;
    public int face;
}
