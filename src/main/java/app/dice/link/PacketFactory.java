/*
 * parse takes a payload already past the frame header, while create returns a blank packet for
 * sending.
 */
package app.dice.link;

import us.nortera.android.sdk.Die;

/**
 * Reads the payload of one code into its packet, or makes an empty one.
 */
public interface PacketFactory<T extends DieCommand> {
	T parse(Die die, byte[] payload);

	T create();
}
