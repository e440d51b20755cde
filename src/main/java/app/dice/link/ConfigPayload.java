/*
 * Base of the sensor configuration writes. Subclasses pass their source and raw bytes, serialize
 * wraps those bytes unchanged, and the write result state reaching onState is forwarded to
 * requestData together with that source.
 */
package app.dice.link;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceEventDispatcher;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.constants.Constants;

/**
 * The configuration of a data source; writing it subscribes the die to that source. The die's
 * write result goes to the listeners with the source.
 */
abstract class ConfigPayload extends EmptyResponse {
	private final Constants.DataSource source;
	private final byte[] payload;

	ConfigPayload(Constants.DataSource source, byte... payload) {
		this.source = source;
		this.payload = payload;
	}

	@Override
	public ByteBuffer serialize() {
		// ByteBuffer.wrap shares the array, so every call returns a buffer over the same bytes.
		return ByteBuffer.wrap(payload);
	}

	@Override
	public void onState(Die die, int state) {
		DiceEventDispatcher.requestData(die, state, source);
	}
}
