/*
 * Tests sensor readouts through DiceController against a connected StandInDie. Subscribing sends
 * its parameters and reports a subscription result, readouts then reach the matching listener
 * hook, and unsubscribing stops them. It also covers a read that the controller sends before
 * subscribing, whose value or failure status arrives first. Finally, it covers arguments that are
 * refused before anything is sent.
 */
package us.nortera.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.exception.InvalidArgumentException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.AccelerometerData;
import us.nortera.android.sdk.responsedata.BatteryStateData;

public class ReadoutTest extends DieTestBase {

    @Test
    public void subscribedReadoutsReachTheListener() throws Exception {
        Die die = connected();
        DiceController.subscribeAccelerometerReadouts(die, 20, 5);
        Recorder.Event subscribed = recorder.take("subscription");
        assertEquals(Constants.DataSource.DATA_SOURCE_ACCELEROMETER, subscribed.data);
        assertNull(subscribed.exception);
        // The two arguments go out as two bytes, in the order given, under code 520.
        assertArrayEquals(new byte[] {20, 5}, standIn.lastWrite(520));

        standIn.accelerometer = new int[] {-5, 10, 300};
        assertTrue(standIn.sendReadout(259));
        AccelerometerData data = (AccelerometerData) recorder.take("accelerometer").data;
        assertEquals(-5, data.x);
        assertEquals(10, data.y);
        assertEquals(300, data.z);

        DiceController.unsubscribeAccelerometerReadouts(die);
        assertEquals(Constants.DataSource.DATA_SOURCE_ACCELEROMETER,
                recorder.take("subscription").data);
        assertFalse(standIn.sendReadout(259));
    }

    @Test
    public void aReadBeforeTheSubscriptionIsDeliveredOrFailsWithItsStatus() throws Exception {
        Die die = connected();
        standIn.batteryState = 1;
        standIn.batteryLevel = 55;
        // Subscribing to the battery first reads the current state, so the battery event comes
        // before the subscription result.
        DiceController.subscribeBatteryState(die);
        BatteryStateData battery = (BatteryStateData) recorder.take("battery").data;
        assertEquals(1, battery.state);
        assertEquals(55, battery.level);
        assertEquals(Constants.DataSource.DATA_SOURCE_BATTERY, recorder.take("subscription").data);

        // A nonzero read status is reported to the temperature hook as a failure carrying that
        // status.
        standIn.readStatus = 5;
        DiceController.subscribeTemperatureReadouts(die);
        Exception failure = recorder.take("temperature").exception;
        assertEquals(5, ((DieCommunicationException) failure).getStatus());
    }

    @Test
    public void argumentErrorsAreReportedAndNothingIsSent() throws Exception {
        Die die = connected();
        // 11 is refused as a frequency; the subscription result still names its source, together
        // with an InvalidArgumentException.
        DiceController.subscribeProximityReadouts(die, 11);
        Recorder.Event frequency = recorder.take("subscription");
        assertEquals(Constants.DataSource.DATA_SOURCE_CAPACITIVE, frequency.data);
        assertTrue(frequency.exception instanceof InvalidArgumentException);

        DiceController.subscribeMagnetometerReadouts(die, 10, 4);
        Recorder.Event filter = recorder.take("subscription");
        assertEquals(Constants.DataSource.DATA_SOURCE_MAGNETOMETER, filter.data);
        assertEquals("Invalid filter type", filter.exception.getMessage());

        // a request sent after them is answered first, so neither went out
        DiceController.subscribeRolls(die);
        recorder.take("subscription");
        // Neither refused subscription left a write under its code.
        assertNull(standIn.lastWrite(521));
        assertNull(standIn.lastWrite(519));
    }
}
