/*
 * Builds a subscribe frame for one code, whose single payload byte switches that code's events on
 * or off.
 */
package app.dice.link;

import java.nio.ByteBuffer;

/**
 * Turns the events of one code on or off. Payload: one byte, 1 on and 0 off. The die answers
 * with a subscription result whose byte is its status, 0 when done.
 */
public class SubscriptionRequest extends DieCommand {
	private final int code;
	private final boolean on;

	public SubscriptionRequest(int code, boolean on) {
		this.code = code;
		this.on = on;
	}

	@Override
	public ByteBuffer serialize() {
		// true is written as 1 and false as 0, the only two values this payload ever carries.
		return frame(KIND_SUBSCRIBE, code, new byte[] { (byte) (on ? 1 : 0) });
	}
}
