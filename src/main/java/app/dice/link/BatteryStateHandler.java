/*
 * Reads a battery payload into a BatteryStateData kept in data until ReadoutHandler's hooks call
 * dispatch, so listeners receive whatever was parsed last.
 */
package app.dice.link;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceEventDispatcher;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.BatteryStateData;

/**
 * Battery state (code 516).
 * Payload: the state (1 byte: 0 discharging, 1 charging, 2 full), then the charge in percent
 * (1 byte).
 */
public class BatteryStateHandler extends ReadoutHandler {
	public static final PacketFactory<BatteryStateHandler> FACTORY =
			factory(BatteryStateHandler::new);

	private BatteryStateData data;

	public BatteryStateHandler() {
		super(Constants.DataSource.DATA_SOURCE_BATTERY);
	}

	@Override
	public ByteBuffer parse(Die die, byte[] payload) {
		ByteBuffer buf = super.parse(die, payload);
		BatteryStateData result = new BatteryStateData();
		// Masking with 0xFF reads both bytes unsigned, so a raw 0xC8 gives 200 instead of -56.
		result.state = buf.get() & 0xFF;
		result.level = buf.get() & 0xFF;
		data = result;
		return buf;
	}

	@Override
	void dispatch(Die die, Exception exception) {
		DiceEventDispatcher.dispatch(die, data, exception);
	}
}
