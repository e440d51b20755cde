/*
 * Decodes a status byte and, only when it is 0, the inner packet that follows, using the decoder
 * DiceController returns for this packet's type. A nonzero status reads nothing more and gets an
 * empty inner packet from create(), so execute always has an object to pass the status to. PARSER
 * turns any exception into a returned object with failed set, and execute then skips the handler.
 */
package app.dice.link;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;

public class ResetRequest extends DieCommand {
    private static String TAG = ResetRequest.class.getSimpleName();

    public int status = 0;
    public EmptyResponse innerPacket;

    /**
     * @see app.dice.link.PacketParser
     */
    public static final PacketParser<ResetRequest> PARSER = new PacketParser<ResetRequest>() {

        @Override
        public ResetRequest parse(Die die, byte[] message) {
            ResetRequest parsed = new ResetRequest();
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
        // This is a signed read, so a wire 0xFF becomes -1, which still counts as nonzero below.
        status = buffer.get();

        byte[] remainingMessage;

        // Get the sub class type and parse the packet

        @SuppressWarnings("unchecked")
        PacketFactory<EmptyResponse> factory;

        // On a nonzero status the rest of the message is left unread, because no inner payload is
        // decoded.
        if (status == 0){
            remainingMessage = new byte[buffer.remaining()];
            buffer.get(remainingMessage);
            factory = (PacketFactory<EmptyResponse>) DiceController
                            .getDecoder(this.getType());
            innerPacket = factory.parse(die, remainingMessage);
        }
        else {
            factory = (PacketFactory<EmptyResponse>) DiceController
                    .getDecoder(this.getType());
            innerPacket = factory.create();
        }

        return buffer;
    }

    @Override
    public void execute(Die die) {
        if (!failed) {
            // The inner packet's onStatus receives the status even when it is nonzero, so failure
            // handling belongs to that handler.
            innerPacket.onStatus(die, status);
        }
    }
}
