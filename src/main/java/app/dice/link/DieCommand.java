/*
 * Handles the frame header shared by all packets. parse reads the kind and code of a received
 * frame and leaves the buffer at the payload, while frame builds an outgoing frame from kind, code
 * and payload bytes. Subclasses override serialize and execute; the defaults send nothing and do
 * nothing.
 */
package app.dice.link;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import us.nortera.android.sdk.Die;

/**
 * A packet to or from the die. A frame holds the kind (one byte), the 16-bit code, low byte
 * first, and then the payload; multi-byte numbers are low byte first everywhere.
 */
public class DieCommand {
	/** Kinds of frame the SDK sends; the die answers them with kinds 2, 4 and 6. */
	public static final int KIND_WRITE = 1;
	public static final int KIND_READ = 3;
	public static final int KIND_SUBSCRIBE = 5;

	protected boolean failed;
	private int type;
	private byte[] bytes;

	/** The code of the packet, read from the frame header. */
	public int getType() {
		return type;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * Reads the header of a whole frame and returns the buffer placed at the payload.
	 */
	public ByteBuffer parse(Die die, byte[] message) {
		ByteBuffer buffer = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
		// The kind byte is skipped; only the code is kept.
		buffer.get();
		// The mask keeps codes above 32767 positive, so a raw 0x8001 reads as 32769.
		type = buffer.getShort() & 0xFFFF;
		return buffer;
	}

	/** The bytes this packet puts on the wire, in a buffer of exactly that size. */
	public ByteBuffer serialize() {
		return ByteBuffer.allocate(0);
	}

	public void execute(Die die) {
	}

	static ByteBuffer frame(int kind, int code, byte[] payload) {
		// Three header bytes plus the payload: kind 1 and code 520 (0x0208) with a two-byte
		// payload give 01 08 02 followed by the two payload bytes. The returned buffer is left
		// positioned at its end, so callers read it through array().
		ByteBuffer out = ByteBuffer.allocate(3 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
		out.put((byte) kind).putShort((short) code).put(payload);
		return out;
	}
}
