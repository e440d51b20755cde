/*
 * Builds the frame for a single read of one code: the read kind, the code and an empty payload.
 */
package app.dice.link;

import java.nio.ByteBuffer;

/**
 * A read of one code; the die answers with a read result.
 */
public class SimpleRequest extends DieCommand {
	private final int code;

	public SimpleRequest(int code) {
		this.code = code;
	}

	@Override
	public ByteBuffer serialize() {
		return frame(KIND_READ, code, new byte[0]);
	}
}
