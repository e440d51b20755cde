/*
 * Runs on its own thread to write one DieCommand to the die's output stream through a
 * DieConnection. The succeeded and running flags let the owning queue poll the outcome;
 * PacketWriter.cancel reads isSucceeded to decide whether to stop the send.
 */
package app.dice.link;

import us.nortera.android.sdk.Die;

class ConnectionReaderTask extends DieTask {
	private final static String TAG = ConnectionReaderTask.class
			.getSimpleName();
	private DieCommand packet;
	private boolean succeeded;
	private boolean running;

	ConnectionReaderTask(Die die, DieCommand packet) {
		super(die, buildThreadName(TAG, die));
		this.packet = packet;
		succeeded = false;
		running = false;
	}

	private void sendPacket() {

		DieConnection connection = null;
		
		try {
			connection = new DieConnection(die.getOutputStream());
		} catch (Exception e) {
			succeeded = false;
		}
		
		if(connection == null){
			succeeded = false;
			return;
		}

		try {
			running = true;
			connection.writePacket(packet);
			// Set only after writePacket returns, so any exception from building the connection or
			// writing leaves it false.
			succeeded = true;
		
		} catch (Exception e) {
			running = false;
			return;
		}
		running = false;

	}

	@Override
	public void run() {
		sendPacket();
	}

	boolean isRunning() {
		return running;
	}

	boolean isSucceeded() {
		return succeeded;
	}
}
