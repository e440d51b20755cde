/*
 * Tests the commands that DiceController sends to a connected die: LED animations, statistics,
 * sleep and mode. Each test connects through DieTestBase, calls the controller and waits on the
 * Recorder for the matching result event. It then checks the bytes that the StandInDie recorded
 * under that command's code. The refusal test covers the other side: a command rejected before
 * sending reports its exception to the listener and leaves nothing recorded.
 */
package us.nortera.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import us.nortera.android.sdk.exception.DieException;
import us.nortera.android.sdk.exception.InvalidArgumentException;
import us.nortera.android.sdk.protocol.constants.Constants;
import us.nortera.android.sdk.responsedata.DiceStatisticsData;

/** LED animations, statistics, sleep and mode, through DiceController and the stand-in. */
public class DieCommandTest extends DieTestBase {

    /** The animation that the die received, as ints: id, priority, repetitions, then per
     * channel its mask and per step its type, red, green, blue and duration. */
    private int[] receivedAnimation() throws InterruptedException {
        // The animation result must arrive without an exception before the bytes are read, so
        // lastWrite sees the write that produced it.
        assertNull(recorder.take("animation").exception);
        // All multi-byte fields are little-endian, and single bytes are masked with 0xFF so that
        // values above 127 read back in the range 0 to 255.
        ByteBuffer in = ByteBuffer.wrap(standIn.lastWrite(266)).order(ByteOrder.LITTLE_ENDIAN);
        List<Integer> out = new ArrayList<>(List.of(in.getInt(), in.get() & 0xFF, in.get() & 0xFF));
        // Each channel is a four-byte mask followed by a one-byte step count. Each step is four
        // bytes (type, red, green, blue) and a two-byte duration in frames.
        for (int channels = in.get(); channels > 0; channels--) {
            out.add(in.getInt());
            for (int steps = in.get(); steps > 0; steps--) {
                for (int i = 0; i < 4; i++)
                    out.add(in.get() & 0xFF);
                out.add(in.getShort() & 0xFFFF);
            }
        }
        // Nothing may be left over, so an extra or misplaced field fails the test instead of being
        // ignored.
        assertEquals(0, in.remaining());
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    @Test
    public void blinkAnimationStepsFollowTheDiesFrameRate() throws Exception {
        Die die = connected();
        // After the die come mask 0x3F, priority 5, colour 255/128/0, 500 ms on, a 1000 ms cycle
        // and 3 repetitions. The 30 fps comes from the handshake.
        DiceController.runBlinkAnimation(die, 0x3F, 5, 255, 128, 0, 500, 1000, 3);
        // 30 fps: 500 ms on is 15 frames, the 500 ms left of the cycle 15 frames of black
        assertArrayEquals(new int[] {87174, 5, 3, 0x3F, 1, 255, 128, 0, 15, 2, 0, 0, 0, 15},
                receivedAnimation());
    }

    @Test
    public void fadeAnimationsFadeInHoldAndFadeOut() throws Exception {
        Die die = connected();
        // At 30 fps, a 300 ms fade is 9 frames and the 100 ms hold is 3, giving fade-in, hold and
        // fade-out steps of 9, 3 and 9. With no repetition argument the count is 1.
        DiceController.runFadeAnimation(die, 0x01, 7, 10, 20, 30, 300, 100);
        assertArrayEquals(new int[] {7403, 7, 1, 0x01, 5, 10, 20, 30, 9, 0, 10, 20, 30, 3,
                6, 0, 0, 0, 9}, receivedAnimation());
        // A 1000 ms fade is 30 frames each way, and a zero hold is still sent as a hold step of 0
        // frames. The last argument sets 4 repetitions.
        DiceController.runFadeAnimation(die, 0x02, 7, 10, 20, 30, 1000, 0, 4);
        assertArrayEquals(new int[] {7403, 7, 4, 0x02, 5, 10, 20, 30, 30, 0, 10, 20, 30, 0,
                6, 0, 0, 0, 30}, receivedAnimation());
    }

    @Test
    public void standardAnimationSendsItsFixedSteps() throws Exception {
        Die die = connected();
        // The steps come from the chosen type rather than from arguments; only mask 0xFFF and
        // priority 1 are passed through, with one repetition.
        DiceController.runStandardAnimation(die, 0xFFF, 1,
                Constants.LedAnimationType.ANIMATION_ROLL_OK);
        assertArrayEquals(new int[] {707704, 1, 1, 0xFFF, 5, 0, 255, 0, 10, 0, 0, 255, 0, 230,
                6, 0, 0, 0, 10}, receivedAnimation());
    }

    @Test
    public void statisticsCountTheDiesRolls() throws Exception {
        Die die = connected();
        // Rolls on faces 2, 2 and 5 are counted in faceRolls with face n at index n-1: two at
        // index 1 and one at index 4.
        standIn.roll(2, 500);
        standIn.roll(2, 500);
        standIn.roll(5, 500);
        DiceController.getDiceStatistics(die);
        DiceStatisticsData stats = (DiceStatisticsData) recorder.take("statistics").data;
        assertEquals(3, stats.rolls);
        assertArrayEquals(new int[] {0, 2, 0, 0, 1, 0}, stats.faceRolls);
    }

    @Test
    public void sleepAndModeAreWrittenAndAnswered() throws Exception {
        Die die = connected();
        DiceController.sleep(die);
        assertNull(recorder.take("sleep").exception);
        // Sleep is written with an empty payload under 514, and the mode as one byte under 517.
        assertArrayEquals(new byte[0], standIn.lastWrite(514));
        DiceController.setMode(die, Constants.DieMode.DIE_MODE_NO_ROLL_ANIMATIONS);
        assertNull(recorder.take("setting").exception);
        assertArrayEquals(new byte[] {1}, standIn.lastWrite(517));
    }

    @Test
    public void refusalsReachTheListenersAndNothingIsSent() throws Exception {
        // the animation fps of a die that never connected is not known
        Die fresh = DiceController.getBondedDice().iterator().next();
        DiceController.runBlinkAnimation(fresh, 1, 1, 1, 1, 1, 100, 200, 1);
        assertTrue(recorder.take("animation").exception instanceof DieException);

        Die die = connected();
        // 256 is one more than the largest colour byte allows, so the fade is refused with an
        // InvalidArgumentException.
        DiceController.runFadeAnimation(die, 1, 1, 256, 0, 0, 100, 100);
        assertTrue(recorder.take("animation").exception instanceof InvalidArgumentException);
        DiceController.runStandardAnimation(die, 1, 1, null);
        assertEquals("Invalid animation number", recorder.take("animation").exception.getMessage());
        DiceController.setMode(die, null);
        assertEquals("Invalid mode", recorder.take("setting").exception.getMessage());
        // No animation or mode write was recorded, so every refusal happened before anything was
        // sent.
        assertNull(standIn.lastWrite(266));
        assertNull(standIn.lastWrite(517));
    }
}
