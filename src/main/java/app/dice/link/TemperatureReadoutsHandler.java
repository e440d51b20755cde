/*
 * Decodes a temperature event into a TemperatureData and keeps it until dispatch passes it to
 * onTemperature.
 */
package app.dice.link;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceEventDispatcher;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.TemperatureData;

/**
 * Temperature readouts (code 260).
 * Payload: timestamp (4 bytes), then the temperature in hundredths of a degree Celsius (2 bytes,
 * signed), low byte first.
 */
public class TemperatureReadoutsHandler extends ReadoutHandler {
	public static final PacketFactory<TemperatureReadoutsHandler> FACTORY =
			factory(TemperatureReadoutsHandler::new);

	/**
	 * Shared between parse and dispatch; it holds the last successful parse, or null before the
	 * first one.
	 */
	private TemperatureData data;

	public TemperatureReadoutsHandler() {
		super(Constants.DataSource.DATA_SOURCE_TEMPERATURE);
	}

	@Override
	public ByteBuffer parse(Die die, byte[] payload) {
		ByteBuffer buf = super.parse(die, payload);
		TemperatureData result = new TemperatureData();
		result.timestamp = buf.getInt();
		// getShort is signed, so the bytes 0C FE give -500 (-5.00 degrees), and the int field
		// keeps the sign.
		result.temperature = buf.getShort();
		data = result;
		return buf;
	}

	@Override
	void dispatch(Die die, Exception exception) {
		DiceEventDispatcher.dispatch(die, data, exception);
	}
}
