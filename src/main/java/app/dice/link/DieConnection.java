/*
 * Frames outgoing packets with SLIP before they reach the wrapped stream. writePacket serializes a
 * DieCommand, sends its whole backing array through the overridden write(byte[]), and flushes.
 * Only write(byte[]) encodes; the write(int) and write(byte[], int, int) inherited from
 * FilterOutputStream pass bytes through unframed.
 */
package app.dice.link;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Output stream wrapper that SLIP encodes every packet written to the
 * underlying stream.
 */
public class DieConnection extends FilterOutputStream {
    private static final String TAG = DieConnection.class.getSimpleName();

    public DieConnection(OutputStream out) {
        super(out);
    }

    /**
     * Write a {@link app.dice.link.DieCommand} packet to the stream.
     * 
     * @param packet
     *            the {@link app.dice.link.DieCommand} to be written
     * @throws IOException
     */
    public void writePacket(DieCommand packet) throws IOException {
        // array() is the serialized buffer's full backing array, independent of its position or
        // limit, so every byte of that array is framed and sent.
        write(packet.serialize().array());
        flush();
    }

    /**
     * Takes a BLI message byte array, SLIP encodes the array and then writes
     * the encoded bytes to the underlying stream
     * 
     * @param buffer
     *            an array of bytes to be SLIP encoded and written to the
     *            SPP stream
     * @throws IOException
     */
    @Override
    public void write(byte[] buffer) throws IOException {
        // Each input byte takes at most two output bytes, plus the two frame delimiters, so inputs
        // of up to 511 bytes always fit. A longer input can throw BufferOverflowException before
        // anything is written.
        ByteBuffer encodedBuffer = ByteBuffer.allocate(1024);
        
        // Put Begin Envelope
        encodedBuffer.put((byte)0xC0);

        // Encode
        for (final byte b : buffer) {
            // Masking gives 0..255 so the cases compare against unsigned constants. Example:
            // {0x01, 0xC0, 0xDB} is sent as C0 01 DB DC DB DD C0.
            switch (b & 0xff) {
                case 0xc0:
                    encodedBuffer.put((byte) 0xdb); // escaped END
                    encodedBuffer.put((byte) 0xdc); // ESC_END
                    break;
                case 0xdb:
                    encodedBuffer.put((byte) 0xdb); // escaped ESC
                    encodedBuffer.put((byte) 0xdd); // ESC_ESC
                    break;
                default:
                    encodedBuffer.put(b);
                    break;
            }
        }
        
        // Put End Envelope
        encodedBuffer.put((byte) 0xC0);
        
        // Write to stream
        out.write(encodedBuffer.array(), 0, encodedBuffer.position());
    }
}
