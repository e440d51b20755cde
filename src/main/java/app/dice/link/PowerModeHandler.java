/*
 * Reads the mode byte unsigned into a PowerModeData kept until ReadoutHandler's hooks call
 * dispatch, so a raw 0xFF becomes 255. Subscription answers go to requestData with
 * DATA_SOURCE_POWER_MODE.
 */
package app.dice.link;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceEventDispatcher;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.PowerModeData;

/**
 * Power mode (code 515). Payload: the mode (1 byte).
 */
public class PowerModeHandler extends ReadoutHandler {
	public static final PacketFactory<PowerModeHandler> FACTORY = factory(PowerModeHandler::new);

	private PowerModeData data;

	public PowerModeHandler() {
		super(Constants.DataSource.DATA_SOURCE_POWER_MODE);
	}

	@Override
	public ByteBuffer parse(Die die, byte[] payload) {
		ByteBuffer buf = super.parse(die, payload);
		PowerModeData result = new PowerModeData();
		result.mode = buf.get() & 0xFF;
		data = result;
		return buf;
	}

	@Override
	void dispatch(Die die, Exception exception) {
		DiceEventDispatcher.dispatch(die, data, exception);
	}
}
