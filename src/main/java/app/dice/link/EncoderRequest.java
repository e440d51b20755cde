/*
 * Decodes a one-byte state from a packet. When executed, it passes that state to onState of a
 * fresh response object from the decoder DiceController returns for this packet's type. PARSER
 * catches every parse exception and returns the object with failed set, which execute treats as
 * nothing to do.
 */
package app.dice.link;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;

public class EncoderRequest extends DieCommand {
    private static String TAG = EncoderRequest.class.getSimpleName();

    int state = 0;

    /**
     * @see app.dice.link.PacketParser
     */
    public static final PacketParser<EncoderRequest> PARSER = new PacketParser<EncoderRequest>() {

        @Override
        public EncoderRequest parse(Die die, byte[] message) {
            EncoderRequest parsed = new EncoderRequest();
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
        // This is a signed read: wire bytes 0x80..0xFF arrive as -128..-1, so a handler testing
        // state == 0 treats only a zero byte as success.
        state = buffer.get();
        return buffer;
    }

    @Override
    public void execute(Die die) {
        if (!failed) {
            @SuppressWarnings("unchecked")
            PacketFactory<EmptyResponse> factory = (PacketFactory<EmptyResponse>) DiceController
            .getDecoder(this.getType());
            // The response is created blank, so the state passed here is its only input.
            factory.create().onState(die, state);
        }
    }
}
