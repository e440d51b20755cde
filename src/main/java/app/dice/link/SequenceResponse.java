/*
 * Holds an eight-entry key sequence, filled one entry at a time with setKeyByte, that serialize
 * writes out as eight bytes. onState reacts to the die's status for that write: status 0 sends a
 * 771 request to the same die. Any other status ends authentication by marking the die failed,
 * cleaning it up, stopping the auth timer if idle and dispatching an AuthenticationException.
 */
package app.dice.link;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.DiceEventDispatcher;
import us.nortera.android.sdk.exception.AuthenticationException;

public class SequenceResponse extends EmptyResponse {

    private static final String TAG = SequenceResponse.class.getSimpleName();
    private int key[];

    public static final PacketFactory<SequenceResponse> PARSER = new PacketFactory<SequenceResponse>() {
        @Override
        public SequenceResponse parse(Die die, byte[] message) {
            SequenceResponse parsed = new SequenceResponse();
            parsed.parse(die, message);
            return parsed;
        }

        @Override
        public SequenceResponse create() {
            return new SequenceResponse();
        }
    };

    public SequenceResponse() {
        key = new int[8];
    }

    public void setKeyByte(int idx, int val) {
        // idx must be 0..7; any other index throws ArrayIndexOutOfBoundsException.
        key[idx] = val;
    }

    @Override
    public ByteBuffer serialize() {
        // Each int is cast to a byte, so only its low eight bits are sent; for example, 0x1AB goes
        // out as 0xAB. The buffer is not flipped, leaving position at 8, but callers that use
        // array() still see all eight bytes.
        ByteBuffer out = ByteBuffer.allocate(key.length);
        for (int b : key) {
            out.put((byte) b);
        }
        return out;
    }

    @Override
    public void onState(Die die, int status) {

        if(status == 0) {
            DiceController.sendRequest(new SimpleRequest(771), die);
        } else {
            DiceController.markAuthFailed(die);
            DiceController.cleanupDie(die);
            DiceController.stopAuthTimerIfIdle();
            AuthenticationException exception = new AuthenticationException("Die "
                            + die.getAddress()
                            + "has failed to write authentication key: Status: "
                            + status);
            DiceEventDispatcher.dispatchAuthFailure(die, exception);
        }
    }

}
