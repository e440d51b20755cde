/*
 * Mutable holder for onDiceStatistics; faceRolls has one count for each face the die reports.
 */
package us.nortera.android.sdk.responsedata;

/**
 * Roll statistics of the die: the rolls in all and the rolls that ended on each face.
 */
public class DiceStatisticsData {
    public int rolls;
    public int[] faceRolls;
}
