/*
 * Single-byte payload naming the record to read. PStorageCommand puts the operation byte in front
 * of it.
 */
package app.dice.link;

import java.nio.ByteBuffer;

/**
 * Payload of a storage read: the record's handle (1 byte).
 */
public class PStorageReadPayload extends DieCommand {
	private final int handle;

	public PStorageReadPayload(int handle) {
		this.handle = handle;
	}

	@Override
	public ByteBuffer serialize() {
		return ByteBuffer.wrap(new byte[] { (byte) handle });
	}
}
