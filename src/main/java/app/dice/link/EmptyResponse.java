/*
 * Default packet. Its parse treats the bytes as a bare payload read little-endian from byte 0,
 * unlike DieCommand.parse, which skips a three-byte header. Because the entry points chain on, a
 * subclass can override just onReadResult, requestData or onReadComplete and still be reached from
 * onStatus, onMode or execute.
 */
package app.dice.link;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Supplier;

import us.nortera.android.sdk.Die;

/**
 * The payload of one code, and the hooks that the frame kinds call on it: a read result calls
 * onStatus, which hands on to onReadResult; a write result calls onState; a subscription result
 * calls onMode, which hands on to requestData; an event calls execute, which hands on to
 * onReadComplete. Each hook does nothing unless a subclass overrides it.
 */
public class EmptyResponse extends DieCommand {

	/** A factory that parses a payload into a new packet made by maker. */
	static <T extends EmptyResponse> PacketFactory<T> factory(final Supplier<T> maker) {
		// Each parse builds a new packet, so no parsed state is shared between frames; create
		// returns an unparsed one for sending.
		return new PacketFactory<T>() {
			@Override
			public T parse(Die die, byte[] payload) {
				T packet = maker.get();
				packet.parse(die, payload);
				return packet;
			}

			@Override
			public T create() {
				return maker.get();
			}
		};
	}

	/** Payloads are parsed from their first byte. */
	@Override
	public ByteBuffer parse(Die die, byte[] payload) {
		return ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
	}

	public void onStatus(Die die, int status) {
		onReadResult(die, status);
	}

	public void onState(Die die, int state) {
	}

	public void onMode(Die die, int mode) {
		requestData(die, mode);
	}

	@Override
	public void execute(Die die) {
		onReadComplete(die);
	}

	public void onReadComplete(Die die) {
	}

	public void onReadResult(Die die, int result) {
	}

	public void requestData(Die die, int expectedPackets) {
	}
}
