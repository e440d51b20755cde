/*
 * Decodes a packet whose remaining body is itself another packet: parse copies the bytes that
 * super.parse left unread and hands them to the decoder DiceController returns for this packet's
 * type, keeping the result as innerPacket. PARSER wraps parsing so that any exception gives back
 * an object with failed set instead of propagating. execute forwards to innerPacket only when
 * parsing succeeded.
 */
package app.dice.link;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.Die;

public class AnimationStatusRequest extends DieCommand {
    private static String TAG = AnimationStatusRequest.class.getSimpleName();

    public EmptyResponse innerPacket;

    /**
     * @see app.dice.link.PacketParser
     */
    public static final PacketParser<AnimationStatusRequest> PARSER = new PacketParser<AnimationStatusRequest>() {

        @Override
        public AnimationStatusRequest parse(Die die, byte[] message) {
            AnimationStatusRequest parsed = new AnimationStatusRequest();
            // Every Exception ends up here with failed set, including a null or wrongly typed
            // decoder. The object is still returned, so callers check failed or rely on execute
            // skipping it.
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

        // Only the unread bytes are copied, starting where super.parse left the position, so the
        // inner decoder sees its own packet starting at index 0.
        byte[] remainingMessage = new byte[buffer.remaining()];
        buffer.get(remainingMessage);

        // Get the sub class type and parse the packet

        @SuppressWarnings("unchecked")
        PacketFactory<EmptyResponse> factory = (PacketFactory<EmptyResponse>) DiceController
        .getDecoder(this.getType());
        innerPacket = factory.parse(die, remainingMessage);
        return buffer;
    }

    @Override
    public void execute(Die die) {
        // This check also protects innerPacket, which stays null when parse threw before assigning
        // it.
        if (!failed) {
            innerPacket.execute(die);
        }
    }
}
