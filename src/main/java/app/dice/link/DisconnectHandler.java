/*
 * Decodes a four-byte little-endian challenge and, on a status callback, either continues
 * authentication with that challenge or ends it. onStatus relies on parse having set challenge
 * first. With status 0 on an unauthenticated die, it sends the SequenceResponse that
 * DiceController.createSequence builds from the challenge as a 770 packet and records the start
 * time. Any other combination marks the die failed, cleans it up, stops the auth timer if idle and
 * dispatches an AuthenticationException.
 */
package app.dice.link;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.DiceEventDispatcher;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.exception.AuthenticationException;

/**
 * Response carrying a four-byte authentication challenge.
 */
public class DisconnectHandler extends EmptyResponse {

    private static final String TAG = DisconnectHandler.class.getSimpleName();
    private int challenge;

    public static final PacketFactory<DisconnectHandler> PARSER = new PacketFactory<DisconnectHandler>() {

        @Override
        public DisconnectHandler parse(Die die, byte[] message) {
            // Unlike the DieCommand PARSER wrappers, this one catches nothing, so a short
            // message's BufferUnderflowException reaches the caller.
            DisconnectHandler parsed = new DisconnectHandler();
            parsed.parse(die, message);
            return parsed;
        }

        @Override
        public DisconnectHandler create() {
            return new DisconnectHandler();
        }
    };

    /**
     * Parses the four byte little-endian challenge into the integer
     * challenge
     */
    @Override
    public ByteBuffer parse(Die die, byte[] message) {
        ByteBuffer buffer = super.parse(die, message);
        // Example: bytes 01 02 03 04 give 0x04030201. A last byte of 0x80 or more makes the int
        // negative, but the bit pattern is kept intact.
        this.setChallenge((buffer.get() & 0xFF)
                | ((buffer.get() & 0xFF) << 8)
                | ((buffer.get() & 0xFF) << 16)
                | ((buffer.get() & 0xFF) << 24));
        return buffer;
    }

    private void setChallenge(int challenge) {
        this.challenge = challenge;
    }

    public int getChallenge() {
        return this.challenge;
    }

    @Override
    public void onStatus(Die die, int status) {

        boolean isAuthenticated = die.isAuthenticated();

        // An already authenticated die takes the failure branch even with status 0, and is
        // reported as deauthenticated.
        if(status == 0 && !isAuthenticated) {
            // Send authentication key request
            SequenceResponse keyResponse = DiceController.createSequence(challenge);
            DiceController.setAuthStartTime(die, System.currentTimeMillis());
            DiceController.sendRequest(new PacketWrapper(770, keyResponse), die);
        } else {
            DiceController.markAuthFailed(die);
            DiceController.cleanupDie(die);
            DiceController.stopAuthTimerIfIdle();

            AuthenticationException exception = null;
            // The message is chosen from the flag read before the failure calls above. Only the
            // unauthenticated case includes the status code in its text.
            if (isAuthenticated) {
                exception = new AuthenticationException("Die "
                                + die.getAddress()
                                + " has been deauthenticated");
            } else {
                exception = new AuthenticationException("Die "
                                + die.getAddress()
                                + "has failed to authenticate: Status: "
                                + status);
            }

            DiceEventDispatcher.dispatchAuthFailure(die, exception);
        }
    }

}
