/*
 * Integer record value; writeData adds four bytes after the type byte that PStorageValue.write
 * puts first, in the byte order of the buffer handed in.
 */
package us.nortera.android.sdk.protocol.payload.storage.record;

import java.nio.ByteBuffer;

/**
 * A 32-bit signed integer record value.
 */
public class IntegerValue extends PStorageValue {
    public final int value;

    public IntegerValue(int value) {
        this.value = value;
    }

    @Override
    public int getType() {
        return TYPE_INTEGER;
    }

    @Override
    protected void writeData(ByteBuffer out) {
        out.putInt(value);
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
