/*
 * String record value with a one-byte length prefix; writing caps the string at 32 bytes of UTF-8.
 */
package us.nortera.android.sdk.protocol.payload.storage.record;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A string record value of up to 32 bytes of UTF-8: its length (one byte), then the bytes. A
 * longer string is cut to its first 32 bytes.
 */
public class String32Value extends PStorageValue {
    public static final int MAX_BYTES = 32;

    public final String value;

    public String32Value(String value) {
        this.value = value;
    }

    @Override
    public int getType() {
        return TYPE_STRING32;
    }

    @Override
    protected void writeData(ByteBuffer out) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // A 40-byte string is cut to its first 32 bytes, so 33 bytes follow the type byte: the
        // length 32, then the data.
        bytes = Arrays.copyOf(bytes, Math.min(bytes.length, MAX_BYTES));
        out.put((byte) bytes.length).put(bytes);
    }

    static String32Value readData(ByteBuffer in) {
        // The length byte is read unsigned, from 0 to 255; if fewer bytes remain than that, in.get
        // throws a BufferUnderflowException.
        byte[] bytes = new byte[in.get() & 0xFF];
        in.get(bytes);
        return new String32Value(new String(bytes, StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return value;
    }
}
