/*
 * Parses the statistics payload into a DiceStatisticsData that dispatch hands on once a read
 * completes. With a null source, any requestData call forwards null as the source.
 */
package app.dice.link;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceEventDispatcher;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.responsedata.DiceStatisticsData;

/**
 * Roll statistics (code 267), read only.
 * Payload: the rolls in all (4 bytes), the number of faces n (1 byte), then n counts of the rolls
 * that ended on each face (4 bytes each), low byte first.
 */
public class DiceStatisticsHandler extends ReadoutHandler {
	public static final PacketFactory<DiceStatisticsHandler> FACTORY =
			factory(DiceStatisticsHandler::new);

	private DiceStatisticsData data;

	public DiceStatisticsHandler() {
		// statistics are read, never subscribed to
		super(null);
	}

	@Override
	public ByteBuffer parse(Die die, byte[] payload) {
		ByteBuffer buf = super.parse(die, payload);
		DiceStatisticsData result = new DiceStatisticsData();
		result.rolls = buf.getInt();
		// The face count is one unsigned byte, so at most 255 counters follow. With 6 faces the
		// payload must hold 4 + 1 + 6 × 4 = 29 bytes, or getInt throws BufferUnderflowException.
		result.faceRolls = new int[buf.get() & 0xFF];
		for (int i = 0; i < result.faceRolls.length; i++) {
			result.faceRolls[i] = buf.getInt();
		}
		data = result;
		return buf;
	}

	@Override
	void dispatch(Die die, Exception exception) {
		DiceEventDispatcher.dispatch(die, data, exception);
	}
}
