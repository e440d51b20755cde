package app.dice.link;

import us.nortera.android.sdk.Die;

public class PacketWriter extends PacketQueueBase {
	final protected static String TAG = PacketWriter.class.getSimpleName();
	
	public PacketWriter(Die die, long timeoutMs) {
		super(die, timeoutMs);
	}
	
	@Override
	public void run() {
		running = true;
	
		// Waits, polling every POLL_INTERVAL_MS, while the previous send thread is alive. It then
		// disarms that send's timeout and blocks in take() for the next packet. Interruption ends
		// the loop.
		while (running) {
			try {
				// The reader state is checked under the monitor, but the wait
				// happens without holding it.
				boolean readerAlive;
				synchronized(this){
					readerAlive = isReaderAlive();
				}
				if ( readerAlive ) {
					Thread.sleep(POLL_INTERVAL_MS);
					continue;
				}
				synchronized(this){
				if(readerTask!=null){
					if(timeoutTask!=null){
						timeoutTask.interrupt();
						timeoutTask = null;
					}
					if (readerTask.isSucceeded()) {
					}
					readerTask=null;
					
				}}
				DieCommand packet = packetQueue.take();
				if ( packet != null ) {
					startSending(packet);
				}
				
			} catch (InterruptedException e) {
				running = false;
			} 
		}
	}

	@Override
	public synchronized void cancel() {
		// A send that has already succeeded is left to finish; only an unfinished one is stopped.
		if ( isReaderAlive()) {
			// Only a send that has not succeeded is stopped.
			if(!readerTask.isSucceeded()) {
				if(timeoutTask!=null) {
			       	timeoutTask.interrupt();
			       	timeoutTask=null;
				}
				if(this.readerTask!=null) {
					readerTask.interrupt();
					readerTask=null;
				}
			}
		}
	}


	@Override
	public boolean equals(Object o) {
		// Two writers are equal when their dice share an address.
		if (o==null || !(o instanceof PacketWriter)) {
			return false;
		}
		
		PacketWriter other = (PacketWriter) o;
		if (die!=null && other.die!=null &&
			die.getAddress().equals(other.die.getAddress())) {
			return true;
		} else {
			return false;
		}
	}
}
