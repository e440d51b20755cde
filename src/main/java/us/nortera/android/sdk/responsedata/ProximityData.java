/*
 * Mutable holder of a timestamp and one readout for each face.
 */
package us.nortera.android.sdk.responsedata;

/**
 * One capacitive proximity readout a face.
 */
public class ProximityData {
    public int timestamp;
    public int[] readouts;
}
