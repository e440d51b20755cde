/*
 * Unlike PacketFactory, parse here receives the header bytes as well.
 */
package app.dice.link;

import us.nortera.android.sdk.Die;

/**
 * Reads a whole frame (kind, code, payload) into a packet.
 */
public interface PacketParser<T extends DieCommand> {
	T parse(Die die, byte[] message);
}
