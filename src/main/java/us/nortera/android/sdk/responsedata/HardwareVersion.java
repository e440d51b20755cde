/*
 * Immutable major and minor numbers; toString joins them with a dot, so 2 and 1 give "2.1".
 */
package us.nortera.android.sdk.responsedata;

/**
 * Version of the die's hardware.
 */
public class HardwareVersion {
    public final int major;
    public final int minor;

    public HardwareVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
