/*
 * Decodes a face frame into FaceData and hands it to DiceEventDispatcher. FACTORY builds instances
 * and runs parse, which stores faceData. The read callbacks later dispatch that data, with a
 * DieCommunicationException carrying the code when onReadResult gets a nonzero result.
 */
package app.dice.link;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DiceEventDispatcher;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.FaceData;

public class FacePacket extends EmptyResponse {

	/** Log tag of this class */
	@SuppressWarnings("unused")
	private final static String TAG = FacePacket.class.getSimpleName();
	/** The face data represented by this packet */
	private FaceData faceData;
	
	/** Factory of face packets */
	public static final PacketFactory<FacePacket> FACTORY = new PacketFactory<FacePacket>() {
		
		@Override
		public FacePacket parse(Die die, byte[] data) {
			FacePacket response = new FacePacket();
			response.parse(die, data);
			return response;
		}

		@Override
		public FacePacket create() {
			return new FacePacket();
		}
	};

	
	@Override
	public ByteBuffer parse(Die die, byte[] data) {
		ByteBuffer buf = ByteBuffer.wrap(data);
		FaceData result = new FaceData();
		
		// Four bytes from the start of data, least significant first: bytes 10 27 00 00 give
		// 0x2710 = 10000. A top byte of 0x80 or more makes the int negative.
		result.timestamp = (buf.get() & 0xFF) | ((buf.get() & 0xFF) << 8) |
				((buf.get() & 0xFF) << 16) | ((buf.get() & 0xFF) << 24);
		// The fifth byte as an unsigned value, 0 to 255. Data shorter than five bytes throws
		// BufferUnderflowException.
		result.face = buf.get() & 0xFF;
		
		faceData = result;
		
		// Returned with its position just past the five bytes read.
		return buf;
	}


	@Override
	public void onReadComplete(Die die) {
		DiceEventDispatcher.dispatch(die, faceData, null);
	}
	
	@Override
	public void onReadResult(Die die, int result) {
		if ( result == 0 ) {
			DiceEventDispatcher.dispatch(die, faceData, null);
		} else {
			DiceEventDispatcher.dispatch(die, faceData, new DieCommunicationException(
					"Read failed", result));
		}
		
	}

	@Override
	public void requestData(Die die, int expectedPackets) {
		DiceEventDispatcher.requestData(die, expectedPackets, Constants.DataSource.DATA_SOURCE_FACE);
	}
}
