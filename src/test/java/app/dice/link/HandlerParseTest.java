/*
 * Checks that the readout handlers decode their payloads low byte first and with the right
 * signedness. It does this by feeding byte arrays through each handler's factory and catching what
 * reaches a response listener. The listener is registered with DiceController before each test and
 * removed after it, because the dispatcher's listener lists are static and a leftover listener
 * would collect events from later tests. The event helper parses, executes and takes the first
 * received object, so each call must produce exactly one event.
 */
package app.dice.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.DiceResponseListener;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.responsedata.AccelerometerData;
import us.nortera.android.sdk.responsedata.BatteryStateData;
import us.nortera.android.sdk.responsedata.DiceStatisticsData;
import us.nortera.android.sdk.responsedata.LedStateData;
import us.nortera.android.sdk.responsedata.MagnetometerData;
import us.nortera.android.sdk.responsedata.OrientationData;
import us.nortera.android.sdk.responsedata.PowerModeData;
import us.nortera.android.sdk.responsedata.TapData;
import us.nortera.android.sdk.responsedata.TemperatureData;

/** The parse rules of the readout handlers: each payload is read from its first byte. */
public class HandlerParseTest {
    /**
     * Filled by the listener in arrival order and drained by event.
     */
    private final List<Object> received = new ArrayList<>();
    private final DiceResponseListener listener = new DiceResponseListener() {
        public void onAccelerometer(Die d, AccelerometerData data, Exception e) { received.add(data); }
        public void onMagnetometer(Die d, MagnetometerData data, Exception e) { received.add(data); }
        public void onTap(Die d, TapData data, Exception e) { received.add(data); }
        public void onOrientation(Die d, OrientationData data, Exception e) { received.add(data); }
        public void onTemperature(Die d, TemperatureData data, Exception e) { received.add(data); }
        public void onBatteryState(Die d, BatteryStateData data, Exception e) { received.add(data); }
        public void onPowerMode(Die d, PowerModeData data, Exception e) { received.add(data); }
        public void onLedState(Die d, LedStateData data, Exception e) { received.add(data); }
        public void onDiceStatistics(Die d, DiceStatisticsData data, Exception e) { received.add(data); }
    };
    /**
     * The tests pass a null die, so the handlers exercised here must accept one.
     */
    private final Die die = null;

    @Before
    public void register() {
        DiceController.registerDiceResponseListener(listener);
    }

    @After
    public void unregister() {
        DiceController.unregisterDiceResponseListener(listener);
    }

    /** Parses the payload as an event of its handler and returns what reached the listener. */
    @SuppressWarnings("unchecked")
    private <T> T event(PacketFactory<?> factory, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++)
            bytes[i] = (byte) payload[i];
        factory.parse(die, bytes).execute(die);
        // Throws an IndexOutOfBoundsException if no event arrived; a wrong T fails with a
        // ClassCastException at the caller's assignment.
        return (T) received.remove(0);
    }

    @Test
    public void threeAxisReadoutsAreSignedLowByteFirst() {
        // timestamp 0x80000001 (negative as an int), x -2, y 0x0102, z -32768
        int[] payload = {0x01, 0, 0, 0x80, 0xFE, 0xFF, 0x02, 0x01, 0x00, 0x80};
        AccelerometerData a = event(AccelerometerReadoutsHandler.FACTORY, payload);
        assertArrayEquals(new int[] {0x80000001, -2, 0x0102, -32768},
                new int[] {a.timestamp, a.x, a.y, a.z});
        // Reusing the payload for three more handlers shows that each one lays out its three axes
        // the same way after a four-byte timestamp.
        MagnetometerData m = event(MagnetometerReadoutsHandler.FACTORY, payload);
        assertArrayEquals(new int[] {-2, 0x0102, -32768}, new int[] {m.x, m.y, m.z});
        TapData t = event(TapReadoutsHandler.FACTORY, payload);
        assertArrayEquals(new int[] {-2, 0x0102, -32768}, new int[] {t.x, t.y, t.z});
        OrientationData o = event(OrientationReadoutsHandler.FACTORY, payload);
        assertArrayEquals(new int[] {-2, 0x0102, -32768}, new int[] {o.roll, o.pitch, o.yaw});
    }

    @Test
    public void singleValuesKeepTheirSignedness() {
        // 05 00 00 00 is timestamp 5, and 0C FE is 0xFE0C, which is -500 as a signed short.
        TemperatureData temperature = event(TemperatureReadoutsHandler.FACTORY, 5, 0, 0, 0, 0x0C, 0xFE);
        assertEquals(5, temperature.timestamp);
        assertEquals(-500, temperature.temperature);
        // 0xFF must come out as 255, so the battery level is read unsigned.
        BatteryStateData battery = event(BatteryStateHandler.FACTORY, 2, 0xFF);
        assertEquals(2, battery.state);
        assertEquals(255, battery.level);
        PowerModeData power = event(PowerModeHandler.FACTORY, 0x81);
        assertEquals(0x81, power.mode);
        // Timestamp 9, then 47 1C 00 00 as the four-byte id 0x1C47 = 7239, then state 1.
        LedStateData led = event(LedAnimationPacket.FACTORY, 9, 0, 0, 0, 0x47, 0x1C, 0, 0, 1);
        assertEquals(9, led.timestamp);
        assertEquals(7239, led.animationId);
        assertEquals(1, led.state);
    }

    @Test
    public void statisticsHoldACountForEachFaceTheDieNames() {
        // 2C 01 00 00 is 300 rolls and 3 is the face count, followed by three four-byte counts:
        // 100, then 00 01 00 00 = 256, then FF FF FF 7F = Integer.MAX_VALUE.
        DiceStatisticsData stats = event(DiceStatisticsHandler.FACTORY,
                0x2C, 0x01, 0, 0, 3, 100, 0, 0, 0, 0, 1, 0, 0, 0xFF, 0xFF, 0xFF, 0x7F);
        assertEquals(300, stats.rolls);
        assertArrayEquals(new int[] {100, 256, Integer.MAX_VALUE}, stats.faceRolls);
    }
}
