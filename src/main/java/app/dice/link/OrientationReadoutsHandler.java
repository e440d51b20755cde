/*
 * Parses an orientation payload into OrientationData kept in data for dispatch. The payload must
 * hold 10 bytes, four for the timestamp and two for each angle, or a getShort throws
 * BufferUnderflowException. Angles are signed, so 0x4C 0xFF reads as -180.
 */
package app.dice.link;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceEventDispatcher;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.OrientationData;

/**
 * Orientation readouts in degrees (code 263).
 * Payload: timestamp (4 bytes), then roll, pitch and yaw (2 bytes each, signed), all low byte first.
 */
public class OrientationReadoutsHandler extends ReadoutHandler {
	public static final PacketFactory<OrientationReadoutsHandler> FACTORY =
			factory(OrientationReadoutsHandler::new);

	private OrientationData data;

	public OrientationReadoutsHandler() {
		super(Constants.DataSource.DATA_SOURCE_ORIENTATION);
	}

	@Override
	public ByteBuffer parse(Die die, byte[] payload) {
		// The buffer is little-endian and starts at the first payload byte.
		ByteBuffer buf = super.parse(die, payload);
		OrientationData result = new OrientationData();
		result.timestamp = buf.getInt();
		result.roll = buf.getShort();
		result.pitch = buf.getShort();
		result.yaw = buf.getShort();
		data = result;
		return buf;
	}

	@Override
	void dispatch(Die die, Exception exception) {
		DiceEventDispatcher.dispatch(die, data, exception);
	}
}
