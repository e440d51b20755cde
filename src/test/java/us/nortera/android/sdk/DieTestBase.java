/*
 * Gives every test a Robolectric Bluetooth setup with one bonded device named as a die. It starts
 * DiceController with KEY and BluetoothManipulator with the application, and registers one
 * Recorder for all connection and response events. connect and connected attach a StandInDie and
 * start the handshake, and stopSdk undoes all of this so that no session or listener carries over
 * into the next test.
 */
package us.nortera.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInDie;

/** Starts the SDK as an app would, with one bonded die, and tears every die down afterwards. */
@RunWith(RobolectricTestRunner.class)
public abstract class DieTestBase {
    static final int[] KEY = {1, 2, 3, 4, 5, 6, 7, 8};

    final Recorder recorder = new Recorder();
    BluetoothAdapter adapter;
    BluetoothDevice device;
    StandInDie standIn;
    Die die;

    @Before
    public void startSdk() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Dice+ 0042");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        DiceController.initiate(KEY);
        BluetoothManipulator.initiate(RuntimeEnvironment.getApplication());
        DiceController.registerDiceConnectionListener(recorder);
        DiceController.registerDiceResponseListener(recorder);
    }

    /** Connects the bonded die to a stand-in holding the given key. */
    void connect(int[] dieKey) {
        standIn = new StandInDie(dieKey);
        // Each call takes the first bonded die afresh, and the setup bonds exactly one device.
        die = DiceController.getBondedDice().iterator().next();
        standIn.attach(die);
        DiceController.connect(die);
    }

    /**
     * Blocks until the established event, for up to the Recorder's 10 s, so callers get an
     * authenticated die.
     */
    Die connected() throws InterruptedException {
        connect(KEY);
        recorder.take("established");
        return die;
    }

    @After
    public void stopSdk() {
        // Cleans up the die's session so that the next test can connect it again.
        if (die != null)
            DiceController.cleanupDie(die);
        if (standIn != null)
            standIn.stop();
        DiceController.unregisterDiceConnectionListener(recorder);
        DiceController.unregisterDiceResponseListener(recorder);
    }
}
