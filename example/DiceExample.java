/*
 * Drives one die session from start to finish against Robolectric's shadowed Bluetooth. The test
 * fakes an enabled adapter with a single bonded device, initializes the SDK and registers
 * listeners that turn every callback into a line of text. It then walks the die through connect,
 * subscribe, two rolls and disconnect. The listeners and the test thread share only the events
 * queue, and each call is followed by next(), so the steps run in lockstep, each waiting for the
 * event the step before it produced.
 */
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInDie;
import us.nortera.android.sdk.BluetoothManipulator;
import us.nortera.android.sdk.DiceConnectionListener;
import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.DiceResponseListener;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.RollData;

/**
 * Connects to a die, prints what it reports of itself and two rolls, and disconnects. The die is
 * the stand-in of stubs/; Robolectric plays the Android host. Run: mvn test -Dtest=DiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class DiceExample {
    private static final int[] DEVELOPER_KEY = {0x12, 0x34, 0x56, 0x78, 0x9A, 0xBC, 0xDE, 0xF0};

    /**
     * Listener callbacks add their text here and the test thread takes it out, so lines print in
     * the order the events arrived, whatever thread the callbacks run on.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private String next() throws InterruptedException {
        // Waits at most ten seconds. On a timeout poll returns null, which is printed as "null"
        // and returned, and the test goes on to its next step rather than failing.
        String event = events.poll(10, TimeUnit.SECONDS);
        System.out.println(event);
        return event;
    }

    @Test
    public void run() throws Exception {
        // The host's part: Bluetooth on, and one bonded die.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Dice+ example");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        // Both SDK parts are initialized and both listeners registered before connect, so the
        // connection event already has a listener to reach.
        DiceController.initiate(DEVELOPER_KEY);
        BluetoothManipulator.initiate(RuntimeEnvironment.getApplication());
        DiceController.registerDiceConnectionListener(new DiceConnectionListener() {
            public void onConnectionEstablished(Die die) {
                events.add("connected to " + die + ": " + die.getFaceCount() + " faces, "
                        + die.getLedCount() + " LEDs, software " + die.getSoftwareVersion()
                        + ", hardware " + die.getHardwareVersion() + ", " + die.getAnimFps()
                        + " fps, model " + die.getModelNumber() + ", UID " + die.getUID());
            }

            public void onConnectionFailed(Die die, Exception reason) {
                events.add("connection of " + die + " ended: " + reason.getMessage());
            }

            public void onConnectionLost(Die die) {
                events.add("link to " + die + " lost");
            }
        });
        DiceController.registerDiceResponseListener(new DiceResponseListener() {
            public void onSubscriptionResult(Die die, Constants.DataSource source, Exception e) {
                events.add(source + " subscribed" + (e == null ? "" : ": " + e.getMessage()));
            }

            public void onRoll(Die die, RollData roll, Exception e) {
                events.add("rolled " + roll.face + " in " + roll.duration + " ms");
            }
        });

        // Only one device was bonded above. If getBondedDice were empty, iterator().next() would
        // throw NoSuchElementException.
        Die die = DiceController.getBondedDice().iterator().next();
        StandInDie standIn = new StandInDie(DEVELOPER_KEY);
        standIn.attach(die);
        DiceController.connect(die);
        next();
        DiceController.subscribeRolls(die);
        next();
        standIn.roll(3, 800);
        next();
        standIn.roll(6, 1200);
        next();
        DiceController.disconnectDie(die);
        next();
        standIn.stop();
    }
}
