/*
 * Decodes a roll frame into RollData and hands it to DiceEventDispatcher. FACTORY creates and
 * parses instances. onReadComplete dispatches the stored data. onReadResult adds a
 * DieCommunicationException with the code for a nonzero result. requestData asks for the roll
 * source.
 */
package app.dice.link;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DiceEventDispatcher;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.RollData;

public class RollPacket extends EmptyResponse {

	/** Log tag of this class */
	@SuppressWarnings("unused")
	private final static String TAG = RollPacket.class.getSimpleName();
	/** The roll data represented by this packet */
	private RollData rollData;
	
	/** Factory of roll packets */
	public static final PacketFactory<RollPacket> FACTORY = new PacketFactory<RollPacket>() {
		
		@Override
		public RollPacket parse(Die die, byte[] data) {
			RollPacket response = new RollPacket();
			response.parse(die, data);
			return response;
		}

		@Override
		public RollPacket create() {
			return new RollPacket();
		}
	};

	
	@Override
	public ByteBuffer parse(Die die, byte[] data) {
		ByteBuffer buf = ByteBuffer.wrap(data);
		RollData result = new RollData();
		
		// Bytes 0 to 3 hold the timestamp, least significant first: 10 27 00 00 gives 10000.
		result.timestamp = (buf.get() & 0xFF) | ((buf.get() & 0xFF) << 8) |
					 ((buf.get() & 0xFF) << 16) | ((buf.get() & 0xFF) << 24);
		
		// Bytes 4 and 5 hold the duration, least significant first: E8 03 gives 1000, with a range
		// of 0 to 65535.
		result.duration = (buf.get() & 0xFF) | ((buf.get() & 0xFF) << 8);

		// Bytes 6 and 7 are single unsigned bytes, flags and then face. A frame needs eight bytes,
		// or BufferUnderflowException is thrown.
		result.flags = (buf.get() & 0xFF);
		result.face = (buf.get() & 0xFF);
		
		rollData = result;
		
		// Returned positioned after the eighth byte.
		return buf;
	}


	@Override
	public void onReadComplete(Die die) {
		DiceEventDispatcher.dispatch(die, rollData, null);
	}

	@Override
	public void onReadResult(Die die, int result) {
		if ( result == 0 ) {
			DiceEventDispatcher.dispatch(die, rollData, null);
		} else {
			DiceEventDispatcher.dispatch(die, rollData, new DieCommunicationException(
					"Read failed", result));
		}
		
	}

	@Override
	public void requestData(Die die, int expectedPackets) {
		DiceEventDispatcher.requestData(die, expectedPackets, Constants.DataSource.DATA_SOURCE_ROLL);
	}
}
