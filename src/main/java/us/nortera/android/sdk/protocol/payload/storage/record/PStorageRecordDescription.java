/*
 * Immutable description of one storage record; it is decoded from ten bytes and queried through
 * single-bit flag tests.
 */
package us.nortera.android.sdk.protocol.payload.storage.record;

import java.nio.ByteBuffer;

/**
 * What the die reports of one record: its value type (one byte, as in PStorageValue), its flags
 * (one byte: 1 readable, 2 writable, 4 has a minimum, 8 has a maximum), then its minimum and
 * maximum, 32-bit signed each, low byte first.
 */
public class PStorageRecordDescription {
    private final int type;
    private final int flags;
    private final int minValue;
    private final int maxValue;

    public PStorageRecordDescription(int type, int flags, int minValue, int maxValue) {
        this.type = type;
        this.flags = flags;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public static PStorageRecordDescription read(ByteBuffer in) {
        // Java evaluates arguments left to right, so the fields are taken in the order type,
        // flags, min, max; the & 0xFF keeps the two byte fields in 0 to 255.
        return new PStorageRecordDescription(in.get() & 0xFF, in.get() & 0xFF, in.getInt(),
                in.getInt());
    }

    public int getType() {
        return type;
    }

    /**
     * Each check tests one bit; for example, flags 0x0B (1+2+8) means readable, writable and has a
     * maximum, but has no minimum.
     */
    public boolean isReadable() {
        return (flags & 1) != 0;
    }

    public boolean isWritable() {
        return (flags & 2) != 0;
    }

    public boolean hasMinValue() {
        return (flags & 4) != 0;
    }

    public boolean hasMaxValue() {
        return (flags & 8) != 0;
    }

    /**
     * Returned as read even when hasMinValue is false, so check that flag first.
     */
    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }
}
