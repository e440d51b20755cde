/*
 * Decodes a touch frame into TouchData, with a timestamp and two 32-bit masks, and hands it to
 * DiceEventDispatcher. FACTORY creates and parses instances. onReadComplete dispatches the stored
 * data. onReadResult attaches a DieCommunicationException with the code for a nonzero result.
 * requestData asks for the touch source.
 */
package app.dice.link;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DiceEventDispatcher;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.TouchData;

public class TouchPacket extends EmptyResponse {

	/** Log tag of this class */
	@SuppressWarnings("unused")
	private final static String TAG = TouchPacket.class.getSimpleName();
	/** The touch data represented by this packet */
	private TouchData touchData;
	
	/** Factory of touch packets */
	public static final PacketFactory<TouchPacket> FACTORY = new PacketFactory<TouchPacket>() {
		
		@Override
		public TouchPacket parse(Die die, byte[] data) {
			TouchPacket response = new TouchPacket();
			response.parse(die, data);
			return response;
		}

		@Override
		public TouchPacket create() {
			return new TouchPacket();
		}
	};

	
	@Override
	public ByteBuffer parse(Die die, byte[] data) {
		ByteBuffer buf = ByteBuffer.wrap(data);
		TouchData result = new TouchData();
		
		// Bytes 0 to 3, least significant first: 10 27 00 00 gives 10000.
		result.timestamp = (buf.get() & 0xFF) | ((buf.get() & 0xFF) << 8) |
					 ((buf.get() & 0xFF) << 16) | ((buf.get() & 0xFF) << 24);
		
		// Bytes 4 to 7 form the current-state mask: 05 00 00 00 gives 5, setting bits 0 and 2. A
		// set top bit makes the int negative.
		result.current_state_mask = (buf.get() & 0xFF) | ((buf.get() & 0xFF) << 8) |
				((buf.get() & 0xFF) << 16) | ((buf.get() & 0xFF) << 24);
		
		// Bytes 8 to 11 form the change mask, built the same way. Data shorter than twelve bytes
		// throws BufferUnderflowException.
		result.change_mask = (buf.get() & 0xFF) | ((buf.get() & 0xFF) << 8) |
				((buf.get() & 0xFF) << 16) | ((buf.get() & 0xFF) << 24);
		
		touchData = result;
		
		// Returned positioned after the twelfth byte.
		return buf;
	}


	@Override
	public void onReadComplete(Die die) {
		DiceEventDispatcher.dispatch(die, touchData, null);
	}

	@Override
	public void onReadResult(Die die, int result) {
		// A result of 0 counts as success; any other value is passed into the exception as the
		// failure code.
		if ( result == 0 ) {
			DiceEventDispatcher.dispatch(die, touchData, null);
		} else {
			DiceEventDispatcher.dispatch(die, touchData, new DieCommunicationException(
					"Read failed", result));
		}
		
	}

	@Override
	public void requestData(Die die, int expectedPackets) {
		DiceEventDispatcher.requestData(die, expectedPackets, Constants.DataSource.DATA_SOURCE_TOUCH);
	}
}
