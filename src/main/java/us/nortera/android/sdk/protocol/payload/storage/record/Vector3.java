/*
 * Immutable triple of ints used by Vector3Value; toString prints, for example, "(1, -2, 3)".
 */
package us.nortera.android.sdk.protocol.payload.storage.record;

/**
 * Three signed 32-bit components.
 */
public class Vector3 {
    public final int x;
    public final int y;
    public final int z;

    public Vector3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
