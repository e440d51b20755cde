/*
 * Handles the die's answer to the authentication step. parse keeps the first payload byte as
 * authStatus, and onStatus either moves on by requesting code 513, which ResponseHandler513
 * handles, or fails the die. Success needs both an operation status of 0 and an authStatus of 2.
 * Anything else is a failure, including a packet that was never parsed, whose authStatus stays 0.
 */
package app.dice.link;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DiceEventDispatcher;
import us.nortera.android.sdk.exception.AuthenticationException;

public class ResponseHandler771 extends EmptyResponse {

    private static final String TAG = ResponseHandler771.class.getSimpleName();
    private int authStatus;

    /**
     * Works like EmptyResponse.factory: each parse builds a new packet.
     */
    public static final PacketFactory<ResponseHandler771> PARSER = new PacketFactory<ResponseHandler771>() {
        @Override
        public ResponseHandler771 parse(Die die, byte[] message) {
            ResponseHandler771 parsed = new ResponseHandler771();
            parsed.parse(die, message);
            return parsed;
        }

        @Override
        public ResponseHandler771 create() {
            return new ResponseHandler771();
        }
    };

    public ResponseHandler771() {
        authStatus = 0;
    }

    @Override
    public ByteBuffer parse(Die die, byte[] message) {
        ByteBuffer buffer = ByteBuffer.wrap(message);
        // Auth status
        authStatus = buffer.get() & 0xff;
        return buffer;
    }

    @Override
    public void onStatus(Die die, int status) {

        if (status == 0 && authStatus == 2) {
            DiceController.sendRequest(new SimpleRequest(513), die);
        } else {
            DiceController.markAuthFailed(die);
            DiceController.cleanupDie(die);
            // On failure the die is marked and cleaned up, and the auth timer is stopped when
            // idle, before the listeners hear of it.
            DiceController.stopAuthTimerIfIdle();

            AuthenticationException exception = new AuthenticationException("Die "
                            + die.getAddress()
                            + "has failed to authenticate: Operation status: "
                            + status
                            + " Authentication status: "
                            + authStatus);
            DiceEventDispatcher.dispatchAuthFailure(die, exception);
        }
    }
}
