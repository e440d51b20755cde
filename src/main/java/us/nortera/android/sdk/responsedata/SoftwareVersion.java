/*
 * Immutable three-part version; toString gives major.minor.build, so 1, 4 and 12 give "1.4.12".
 */
package us.nortera.android.sdk.responsedata;

/**
 * Version of the die's software.
 */
public class SoftwareVersion {
    public final int major;
    public final int minor;
    public final int build;

    public SoftwareVersion(int major, int minor, int build) {
        this.major = major;
        this.minor = minor;
        this.build = build;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + build;
    }
}
