/*
 * Opens a Bluetooth RFCOMM socket to a die on its own thread and reports the outcome once through
 * a ConnectionListener. The constructor registers a receiver for pairing-cancel broadcasts and
 * detects the insecure-socket method. run then makes up to three attempts, stopping early on
 * success, cancellation or interrupt, and finishes with cleanupReceiver. cancel, from a
 * TimeoutTask or a caller, and abort, from the receiver, may report failure first. The finished,
 * connected, connecting and failureReported flags coordinate these threads so that only one
 * callback fires.
 */
package app.dice.link;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import us.nortera.android.sdk.BluetoothManipulator;
import us.nortera.android.sdk.DebugLog;
import us.nortera.android.sdk.Die;

public class PairingConnector extends DieTask implements AuthTimeoutCallback {
	private static final String TAG = PairingConnector.class
			.getSimpleName();

	/**
	 * Socket of the current attempt, mirrored on the die with setSocket and reset to null whenever
	 * it is closed.
	 */
	private BluetoothSocket socket = null;

	private boolean connected = false;
	private TimeoutTask timeoutTask;
	private boolean cancelled = false;
	private boolean connecting = false;
	private boolean running;
	/**
	 * Set by the first notifyFinished call, so later calls do nothing.
	 */
	private boolean finished;
	/**
	 * True once onFailure has gone out; run then closes a socket that connected afterwards.
	 */
	private boolean failureReported;
	private Exception error;
	
	/**
	 * These values only select a branch in createSocketFor; the channel used by the reflective
	 * socket is always 1.
	 */
	private final short SOCKET_INSECURE = 1;
	private final short SOCKET_SERVICE_RECORD = 2;
	private final short SOCKET_CHANNEL = 666;
	
	private ConnectionListener listener;
	private Context context;
	private boolean hasInsecureSocketMethod;
	private static final String PAIRING_CANCEL_ACTION = "android.bluetooth.device.action.PAIRING_CANCEL";

	public PairingConnector(Die die, ConnectionListener listener,
			Context context) {
		
		super(die, buildThreadName(TAG, die));
		this.listener = listener;
		this.context = context;
		
		// Unregistered in cleanupReceiver at the end of run.
		context.registerReceiver(pairingCancelReceiver, pairingCancelFilter);
		
		// When true, every attempt in run uses the insecure socket.
		hasInsecureSocketMethod = detectInsecureSocketMethod();
		this.finished = false;
		this.running = true;
		this.error=null;
	}

	/**
	 * Try to connect to the die's Bluetooth classic device. This must not be
	 * called on the main thread.
	 * 
	 * Return value comes through the ConnectionListener set on this
	 * PairingConnector.
	 */
	@Override
	public void run() {
		// Now try using different socket types until one attached successfully
		// or fallbacks exhausted.
		try {
			// While true, the receiver may abort, and abort leaves the socket alone, because
			// connect() is blocking on it.
			connecting = true;
			if (hasInsecureSocketMethod) {
				tryConnect(SOCKET_INSECURE);
			} else {
				// Without the insecure method, the attempts go service-record socket, then channel
				// socket, then channel socket again.
				tryConnect(SOCKET_SERVICE_RECORD);
			}
		} catch (InterruptedException e) {
			// We were interrupted while waiting for a response
			closeSocket();
			running = false;
		}

		// A retry runs only after a failed attempt that was neither interrupted nor cancelled.
		// Resetting error makes a later failure report this attempt's cause.
		if ( ( ! this.connected ) && running && ! cancelled) {
			error = null;
			try{
				if (hasInsecureSocketMethod) {
					tryConnect(SOCKET_INSECURE);
				} else {
					tryConnect(SOCKET_CHANNEL);
				}
			} catch (InterruptedException e) {
				closeSocket();
			}
		}
		
		if ( ( ! this.connected ) && running && ! cancelled) {
			error = null;
			try{
				if (hasInsecureSocketMethod) {
					tryConnect(SOCKET_INSECURE); 
				} else {
					tryConnect(SOCKET_CHANNEL);
				}
			} catch (InterruptedException e) {
				closeSocket();
			}
		}
	
		// This also stops the timeout task and fires the single listener callback.
		cleanupReceiver();
		// cancel() or abort() may have reported a failure while connect() was blocking; a socket
		// that connected after that has no owner.
		if (connected && failureReported) closeSocket();
		connecting = false;
	}

