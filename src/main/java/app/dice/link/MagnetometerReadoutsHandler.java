/*
 * Parses a magnetometer payload into MagnetometerData stored in data. ReadoutHandler calls
 * dispatch once the read or event completes, so the last parse wins. Axes are signed two-byte
 * values, so 0x00 0x80, read low byte first, is -32768.
 */
package app.dice.link;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceEventDispatcher;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.MagnetometerData;

/**
 * Magnetometer readouts (code 258).
 * Payload: timestamp (4 bytes), then x, y and z (2 bytes each, signed), all low byte first.
 */
public class MagnetometerReadoutsHandler extends ReadoutHandler {
	public static final PacketFactory<MagnetometerReadoutsHandler> FACTORY =
			factory(MagnetometerReadoutsHandler::new);

	private MagnetometerData data;

	public MagnetometerReadoutsHandler() {
		super(Constants.DataSource.DATA_SOURCE_MAGNETOMETER);
	}

	@Override
	public ByteBuffer parse(Die die, byte[] payload) {
		// Reading starts at payload byte 0, low byte first.
		ByteBuffer buf = super.parse(die, payload);
		MagnetometerData result = new MagnetometerData();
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
