/*
 * Decodes a one-byte mode from a packet. When executed, it passes that mode to onMode of a fresh
 * response object made by the decoder DiceController returns for this packet's type. PARSER turns
 * any parse exception into a returned object with failed set, and execute then does nothing.
 */
package app.dice.link;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;

public class DeveloperKeyRequest extends DieCommand {
    private static String TAG = DeveloperKeyRequest.class.getSimpleName();

    int mode = 0;

    /**
     * @see app.dice.link.PacketParser
     */
    public static final PacketParser<DeveloperKeyRequest> PARSER = new PacketParser<DeveloperKeyRequest>() {

        @Override
        public DeveloperKeyRequest parse(Die die, byte[] message) {
            DeveloperKeyRequest parsed = new DeveloperKeyRequest();
            try {
                parsed.parse(die, message);
            } catch (BufferUnderflowException e) {
                parsed.failed = true;
            } catch (PacketException e) {
                parsed.failed = true;
            } catch (Exception e) {
                parsed.failed = true;
            }
            return parsed;
        }
    };

    @Override
    public ByteBuffer parse(Die die, byte[] message) {
        ByteBuffer buffer = super.parse(die, message);
        // buffer.get() returns a signed byte, so a wire value of 0xFF becomes mode -1. An
        // exhausted buffer throws BufferUnderflowException, which PARSER turns into failed.
        mode = buffer.get();
        return buffer;
    }

    @Override
    public void execute(Die die) {
        if (!failed) {
            @SuppressWarnings("unchecked")
            PacketFactory<EmptyResponse> factory = (PacketFactory<EmptyResponse>) DiceController
                    .getDecoder(this.getType());
            // create() makes an empty response rather than parsing one, so the mode read here is
            // its only input.
            factory.create().onMode(die, mode);
        }
    }

}
