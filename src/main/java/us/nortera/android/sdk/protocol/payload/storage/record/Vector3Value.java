/*
 * Record value that wraps a Vector3 and writes it as three ints.
 */
package us.nortera.android.sdk.protocol.payload.storage.record;

import java.nio.ByteBuffer;

/**
 * A three-component record value: x, y and z, each 32-bit signed.
 */
public class Vector3Value extends PStorageValue {
    public final Vector3 value;

    public Vector3Value(Vector3 value) {
        this.value = value;
    }

    @Override
    public int getType() {
        return TYPE_VECTOR3;
    }

    @Override
    protected void writeData(ByteBuffer out) {
        // Writes twelve bytes, x then y then z, the same order in which PStorageValue.read takes
        // them back.
        out.putInt(value.x).putInt(value.y).putInt(value.z);
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
