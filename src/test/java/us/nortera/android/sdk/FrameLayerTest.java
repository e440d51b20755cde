/*
 * Tests the packet layer below DiceController. Raw SLIP frames are fed through PacketStreamReader
 * with the controller's parsers and run as DieCommand objects, and the listener event each one
 * produces is checked on the Recorder. Frames begin and end with 0xC0, and 0xDB 0xDC stands for an
 * 0xC0 byte inside a frame. The class also checks that a stream ending mid-frame ends the read
 * with an EOFException, and that a key of the wrong length is refused.
 */
package us.nortera.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.dice.link.DieCommand;
import app.dice.link.PacketStreamReader;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.FaceData;
import us.nortera.android.sdk.responsedata.RollData;

public class FrameLayerTest extends DieTestBase {

    /** Reads one SLIP frame as StreamListener does and runs it as DieSession does. */
    private void receive(int... frame) throws IOException {
        // The ints are cut to bytes so that frames can be written as literals above 127.
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++)
            bytes[i] = (byte) frame[i];
        // A new Die with no connection: the frame is parsed and executed without any socket.
        Die die = new Die(device, (short) 0);
        DieCommand packet = new PacketStreamReader(new ByteArrayInputStream(bytes))
                .readPacket(die, DiceController.getParsers());
        packet.execute(die);
    }

    @Test
    public void eachInboundKindReachesTheHookOfItsCode() throws Exception {
        // write result of 514 (sleep), state 3
        receive(0xC0, 2, 0x02, 0x02, 3, 0xC0);
        // A nonzero state in a write result becomes a DieCommunicationException that carries that
        // state.
        assertEquals(3, ((DieCommunicationException) recorder.take("sleep").exception).getStatus());
        // read result of 265 (face), status 0, timestamp 0x000000C0 (escaped), face 5
        receive(0xC0, 4, 0x09, 0x01, 0, 0xDB, 0xDC, 0, 0, 0, 5, 0xC0);
        FaceData face = (FaceData) recorder.take("face").data;
        // The pair 0xDB 0xDC was unescaped to 0xC0, the low byte of the little-endian timestamp.
        assertEquals(0xC0, face.timestamp);
        assertEquals(5, face.face);
        // subscription result of 257 (rolls), status 0
        receive(0xC0, 6, 0x01, 0x01, 0, 0xC0);
        Recorder.Event subscription = recorder.take("subscription");
        assertEquals(Constants.DataSource.DATA_SOURCE_ROLL, subscription.data);
        assertNull(subscription.exception);
        // event of 257: timestamp 1000, duration 500, flags 0, face 4
        receive(0xC0, 7, 0x01, 0x01, 0xE8, 0x03, 0, 0, 0xF4, 0x01, 0, 4, 0xC0);
        RollData roll = (RollData) recorder.take("roll").data;
        assertEquals(1000, roll.timestamp);
        assertEquals(500, roll.duration);
        assertEquals(4, roll.face);
    }

    @Test
    public void aStreamThatEndsMidFrameEndsTheRead() throws Exception {
        // the die closed the link after the start of a frame; the read runs on a thread of its
        // own, so that one that never ends fails the test
        FutureTask<Void> read = new FutureTask<>(() -> {
            receive(0xC0, 7, 0x01);
            return null;
        });
        Thread reader = new Thread(read);
        reader.setDaemon(true);
        reader.start();
        // If the read hangs, get fails with a TimeoutException rather than an ExecutionException.
        // An ExecutionException wraps whatever the read threw.
        ExecutionException ended = assertThrows(ExecutionException.class,
                () -> read.get(10, TimeUnit.SECONDS));
        assertTrue(ended.getCause() instanceof EOFException);
    }

    @Test
    public void aKeyOfOtherThanEightIntsIsRefused() {
        // Seven ints is one short of the eight that KEY holds.
        assertThrows(IllegalArgumentException.class, () -> DiceController.initiate(new int[7]));
    }
}
