/*
 * Single-byte payload telling the die from which handle to report. The cast keeps the low 8 bits,
 * so handles above 255 wrap.
 */
package app.dice.link;

import java.nio.ByteBuffer;

/**
 * Payload of the storage initialization: the first handle to report (1 byte).
 */
public class PStorageInitPayload extends DieCommand {
	private final int firstHandle;

	public PStorageInitPayload(int firstHandle) {
		this.firstHandle = firstHandle;
	}

	@Override
	public ByteBuffer serialize() {
		return ByteBuffer.wrap(new byte[] { (byte) firstHandle });
	}
}
