package app.dice.link;

import java.util.concurrent.LinkedBlockingQueue;

import us.nortera.android.sdk.Die;

/**
 * Class to handle writing of Packets. Writes them to a blocking queue and feeds
 * them to sending thread.
 */
abstract class PacketQueueBase extends DieTask implements AuthTimeoutCallback {
	/** Log tag used by methods in this class */
	protected static String TAG = PacketQueueBase.class.getSimpleName();

	//Blocking packet queue aka producer/consumer buffer
	protected LinkedBlockingQueue<DieCommand> packetQueue = new LinkedBlockingQueue<DieCommand>();

	//A task to handle packet sending and a TimeOutTask to recover from deadlocks in this sending.
	protected ConnectionReaderTask senderTask;
	protected TimeoutTask timeoutTask;

	protected DieCommand currentPacket;
	/**
	 * How long one send may take before cancel() runs; each queue has its own, set by its
	 * constructor.
	 */
	private long timeoutMillis = 700;
	//Variable to define if more packets are to be expected.
	protected boolean running;

	
	/**
	 * How often PacketWriter checks whether the previous send thread has finished.
	 */
	protected static final long POLL_INTERVAL_MS = 40;
	
	//Strings used to indicate different events in more detail.
	
	protected String enqueueMessage;
	protected String startMessage;
	protected String dequeuedMessage;
	protected String sendingMessage;
	protected String sentMessage;
	
	protected PacketQueueBase(Die die, long timeoutMs) {
		super(die, buildThreadName(TAG, die));
		timeoutMillis=timeoutMs;
		dequeuedMessage = logPrefix + "Got a packet from the queue.";
		sendingMessage = logPrefix + "sending in progress... sleeping...";
		sentMessage = logPrefix + "Packet has been sent.";
		startMessage = logPrefix + " " + "startSendingPacket(..), starting sending packet to die " + die.getAddress();
		enqueueMessage = logPrefix + " " + "addPacketToSend(..), adding a packet to send to die " + die.getAddress();
	}
	
	/**
	 * Adds new packet to the packet sending queue.
	 */
	public synchronized void enqueue(DieCommand packet) {
		// The queue is unbounded, so add() never blocks the caller.
		packetQueue.add(packet);
	}

	
	/**
	 * Callers that use the result together with senderTask hold this object's monitor.
	 */
	protected boolean isSenderAlive() {
		if (senderTask != null && senderTask.isAlive()) {
			return true;
		} else {
			return false;
		}
	}

	
	
	@Override
	public synchronized void interrupt() {
		// Child threads are stopped only while running; one that is already interrupted keeps its
		// reference.
		if (running) {
			if(timeoutTask != null) {
				if(!timeoutTask.isInterrupted()){
					timeoutTask.interrupt();
					timeoutTask = null;
				}
			}
			if(senderTask != null){
				if (!senderTask.isInterrupted()){
					senderTask.interrupt();
					senderTask=null;
				}
			}
			running = false;
		}
		
		super.interrupt();
	}
	
	protected synchronized void startSending(DieCommand currentPacket) {
		this.currentPacket = currentPacket;
			
		// The timeout starts before the send so it covers the whole send. After timeoutMillis (700
		// by default) it calls cancel() on this queue.
		timeoutTask = new TimeoutTask(timeoutMillis, this);
		if (timeoutTask != null) {
			timeoutTask.start();
		}

		senderTask = new ConnectionReaderTask(die, this.currentPacket);

		if (senderTask != null) {
			senderTask.start();
		}
	}

		
	@Override
	public abstract void cancel();
}
