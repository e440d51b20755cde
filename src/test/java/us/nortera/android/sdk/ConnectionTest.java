package us.nortera.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import app.dice.link.ConnectionListener;
import app.dice.link.PairingConnector;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.StandInDie;

import us.nortera.android.sdk.exception.AuthenticationException;
import us.nortera.android.sdk.exception.InvalidArgumentException;

public class ConnectionTest extends DieTestBase {

    /**
     * Reads the static connections field of DiceController by reflection. The null receiver works
     * only because the field is static, and the cast assumes a Map keyed by die.
     */
    private static boolean hasSession(Die die) throws Exception {
        Field connections = DiceController.class.getDeclaredField("connections");
        connections.setAccessible(true);
        return ((Map<?, ?>) connections.get(null)).containsKey(die);
    }

    private void assertGone(Die die) throws Exception {
        assertFalse(DiceController.isDieAuthenticated(die));
        assertFalse(hasSession(die));
    }

    @Test
    public void connectRunsTheHandshakeAndFillsTheDie() throws Exception {
        Die die = connected();
        assertTrue(DiceController.isDieAuthenticated(die));
        assertEquals(Integer.valueOf(6), die.getFaceCount());
        assertEquals(Integer.valueOf(12), die.getLedCount());
        assertEquals("1.2.300", die.getSoftwareVersion().toString());
        assertEquals("2.1", die.getHardwareVersion().toString());
        assertEquals(Integer.valueOf(30), die.getAnimFps());
        assertEquals(Integer.valueOf(0), die.getStatus());
        assertEquals(Long.valueOf(0xA1B2C3D4L), die.getModelNumber());
        assertEquals("11111111-22222222-33333333", die.getUID());
    }

    @Test
    public void aChallengeWithItsTopBitSetIsAnswered() throws Exception {
        standIn = new StandInDie(KEY);
        // A challenge with its highest bit set is negative as an int. The test passes only if it
        // is still answered and the established event arrives within the Recorder's 10 s.
        standIn.fixedChallenge = 0x80000003;
        die = DiceController.getBondedDice().iterator().next();
        standIn.attach(die);
        DiceController.connect(die);
        recorder.take("established");
    }

    @Test
    public void failedConnectionsReachTheListenersAndLeaveNoSession() throws Exception {
        // the die holds another developer key
        connect(new int[] {8, 7, 6, 5, 4, 3, 2, 1});
        // With a key other than KEY the handshake fails, and the reason passed to
        // onConnectionFailed must be an AuthenticationException.
        assertTrue(recorder.take("failed").exception instanceof AuthenticationException);
        assertGone(die);
        standIn.stop();

        // the socket cannot be opened
        shadowOf(adapter).setEnabled(false);
        DiceController.connect(die);
        recorder.take("failed");
        assertGone(die);
        // Re-enabled so that connected() below can open its socket.
        shadowOf(adapter).setEnabled(true);

        // a die that is connected already
        connected();
        // A second connect on an authenticated die fails with its own message and leaves the
        // existing session authenticated.
        DiceController.connect(die);
        Exception already = recorder.take("failed").exception;
        assertTrue(already instanceof InvalidArgumentException);
        assertEquals("Die is already connected.", already.getMessage());
        assertTrue(DiceController.isDieAuthenticated(die));
    }

    @Test
    public void disconnectDeauthenticatesTheDieWhichCanConnectAgain() throws Exception {
        Die die = connected();
        DiceController.disconnectDie(die);
        // Disconnecting on request is reported through onConnectionFailed with an
        // AuthenticationException, not through onConnectionLost.
        assertTrue(recorder.take("failed").exception instanceof AuthenticationException);
        assertGone(die);

        standIn.stop();
        standIn.attach(die);
        DiceController.connect(die);
        recorder.take("established");
        // the old link ended as it was asked to, and was not lost
        assertFalse(recorder.has("lost"));
    }

    @Test
    public void disconnectAllDiceDeauthenticatesEveryDie() throws Exception {
        Die die = connected();
        DiceController.disconnectAllDice();
        // disconnectAllDice reports the die through the failed event as well.
        recorder.take("failed");
        assertGone(die);
    }

    @Test
    public void aDroppedLinkIsReportedAsLost() throws Exception {
        Die die = connected();
        // A drop from the die's side raises lost rather than failed, and the session is still
        // removed.
        standIn.dropLink();
        recorder.take("lost");
        assertGone(die);
    }

    @Test
    public void aLinkLostToTheCallbacksIsCleanedUpAndReported() throws Exception {
        Die die = connected();
        // Invokes the registered callbacks directly, with no dropped socket. assertGone runs
        // before the event is taken, so cleanup must be finished by the time the die is reported
        // lost.
        ConnectionRegistry.getCallbacks().onConnectionLost(die);
        assertGone(die);
        recorder.take("lost");
    }

    @Test
    public void aConnectorCancelledBeforeItsSocketConnectsClosesThatSocket() {
        // A die with nothing attached; the connector reports only through this listener, so the
        // failures list counts its outcomes.
        Die die = new Die(device, (short) 0);
        List<Exception> failures = new ArrayList<>();
        PairingConnector connector = new PairingConnector(die, new ConnectionListener() {
            public void onReady(Die ready) {
                fail("a cancelled connector reported " + ready + " ready");
            }

            public void onFailure(Die failed, Exception reason) {
                failures.add(reason);
            }
        }, RuntimeEnvironment.getApplication());
        // the timeout fires before connect() returns, and connect() then succeeds
        connector.cancel();
        // With cancel called before run, the failure must be reported exactly once, and the socket
        // that run opened must end up closed rather than connected.
        connector.run();
        assertEquals(1, failures.size());
        assertFalse(die.getSocket().isConnected());
    }
}
