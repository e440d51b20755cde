/*
 * Mutable holder for onTemperature; a temperature of -500 means -5.00 degrees Celsius.
 */
package us.nortera.android.sdk.responsedata;

/**
 * The die's temperature in hundredths of a degree Celsius.
 */
public class TemperatureData {
    public int timestamp;
    public int temperature;
}