	private void cleanupReceiver() {
		try {
			context.unregisterReceiver(pairingCancelReceiver);
		} catch (IllegalArgumentException e) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; it is logged and cleanup goes on.
			DebugLog.logError(TAG, "Unregister pairing canceled reciever", e);
		}
		stopTimeoutTask();
		notifyFinished();
	}

	/**
	 * synchronized with finished, so only the first of run's cleanup and abort reports. onReady
	 * needs a connection without cancel; otherwise onFailure gets the latest error, which may be
	 * null, for example after a cancel.
	 */
	private synchronized void notifyFinished() {
		if(finished) return;
		finished = true;
		if ( connected && ! cancelled) {
			listener.onReady(die);
		} else {
			failureReported = true;
			listener.onFailure(die, error);
		}
	}

	public void setTimeoutTask(TimeoutTask timeoutTask) {
		this.timeoutTask = timeoutTask;
	}

	private BluetoothSocket createSocket(Die die) {
		try {
			try {
				// Secure SPP socket. An IOException is kept in error, and socket keeps its
				// previous value.
				socket = die.getBluetoothDevice().createRfcommSocketToServiceRecord(BluetoothManipulator.SPP_UUID);
			} catch (IOException e) {
				error = e;
			}
			die.setSocket(socket);
		} catch (SecurityException e) {
		}

		return socket;
	}

	private BluetoothSocket createReflectionSocket(Die die, int channel) {
		try {
			// Calls BluetoothDevice.createRfcommSocket(int) by reflection; any reflection failure
			// leaves socket as it was.
			socket = (BluetoothSocket) die.getBluetoothDevice()
					.getClass().getMethod("createRfcommSocket", int.class)
					.invoke(die.getBluetoothDevice(), channel);
			die.setSocket(socket);
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}

		return socket;
	}

	private boolean detectInsecureSocketMethod() {
		Method insecureMethod = null;
		try {
			// Looks up createInsecureRfcommSocketToServiceRecord(UUID) by reflection; finding it
			// is the whole test.
			insecureMethod = die.getBluetoothDevice()
					.getClass()
					.getMethod("createInsecureRfcommSocketToServiceRecord",
							new Class[] { UUID.class });

		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		}

		return insecureMethod != null;
	}

	private BluetoothSocket createInsecureSocket(Die die, int channel) {
		try {
			// Invokes the insecure method with SPP_UUID by reflection; failures are swallowed and
			// leave socket unchanged.
			socket = (BluetoothSocket) die.getBluetoothDevice()
					.getClass()
					.getMethod(
							"createInsecureRfcommSocketToServiceRecord",
							new Class[] { UUID.class })
					.invoke(die.getBluetoothDevice(), BluetoothManipulator.SPP_UUID);
			die.setSocket(socket);

		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}

		return socket;
	}

	private void attachDevice(){
		// Looks the device up again from the default adapter by the die's address on every
		// attempt.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
				.getRemoteDevice(die.getAddress());

		die.setBluetoothDevice(device);
	}
	
	/**
	 * An unknown kind yields null, which tryConnect treats as a failed attempt.
	 */
	private BluetoothSocket createSocketFor(short kind) {
		BluetoothSocket createdSocket = null;
		switch(kind){
			case SOCKET_INSECURE:
				createdSocket = createInsecureSocket(die, 1);
				break;
			case SOCKET_SERVICE_RECORD:
				createdSocket = createSocket(die);
				break;
			case SOCKET_CHANNEL:
				createdSocket = createReflectionSocket(die, 1);
				break;
		}
		return createdSocket;
	}
	
	private boolean tryConnect(short kind) throws InterruptedException {
		try {
			// Cancel any ongoing device discovery.
			
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			
			//Hook die with the device
			attachDevice();
			
			//create socket for die
			socket = createSocketFor(kind);
			die.setSocket(socket);

			// A null socket fails the attempt; error holds the cause if the socket call threw one.
			if (die.getSocket() == null) {
				connected = false;
			} else {
				// socket.connect blocks until it succeeds or fails.
				socket.connect();

				// Reached only when connect() returns without throwing.
				connected = true;
				error = null;
			}
		} catch (Exception e) {
			// On any failure close the socket and remember the error.
			if (socket != null) {
				// Each stream is closed separately and its errors ignored, so the socket itself is
				// still closed.
				try {
					try {
						socket.getInputStream().close();
					} catch (Exception e2) {
					}
					try {
						socket.getOutputStream().close();
					} catch (Exception e2) {
					}
					socket.close();
					socket = null;
					die.setSocket(null);
				} catch (IOException ee) {
				}
			}

			// Kept as the cause that onFailure reports if no later attempt connects.
			error = e;
		}
		return connected;
	}

	private void stopTimeoutTask() {

		// timeoutTask is cleared only when it is interrupted here.
		if (timeoutTask != null && !timeoutTask.isInterrupted()) {
			timeoutTask.interrupt();
			timeoutTask = null;
		}
	}

	@Override
	public void cancel() {
		// cancelled must be set before abort() so the listener gets onFailure.
		cancelled=true;
		abort();	
	}
	
	public void abort() {
		// Keeps run from starting further attempts.
		running = false;
		stopTimeoutTask();
		// The socket is closed here only when no connect is in progress. A socket that connects
		// after a failure was reported is closed by run.
		if(!connected && !connecting && socket!=null){
			closeSocket();
		}
		// With cancelled set or no connection yet, this sends onFailure at once. cleanupReceiver
		// in run then finds finished set.
		if(!finished) notifyFinished();
		connecting = false;
	}
	
	private synchronized void closeSocket(){
		// A second call, or a call after a failed attempt, returns here.
		if(socket == null) return;
		try {
			if (socket != null) {
				try {
					socket.getInputStream().close();
				} catch (Exception e2) {
				}
				try {
					socket.getOutputStream().close();
				} catch (Exception e2) {}
				
				socket.close();
				}
			socket = null;
			die.setSocket(null);
		} catch (IOException ee) {
		}
	}

	@Override
	public boolean equals(Object o) {
			
		// Equal when both connectors have a die and the dice have the same address.
		if (o==null || !(o instanceof PairingConnector)) {
			return false;
		}
		
		PairingConnector other = (PairingConnector) o;
		
		if (die!=null && other.die!=null &&
			die.getAddress().equals(other.die.getAddress())) {
			return true;
		} else {
			return false;
		}
	}

	private static final IntentFilter pairingCancelFilter = new IntentFilter(PAIRING_CANCEL_ACTION);
	
	private final BroadcastReceiver pairingCancelReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	    	if ( PAIRING_CANCEL_ACTION.equals(intent.getAction()) ) {
	    		BluetoothDevice canceledDevice = intent.getParcelableExtra(
	    				BluetoothDevice.EXTRA_DEVICE);
	    		// Acts only while an attempt for this die's address is running; broadcasts about
	    		// other devices are ignored.
	    		if ( !connected && connecting && canceledDevice != null &&
	    				die.getAddress().equals(canceledDevice.getAddress()) ) {
	    			abort();
	    		}
	    	}
	    }
	};
}
