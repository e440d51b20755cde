/*
 * Writes the mode index as one byte, so only its low 8 bits are sent, and passes the die's write
 * result state to dispatchSettingResult. The no-argument constructor serves FACTORY, whose packets
 * parse no fields from the payload.
 */
package app.dice.link;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceEventDispatcher;
import us.nortera.android.sdk.Die;

/**
 * Code 517, the die's mode. Payload: the mode's index (1 byte). The die's write result goes to
 * the listeners.
 */
public class SetModePayload extends EmptyResponse {
	public static final PacketFactory<SetModePayload> FACTORY = factory(SetModePayload::new);

	private final int mode;

	SetModePayload() {
		this(0);
	}

	public SetModePayload(int mode) {
		this.mode = mode;
	}

	@Override
	public ByteBuffer serialize() {
		return ByteBuffer.wrap(new byte[] { (byte) mode });
	}

	@Override
	public void onState(Die die, int state) {
		DiceEventDispatcher.dispatchSettingResult(die, state);
	}
}
