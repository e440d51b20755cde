/*
 * Serializes the handle byte, then lets the PStorageValue write itself into a little-endian
 * scratch buffer, and returns a copy trimmed to the bytes written.
 */
package app.dice.link;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import us.nortera.android.sdk.protocol.payload.storage.record.PStorageValue;

/**
 * Payload of a storage write: the record's handle (1 byte), then the value as PStorageValue
 * writes it.
 */
public class PStorageWritePayload extends DieCommand {
	private final int handle;
	private final PStorageValue value;

	public PStorageWritePayload(int handle, PStorageValue value) {
		this.handle = handle;
		this.value = value;
	}

	@Override
	public ByteBuffer serialize() {
		ByteBuffer out = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		out.put((byte) handle);
		value.write(out);
		// A handle plus a 4-byte value gives 5 bytes.
		return ByteBuffer.wrap(Arrays.copyOf(out.array(), out.position()));
	}
}
