/*
 * Consumer thread for the queue inherited from PacketQueueBase. run waits until the previous
 * ConnectionReaderTask has ended, drops it and its timeout, then blocks on take() and starts the
 * next send with a fresh TimeoutTask. cancel, called back by that TimeoutTask, stops a send that
 * has not yet succeeded.
 */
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
	
		while (running) {
			try {
				// The sender state is checked under the monitor, but the wait
				// happens without holding it.
				boolean senderAlive;
				synchronized(this){
					senderAlive = isSenderAlive();
				}
				if ( senderAlive ) {
					// Polls every POLL_INTERVAL_MS, 40 ms; an interrupt during this sleep ends the
					// loop through the catch.
					Thread.sleep(POLL_INTERVAL_MS);
					continue;
				}
				synchronized(this){
				if(senderTask!=null){
					if(timeoutTask!=null){
						timeoutTask.interrupt();
						timeoutTask = null;
					}
					senderTask=null;
					
				}}
				// Blocks until a packet is queued; an interrupt while waiting also lands in the
				// catch and stops the thread.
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
		if ( isSenderAlive()) {
			// Only a send that has not succeeded is stopped.
			if(!senderTask.isSucceeded()) {
				if(timeoutTask!=null) {
			       	timeoutTask.interrupt();
			       	timeoutTask=null;
				}
				if(this.senderTask!=null) {
					senderTask.interrupt();
					senderTask=null;
				}
			}
		}
	}


	@Override
	public boolean equals(Object o) {
		// Two writers are equal when both have a die and the dice have the same address.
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
