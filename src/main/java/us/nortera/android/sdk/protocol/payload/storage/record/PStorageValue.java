/*
 * Base class of the typed storage values; write and the static read together form the wire codec,
 * and both turn on the leading type byte.
 */
package us.nortera.android.sdk.protocol.payload.storage.record;

import java.nio.ByteBuffer;

/**
 * A value of a storage record. On the wire: its type (one byte: 0 integer, 1 vector, 2 string),
 * then its data, low byte first.
 */
public abstract class PStorageValue {
    public static final int TYPE_INTEGER = 0;
    public static final int TYPE_VECTOR3 = 1;
    public static final int TYPE_STRING32 = 2;

    public abstract int getType();

    protected abstract void writeData(ByteBuffer out);

    public void write(ByteBuffer out) {
        // The type byte must come first, because read chooses the subclass from it.
        out.put((byte) getType());
        writeData(out);
    }

    public static PStorageValue read(ByteBuffer in) {
        int type = in.get() & 0xFF;
        switch (type) {
            case TYPE_INTEGER:
                return new IntegerValue(in.getInt());
            case TYPE_VECTOR3:
                // Java evaluates arguments left to right, so the three ints become x, y and z in
                // that order.
                return new Vector3Value(new Vector3(in.getInt(), in.getInt(), in.getInt()));
            case TYPE_STRING32:
                return String32Value.readData(in);
            default:
                // Any other type byte, such as 3, stops parsing with an IllegalArgumentException.
                throw new IllegalArgumentException("Unknown value type " + type);
        }
    }
}
