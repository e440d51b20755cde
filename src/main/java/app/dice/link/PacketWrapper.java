/*
 * Frames any payload packet as a write. SetModePayload(2) under code 517 (0x0205) serializes to 01
 * 05 02 02.
 */
package app.dice.link;

import java.nio.ByteBuffer;

/**
 * A write of one code carrying the serialized payload; the die answers with a write result.
 */
public class PacketWrapper extends DieCommand {
	private final int code;
	private final DieCommand payload;

	public PacketWrapper(int code, DieCommand payload) {
		this.code = code;
		this.payload = payload;
	}

	@Override
	public ByteBuffer serialize() {
		return frame(KIND_WRITE, code, payload.serialize().array());
	}
}
