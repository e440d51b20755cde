/*
 * Tests Bluetooth discovery through BluetoothManipulator and the bonded-dice list of
 * DiceController. Discovery is driven by hand: the test sends the system's discovery broadcasts to
 * the application and idles the main looper, so the receivers run before the Recorder is read.
 * Only devices named like Dice+, in any letter case, count as dice, and each is reported once per
 * scan. The scanning listener hears nothing once it is unregistered.
 */
package us.nortera.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ScanTest extends DieTestBase {

    /** The adapter BluetoothManipulator took when its class was loaded, in an earlier test of
     * this sandbox, perhaps: Robolectric gives each test a new default adapter. */
    private static BluetoothAdapter scanningAdapter() throws Exception {
        // Read by reflection because the static field can hold an adapter other than this test's
        // default one, so enabling it must go through this reference.
        Field adapter = BluetoothManipulator.class.getDeclaredField("adapter");
        adapter.setAccessible(true);
        return (BluetoothAdapter) adapter.get(null);
    }

    private BluetoothDevice named(String address, String name) {
        BluetoothDevice found = adapter.getRemoteDevice(address);
        shadowOf(found).setName(name);
        return found;
    }

    /** What the system broadcasts while it discovers. */
    private void broadcast(String action, BluetoothDevice found, int rssi) {
        Intent intent = new Intent(action);
        // Start and finish broadcasts carry no device; found broadcasts carry the device and the
        // RSSI as a short.
        if (found != null) {
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, found);
            intent.putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the registered receivers before this
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void unregister() {
        BluetoothManipulator.unregisterDiceScanningListener(recorder);
    }

    @Test
    public void aScanReportsEachDieOnceAndItsEnd() throws Exception {
        shadowOf(scanningAdapter()).setEnabled(true);
        BluetoothManipulator.registerDiceScanningListener(recorder);
        // startScan returns true when discovery can start on the enabled adapter.
        assertTrue(BluetoothManipulator.startScan());
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null, 0);
        recorder.take("scanStarted");
        broadcast(BluetoothDevice.ACTION_FOUND, named("AA:00:00:00:00:01", "Dice+ A"), -40);
        broadcast(BluetoothDevice.ACTION_FOUND, named("AA:00:00:00:00:02", "Phone"), -50);
        // The same address a second time, with another RSSI, gives no second newDie event, and the
        // first reading of -40 is the one kept.
        broadcast(BluetoothDevice.ACTION_FOUND, named("AA:00:00:00:00:01", "Dice+ A"), -41);
        broadcast(BluetoothDevice.ACTION_FOUND, named("AA:00:00:00:00:03", "dice+ b"), -60);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, 0);
        // The events are taken only after the finish broadcast, so the first newDie is for the
        // first die found.
        Die first = (Die) recorder.take("newDie").data;
        assertEquals("AA:00:00:00:00:01", first.getAddress());
        assertEquals(-40, first.getRSSI());
        assertEquals("AA:00:00:00:00:03", ((Die) recorder.take("newDie").data).getAddress());
        recorder.take("scanFinished");
        // Only two dice were reported: the phone was skipped for its name, and the repeated
        // address because it had been seen already.
        assertFalse(recorder.has("newDie"));

        // Cancelling also reports a finished scan and stops discovery on the adapter.
        BluetoothManipulator.cancelScan();
        recorder.take("scanFinished");
        assertFalse(scanningAdapter().isDiscovering());

        // With the listener removed, the same broadcasts reach no hook, so nothing new is
        // recorded.
        BluetoothManipulator.unregisterDiceScanningListener(recorder);
        assertTrue(BluetoothManipulator.startScan());
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null, 0);
        broadcast(BluetoothDevice.ACTION_FOUND, named("AA:00:00:00:00:04", "Dice+ C"), -40);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, 0);
        assertFalse(recorder.has("scanStarted") || recorder.has("newDie") || recorder.has("scanFinished"));
    }

    @Test
    public void aScanNeedsTheContextAndTheAdapter() throws Exception {
        Field context = BluetoothManipulator.class.getDeclaredField("context");
        context.setAccessible(true);
        Context given = (Context) context.get(null);
        // Clearing the static context makes startScan throw IllegalStateException. The finally
        // block puts it back so that later tests keep a working manipulator.
        context.set(null, null);
        try {
            assertThrows(IllegalStateException.class, BluetoothManipulator::startScan);
        } finally {
            context.set(null, given);
        }
        shadowOf(scanningAdapter()).setEnabled(false);
        try {
            // A disabled adapter makes startScan return false instead of throwing.
            assertFalse(BluetoothManipulator.startScan());
        } finally {
            shadowOf(scanningAdapter()).setEnabled(true);
        }
    }

    @Test
    public void bondedDiceAreTheBondedDevicesWithDiceNames() {
        // Names are matched in any letter case, so Dice+ 1 and DICE+ 2 are both kept and the
        // headphones are not.
        shadowOf(adapter).setBondedDevices(Set.of(named("BB:00:00:00:00:01", "Dice+ 1"),
                named("BB:00:00:00:00:02", "Headphones"), named("BB:00:00:00:00:03", "DICE+ 2")));
        Set<String> addresses = DiceController.getBondedDice().stream().map(Die::getAddress)
                .collect(Collectors.toSet());
        assertEquals(Set.of("BB:00:00:00:00:01", "BB:00:00:00:00:03"), addresses);
    }
}
