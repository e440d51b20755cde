package app.dice.link;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import us.nortera.android.sdk.Die;

public class PacketStreamReader extends BufferedInputStream {

	/** Log tag of this class */
	private static final String TAG = PacketStreamReader.class.getSimpleName();
	
	/**
	 * buf is BufferedInputStream's own buffer and is already set here, so a frame may be as long
	 * as that buffer.
	 */
	private ByteBuffer buffer = ByteBuffer.allocate(buf.length);
	
	public PacketStreamReader(InputStream in) {
		super(in);
	}
	
	public DieCommand readPacket(Die die, Map<Byte,PacketParser<?>> packetParsers) throws IOException {
		byte[] frame = readFrame();
		DieCommand packet=null;
		// No data
		if (frame == null || frame.length == 1) {
			return null;
		}
		
		// The first byte selects the parser; unknown types go to UnknownPacketParser.
		PacketParser<?> parser = packetParsers.get(frame[0]);
		if (parser == null) {
			parser = UnknownPacketParser.INSTANCE;
		}
		packet = parser.parse(die,frame);
		packet.setBytes(frame);
		return packet;
	}
	
	private byte[] takeFrame() {
		byte[] frame = new byte[buffer.position()];
		buffer.position(0);
		buffer.get(frame,0,frame.length);
		
		// Resets the position to 0 so the next frame starts at the beginning of the buffer.
		buffer.rewind();
		return frame;
	}
	
	private boolean append(byte b) {
		if (!buffer.hasRemaining()) {
			return false;
		}
		buffer.put(b);
		return true;
	}
	
	/**
	 * SLIP framing: 192 ends a frame, and 219 followed by 220 or 221 stands for a literal 192 or
	 * 219.
	 */
	private byte[] readFrame() throws IOException {
		int b;
		boolean oversized = false;
		for (;;) {
			b = read();
			switch (b) {
				case -1:
					// The stream has ended, as when the die closes the link.
					throw new EOFException();
				case 192:
					// Frame end byte
					if (oversized) {
						// Frames longer than the buffer are dropped
						buffer.clear();
						oversized = false;
						continue;
					}
					// Repeated end bytes produce empty frames, which are skipped.
					if (buffer.position() > 0) {
						return takeFrame();
					}
					continue;
				case 219:
					// Escape byte: the next byte stands for a frame end or an escape byte
					switch (read()) {
						case 220:
							oversized |= !append((byte) 192);
							continue;
						case 221:
							oversized |= !append((byte) 219);
							continue;
						default:
							// Invalid escape sequences are dropped
							continue;
					}
				default:
					oversized |= !append((byte) b);
					continue;
			}
		}
	}
}
