/*
 * Mutable holder for onTouch; each mask has one bit per face, set in current_state_mask where a
 * face is touched and in change_mask where its state changed.
 */
package us.nortera.android.sdk.responsedata;

/**
 * Which faces are touched, and which changed since the last readout (one bit a face).
 */
public class TouchData {
    public int timestamp;
    public int current_state_mask;
    public int change_mask;
}
