/*
 * Decodes a proximity frame into ProximityData, with one readout per die face, and hands it to
 * DiceEventDispatcher. FACTORY creates and parses instances. onReadComplete dispatches the stored
 * data. onReadResult attaches a DieCommunicationException with the code when the result is
 * nonzero. requestData asks for the capacitive source.
 */
package app.dice.link;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DiceEventDispatcher;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.ProximityData;

public class ProximityPacket extends EmptyResponse {

	/** Log tag of this class */
	@SuppressWarnings("unused")
	private final static String TAG = ProximityPacket.class.getSimpleName();
	/** The proximity data represented by this packet */
	private ProximityData proximityData;
	
	/** Factory of proximity packets */
	public static final PacketFactory<ProximityPacket> FACTORY = new PacketFactory<ProximityPacket>() {
		
		@Override
		public ProximityPacket parse(Die die, byte[] data) {
			ProximityPacket response = new ProximityPacket();
			response.parse(die, data);
			return response;
		}

		@Override
		public ProximityPacket create() {
			return new ProximityPacket();
		}
	};

	
	@Override
	public ByteBuffer parse(Die die, byte[] data) {
		ByteBuffer buf = ByteBuffer.wrap(data);
		ProximityData result = new ProximityData();
		
		// Four bytes, least significant first: 10 27 00 00 gives 10000.
		result.timestamp = (buf.get() & 0xFF) | ((buf.get() & 0xFF) << 8) |
					 ((buf.get() & 0xFF) << 16) | ((buf.get() & 0xFF) << 24);
		
		// The frame length depends on the die: a six-face die reads six readout bytes after the
		// four timestamp bytes, ten in all. Shorter data throws BufferUnderflowException.
		int faceCount = die.getFaceCount();
		int[] proximities = new int[faceCount];
		for ( int i = 0; i < proximities.length; i++ ) {
			// Each readout is one unsigned byte, 0 to 255.
			proximities[i] = (buf.get() & 0xFF);
		}
		result.readouts = proximities;
		
		proximityData = result;
		
		// Returned positioned just past the last readout byte.
		return buf;
	}


	@Override
	public void onReadComplete(Die die) {
		DiceEventDispatcher.dispatch(die, proximityData, null);
	}

	@Override
	public void onReadResult(Die die, int result) {
		if ( result == 0 ) {
			DiceEventDispatcher.dispatch(die, proximityData, null);
		} else {
			DiceEventDispatcher.dispatch(die, proximityData, new DieCommunicationException(
					"Read failed", result));
		}
		
	}

	@Override
	public void requestData(Die die, int expectedPackets) {
		DiceEventDispatcher.requestData(die, expectedPackets, Constants.DataSource.DATA_SOURCE_CAPACITIVE);
	}
}
