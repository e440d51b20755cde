package app.dice.link;

import java.io.IOException;
import java.util.Map;

import us.nortera.android.sdk.ConnectionManager;
import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.DiceEventDispatcher;
import us.nortera.android.sdk.Die;

/**
 * Reads frames from the die's input stream and hands each parsed packet to DiceController.
 */
public class StreamListener extends DieTask {
	/** Log tag used by methods in this class */
	private static final String TAG = StreamListener.class.getSimpleName();
	
	private PacketStreamReader stream = null;
	
	private volatile boolean listening = true;
	
	private Die listenedDie;
	private Map<Byte, PacketParser<?>> packetParsers;
	
	/**
	 * Creates a new stream listener.
	 * 
	 * @param die
	 * The die whose input stream is read.
	 * @param packetParsers parsers of incoming packets, by packet type
	 */
	public StreamListener(Die die,
			Map<Byte, PacketParser<?>> packetParsers) {
		super(die, buildThreadName(TAG, die));
		this.listenedDie = die;
		this.packetParsers = packetParsers;
	}
	
	private Object streamLock = new Object();
	
	@Override
	public void run() {
		DieCommand packet = null;
		
		// create stream reader and keep reading packets until told not to.
		
		try {
			// Guarded by streamLock because interrupt() closes and nulls stream from another
			// thread.
			synchronized (streamLock) {
				stream = new PacketStreamReader(listenedDie.getInputStream());
			}
		} catch (Exception e) {
			ConnectionManager.disconnect(listenedDie);
			DiceEventDispatcher.notifyStopped(listenedDie);
			return;
		}
		
		while (listening) {
			PacketStreamReader stm;
			synchronized (streamLock) {
				stm=stream;
			}
			// A null stream means interrupt() closed it. A read that fails after interrupt() is the
			// stop that was asked for, and the die may be connecting again: only a link that ends
			// by itself is reported.
			if (stm!=null) {
				try {
					packet = stm.readPacket(listenedDie, packetParsers);
				} catch (Exception e) {
					if (listening) {
						ConnectionManager.disconnect(listenedDie);
						DiceEventDispatcher.notifyStopped(listenedDie);
					}
					return;
				}
			}
			else {
				if (listening) {
					ConnectionManager.disconnect(listenedDie);
					DiceEventDispatcher.notifyStopped(listenedDie);
				}
				return;
			}
			// readPacket returns null for a one-byte frame, which ends listening without a
			// disconnect.
			if (packet == null) {
				
				break;
			}
			DiceController.sendPacket(listenedDie, packet);
		}
	}
	
	@Override
	public void interrupt() {
		// Closing the stream makes the next read in run() throw, which ends a blocked read.
		// listening is cleared first, so that run() sees the failing read as this stop.
		if (listening) {
			listening = false;
			synchronized (streamLock) {
				if(stream != null){
					try {
			
						stream.close();
						stream = null;
					} catch (IOException e) {
						// There's no way to recover from this exception
						// anyway
					}
				}
			}
		}
		super.interrupt();
	}

	@Override
	public boolean equals(Object o) {
		if (o==null || !(o instanceof StreamListener)) {
			return false;
		}
		
		StreamListener other=(StreamListener) o;
		// Two listeners are equal when their dice share an address.
		if (listenedDie!=null && other.listenedDie!=null &&
		listenedDie.getAddress().equals(other.listenedDie.getAddress())) {
			return true;
		} else {
			return false;
		}
	}
}
