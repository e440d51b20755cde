/*
 * Serves both directions of the LED code. Built with a LedBlinkAnimation, it serializes that
 * animation for a write; made by FACTORY, it parses an LED state event into data. A write result
 * reaches onState and goes to dispatchAnimationResult, while events and read answers go through
 * ReadoutHandler to dispatch with the LED state data.
 */
package app.dice.link;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import us.nortera.android.sdk.DiceEventDispatcher;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.LedStateData;

/**
 * Code 266, LED animations and the LED state.
 * Written: the animation id (4 bytes), priority (1), repetitions (1), the number of channels
 * (1); per channel its LED mask (4) and number of steps (1); per step its type (1), red, green
 * and blue (1 each) and duration in frames (2). The die answers with a write result.
 * Events: timestamp (4 bytes), the animation id (4) and its state (1: 1 started, 0 ended).
 * All low byte first.
 */
public class LedAnimationPacket extends ReadoutHandler {
	public static final PacketFactory<LedAnimationPacket> FACTORY =
			factory(LedAnimationPacket::new);

	private LedBlinkAnimation animation;
	private LedStateData data;

	/**
	 * Packets made this way have no animation and serve only for parsing.
	 */
	public LedAnimationPacket() {
		this(null);
	}

	public LedAnimationPacket(LedBlinkAnimation animation) {
		super(Constants.DataSource.DATA_SOURCE_LED_STATE);
		this.animation = animation;
	}

	@Override
	public ByteBuffer serialize() {
		// A 1024-byte scratch buffer, trimmed at the end to what was written. One channel of two
		// steps fills 7 + 5 + 2 × 6 = 24 bytes.
		ByteBuffer out = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
		out.putInt(animation.id).put((byte) animation.priority)
				.put((byte) animation.repetitions).put((byte) animation.channels.length);
		for (LedAnimationChannel channel : animation.channels) {
			out.putInt(channel.ledMask).put((byte) channel.steps.length);
			for (LedAnimationStep step : channel.steps) {
				// Each value keeps only its low bits: one byte per colour, two for the duration.
				out.put((byte) step.type).put((byte) step.r).put((byte) step.g)
						.put((byte) step.b).putShort((short) step.duration);
			}
		}
		return ByteBuffer.wrap(Arrays.copyOf(out.array(), out.position()));
	}

	@Override
	public ByteBuffer parse(Die die, byte[] payload) {
		ByteBuffer buf = super.parse(die, payload);
		LedStateData result = new LedStateData();
		result.timestamp = buf.getInt();
		result.animationId = buf.getInt();
		result.state = buf.get() & 0xFF;
		data = result;
		return buf;
	}

	@Override
	public void onState(Die die, int state) {
		DiceEventDispatcher.dispatchAnimationResult(die, state);
	}

	@Override
	void dispatch(Die die, Exception exception) {
		DiceEventDispatcher.dispatch(die, data, exception);
	}
}
