/*
 * Static entry point to the platform Bluetooth adapter for finding dice. initiate must run first
 * to store the Context and register the ACL-disconnect receiver; startScan then registers three
 * broadcast receivers and starts discovery. As broadcasts arrive, devices whose name starts with
 * "Dice+" (any case) become Die objects, each reported once per scan to the registered
 * DiceScanningListeners, along with scan-started and scan-finished events. getBondedDice answers
 * the same question from the paired-device list instead of a scan, and all state is static and
 * shared by every caller.
 */
package us.nortera.android.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BluetoothManipulator {
	
	private static final String TAG = BluetoothManipulator.class.getSimpleName();
	private static Context context = null;	
	/**
	 * This is null on hardware without a Bluetooth adapter; cancelScan and startScan then return
	 * early instead of using it.
	 */
	private static final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	
	/**
	 * The set is replaced as a whole, never changed in place, so the notify loops iterate a
	 * snapshot without holding lock.
	 */
	private static HashSet<DiceScanningListener> scanningListeners = new HashSet<DiceScanningListener>();
	/**
	 * Holds the addresses already reported during the current scan; startScan clears it and
	 * createNewDie adds to it.
	 */
	private static final Set<String> seenAddresses = new HashSet<String>();
	/**
	 * foundDice and foundAddresses are rebuilt on each getBondedDice call, and foundDice is the
	 * set that call returns.
	 */
	private static final Set<Die> foundDice = new HashSet<Die>();
	private static final Set<String> foundAddresses = new HashSet<String>();
	
	private BluetoothManipulator() {
	}
	
	/**
	 * Must be called before startScan, which throws IllegalStateException while context is null.
	 */
	public static void initiate( Context appContext ) { 
		context = appContext;
		context.registerReceiver( aclDisconnectedReceiver, aclDisconnectedFilter);
	}
	
	/*
	 * Registration operations for DiceScanningListeners
     */

	private static Object lock = new Object();  
	/**
	 * Method to register an DiceScanningListener
	 * @param diceListener - the listener used for propagating the results of the Die scan. 
	 * Since multiple classes can request Die scans, more than one listerner can be used to deliver results.
	 */
	public static void registerDiceScanningListener(DiceScanningListener diceListener) {
		synchronized (lock) {
			// Copy-on-write: a listener added during a notification loop does not disturb that
			// loop, which keeps iterating the old set.
			if (!scanningListeners.contains(diceListener)) {
				HashSet<DiceScanningListener> temp = (HashSet<DiceScanningListener>) scanningListeners.clone();
				temp.add(diceListener);
				scanningListeners = temp;
			}
		}
	}
	
	/**
	 * Method to unregister an DiceScanningListener
	 * @param diceListener - the listener to be unregistered. The listener will not be notified regarding any further Die scans.
	 */
	public static void unregisterDiceScanningListener(DiceScanningListener diceListener) {
		synchronized (lock) {
			// Removing a listener that was never registered has no effect beyond swapping in a
			// fresh copy.
			HashSet<DiceScanningListener> temp = (HashSet<DiceScanningListener>) scanningListeners.clone();
			temp.remove(diceListener);
			scanningListeners = temp;
		}
	}

	/**
	 * Method to notify Listeners that a Die scan has started.
	 */
	private static void notifyScanStarted() {
		// Runs on whichever thread delivers the broadcast or calls cancelScan, without taking
		// lock.
		for (DiceScanningListener listener : scanningListeners) {
			listener.onScanStarted();
		}
	}
	
	/**
	 * Method to notify Listeners that a Die scan has ended.
	 */
	private static void notifyScanFinished() {
		for (DiceScanningListener listener : scanningListeners) {
			listener.onScanFinished();
		}
	}
	
	/**
	 * Method to notify Listeners that a Die scan has resulted in finding a new Die.
	 */	
	private static void notifyNewDie(Die die) {
		for (DiceScanningListener listener : scanningListeners) {
			listener.onNewDie(die);
		}
	}

	/**
	 * Requests cancellation of Bluetooth discovery.
	 */
	public static void cancelScan() {
		if (adapter == null) {
			return;
		}
		Log.d("RESP", "pre cancelDiscovery");
		try {
			adapter.cancelDiscovery();
		} catch (RuntimeException e) {
			Log.d("RESP", "exc cancelDiscovery");
			// The exception is rethrown after logging, so listeners get no scan-finished
			// notification in that case.
			throw e;
		}
		Log.d("RESP", "post cancelDiscovery");
		// Listeners are told at once that the scan ended, rather than waiting for
		// discoveryFinishedReceiver.
		notifyScanFinished();
		Log.d("RESP", "post scan finished");
	}
	
	/**
	 * Starts Bluetooth discovery of SPP devices with Dice like names. The results are propagated through registered DiceScanningListeners.
	 * 
	 * @return True on success
	 */
	public static boolean startScan() throws IllegalStateException  {

		// context is checked before the adapter, so a missing initiate call is reported even on
		// devices without Bluetooth.
		if(context == null) {
			throw new IllegalStateException("Object not properly initialised. Context is null.");
		}
		if (adapter == null) {
			return false;
		}

		// A disabled adapter returns false without touching the receivers or seenAddresses.
		if (!adapter.isEnabled()) {
			return false;
		}

		// Stop any discovery in progress
		adapter.cancelDiscovery();
		// Clear the set of discovered diceAddresses
		seenAddresses.clear();

		// Register filter and receivers
		context.registerReceiver(discoveryStartedReceiver, discoveryStartedFilter);
		// These receivers stay registered until discoveryFinishedReceiver removes them at the end
		// of the scan.
		context.registerReceiver(deviceFoundReceiver, deviceFoundFilter);
		context.registerReceiver(discoveryFinishedReceiver, discoveryFinishedFilter);

		// Start discovery. No finished broadcast follows one that does not start, so its
		// receivers are unregistered here.
		boolean started = adapter.startDiscovery();
		if (!started) {
			context.unregisterReceiver(discoveryStartedReceiver);
			context.unregisterReceiver(deviceFoundReceiver);
			context.unregisterReceiver(discoveryFinishedReceiver);
		}
		return started;
	}
	
	/**
	 * Returns the set of bonded dice.
	 */
	static Set<Die> getBondedDice() {
		// Both sets are cleared and refilled on every call, and the returned set is that same
		// static instance, so a later call changes what an earlier caller holds.
		foundAddresses.clear();
		foundDice.clear();
		for (BluetoothDevice dev : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			if (isDice(dev)) {
				
				// Skips a second bonded entry with the same address, which would collide in
				// foundDice anyway because Die equality is by address.
				if (!foundAddresses.contains(dev.getAddress())) {
					foundAddresses.add(dev.getAddress());
					// Bonded devices are listed without a signal reading, so RSSI is set to
					// Short.MIN_VALUE, the same default deviceFoundReceiver uses when an intent
					// has no RSSI extra.
					foundDice.add(new Die(dev, Short.MIN_VALUE));
				}
			}
		}
		
		return foundDice;
	}
	
	/**
	 * Receiver that is informed about terminating the ACL.
	 */
	private static final IntentFilter aclDisconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	private static final BroadcastReceiver aclDisconnectedReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

	        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {	    
	        	
	        	// ACL was disconnected; the device is read but not used further
			    BluetoothDevice btDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	        }
	    }
	};

	/**
	 * Start filter notyfing a scan has begun.
	 */
	private static final IntentFilter discoveryStartedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
	private static final BroadcastReceiver discoveryStartedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				notifyScanStarted();
			}
		}
	};
	
	/**
	 * Device found filter notyfing a new Bluetooth device was found.
	 */
	private static final IntentFilter deviceFoundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	private static final BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice scannedDevice = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE);
				short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
				// Returns null for non-dice and for dice already reported in this scan, so each
				// die reaches listeners at most once per scan.
				Die die = createDieIfDice( scannedDevice, true, rssi);
				if (die != null) {
					notifyNewDie(die);
				}
			}
		}
	};
	
	private static boolean isDice(BluetoothDevice device) {
		return hasDiceName(device); // Name check. 
	}

	private static Die createDieIfDice( BluetoothDevice device, boolean checkSeen, short rssi) {
		
		if (hasDiceName(device)) {
			return createNewDie(device, rssi);
		}
		
		return null;
	}
	
	/**
	 * Method that determines whether the provided bluetooth name matches the pattern
	 * used by Dice.
	 * @param device bluetooth device whose name is checked for the "Dice+" prefix.
	 */
	private static boolean hasDiceName(BluetoothDevice device) {

		String bluetoothName = device.getName();
        // This is a case-insensitive prefix test: "DICE+ 12" and "dice+x" match, "My Dice+" does
        // not, and a device with a null name never matches.
        if ((bluetoothName != null) && (bluetoothName.toUpperCase().startsWith(("Dice+".toUpperCase())))) {
					
					return true;					
		}					
					
		return false;
	}
	
	private static Die createNewDie(BluetoothDevice scannedDevice, short rssi) {
		
		// seenAddresses persists until the next startScan, so a die found again later in the same
		// scan is dropped even if its RSSI changed.
		if (!seenAddresses.contains(scannedDevice.getAddress())) {
			DebugLog.logDebug(TAG, "dieDeviceFound(..), Found a new dice! MAC: "
					+ scannedDevice.getAddress());
			// add a die to our list:
			seenAddresses.add(scannedDevice.getAddress());
			return new Die(
					scannedDevice,
					rssi);
		} else {
			DebugLog.logDebug(TAG, "dieDeviceFound(..), die "
					+ scannedDevice.getAddress() + " already seen");
			return null;
		}
	}
	/**
	 * 
	 * Discovery finished filter that unregisters the scan receivers and
	 * notifies listeners that the scan has ended.
	 */
	private static final IntentFilter discoveryFinishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	private static final BroadcastReceiver discoveryFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When discover finishes, unregister receiver.
            DebugLog.logDebug(TAG, "Bluetooth discovery finished.");            
            // Each receiver is unregistered in its own try block, so one that is no longer
            // registered only logs an error while the others, and notifyScanFinished, still run.
            try {
            	context.unregisterReceiver(discoveryStartedReceiver);
            } catch (IllegalArgumentException e) {
            	DebugLog.logError(TAG, "Unregister discovery started reciever", e);
            }
            try {
            	context.unregisterReceiver(deviceFoundReceiver);
            } catch (IllegalArgumentException e) {
            	DebugLog.logError(TAG, "Unregister new device reciever", e);
            }
            try {
            	context.unregisterReceiver(discoveryFinishedReceiver);
            } catch (IllegalArgumentException e) {
                DebugLog.logError(TAG, "Unregister bluetooth discovery finished recieved", e);
            }
            notifyScanFinished();
        }
    };
    
    /**
     * Package-private access to the Context stored by initiate; it is null until initiate runs.
     */
    static Context getContext() {
    	return context;
    }
    
    /**
     * This is the standard Bluetooth Serial Port Profile service UUID.
     */
    @Deprecated
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
