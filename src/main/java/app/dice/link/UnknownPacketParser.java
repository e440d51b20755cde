/*
 * Turns a frame of an unrecognised kind into a plain DieCommand, through one shared instance that
 * holds no state.
 */
package app.dice.link;

import us.nortera.android.sdk.Die;

/**
 * Parser of frames whose kind has no parser: the header is read and the packet does nothing.
 */
final class UnknownPacketParser implements PacketParser<DieCommand> {
	static final UnknownPacketParser INSTANCE = new UnknownPacketParser();

	@Override
	public DieCommand parse(Die die, byte[] message) {
		DieCommand parsed = new DieCommand();
		// A malformed header does not escape: the runtime error is caught and the packet is marked
		// failed instead.
		try {
			parsed.parse(die, message);
		} catch (RuntimeException e) {
			parsed.failed = true;
		}
		return parsed;
	}
}
