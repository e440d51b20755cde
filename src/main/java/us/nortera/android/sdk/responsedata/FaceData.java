/*
 * Mutable holder of one top-face event: a timestamp and the face.
 */
package us.nortera.android.sdk.responsedata;

/**
 * The face on top of the die.
 */
public class FaceData {
    public int timestamp;
    public int face;
}
