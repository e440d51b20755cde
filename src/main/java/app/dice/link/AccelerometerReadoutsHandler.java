/*
 * Turns one accelerometer payload into an AccelerometerData held in data, which dispatch hands to
 * the listeners when ReadoutHandler's hooks fire, so parse must run before any hook. The payload
 * needs 10 bytes, or a read throws BufferUnderflowException. Axis values are signed, so the bytes
 * 0xFF 0xFF read as -1, not 65535.
 */
package app.dice.link;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceEventDispatcher;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.AccelerometerData;

/**
 * Accelerometer readouts (code 259).
 * Payload: timestamp (4 bytes), then x, y and z (2 bytes each, signed), all low byte first.
 */
public class AccelerometerReadoutsHandler extends ReadoutHandler {
	public static final PacketFactory<AccelerometerReadoutsHandler> FACTORY =
			factory(AccelerometerReadoutsHandler::new);

	private AccelerometerData data;

	public AccelerometerReadoutsHandler() {
		super(Constants.DataSource.DATA_SOURCE_ACCELEROMETER);
	}

	@Override
	public ByteBuffer parse(Die die, byte[] payload) {
		// The buffer is little-endian and starts at the payload's first byte.
		ByteBuffer buf = super.parse(die, payload);
		AccelerometerData result = new AccelerometerData();
		result.timestamp = buf.getInt();
		result.x = buf.getShort();
		result.y = buf.getShort();
		result.z = buf.getShort();
		data = result;
		return buf;
	}

	@Override
	void dispatch(Die die, Exception exception) {
		DiceEventDispatcher.dispatch(die, data, exception);
	}
}
