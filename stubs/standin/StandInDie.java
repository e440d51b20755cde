package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import app.dice.link.DieCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import us.nortera.android.sdk.Die;

/**
 * Stand-in of the die device, for tests and the example under Robolectric. It is not part of the
 * SDK: it takes the die's side of the Bluetooth socket that the SDK opened (the feeder and sink
 * of Robolectric's socket), decodes the SDK's SLIP frames and answers them as a die would, from
 * its own fields: the handshake against the developer key it is given, reads, writes,
 * subscriptions and storage. Events go out when its caller asks, and only for subscribed codes.
 * Frames are written from one long-lived thread, as Robolectric's pipes need.
 */
public class StandInDie {
    private static final int KIND_WRITE_RESULT = 2;
    private static final int KIND_READ_RESULT = 4;
    private static final int KIND_SUBSCRIPTION_RESULT = 6;
    private static final int KIND_EVENT = 7;
    private static final byte[] END = new byte[0];

    // What the die reports of itself (code 513).
    public int faceCount = 6;
    public int ledCount = 12;
    public int[] softwareVersion = {1, 2, 300};
    public int[] hardwareVersion = {2, 1};
    public int animFps = 30;
    public int status = 0;
    public long modelNumber = 0xA1B2C3D4L;
    public int[] uid = {0x11111111, 0x22222222, 0x33333333};

    // Sensors, sent as read answers and events.
    public int timestamp = 1000;
    public int face = 1;
    public int touchMask = 0;
    public int touchChange = 0;
    public int[] proximity = {0, 0, 0, 0, 0, 0};
    public int[] accelerometer = {0, 0, 0};
    public int[] magnetometer = {0, 0, 0};
    public int[] orientation = {0, 0, 0};
    public int[] tap = {0, 0, 0};
    public int temperature = 2150;
    public int batteryState = 0;
    public int batteryLevel = 80;
    public int powerMode = 0;
    public int ledAnimationId = 0;
    public int ledState = 0;
    /** Status of every read of a sensor code; 0 answers with data. */
    public volatile int readStatus = 0;
    /** Challenge of every handshake; null draws one from the whole 32-bit range. */
    public volatile Integer fixedChallenge;

    private final int[] developerKey;
    private final Random random = new Random();
    private final Set<Integer> subscribed = ConcurrentHashMap.newKeySet();
    private final Map<Integer, byte[]> lastWrites = new ConcurrentHashMap<>();
    private volatile BlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
    private int rolls;
    private int[] faceRolls;
    private byte[][] records;
    private int challenge;
    private boolean keyAccepted;
    private volatile boolean running;
    private Thread reader;

    public StandInDie(int[] developerKey) {
        this.developerKey = developerKey;
        resetStorage();
    }

    /** Plays the die for the next socket that the SDK opens for this die. */
    public void attach(final Die die) {
        faceRolls = new int[faceCount];
        outgoing = new LinkedBlockingQueue<>();
        running = true;
        final BluetoothSocket previous = die.getSocket();
        reader = new Thread(() -> serve(die, previous), "StandInDie.reader");
        reader.start();
    }

    /** Ends the link from the die's side: its writer stops, so the SDK's reads fail. */
    public void dropLink() {
        running = false;
        outgoing.add(END);
        reader.interrupt();
    }

    public void stop() {
        dropLink();
    }

    /** The payload of the last write of this code, or null. */
    public byte[] lastWrite(int code) {
        return lastWrites.get(code);
    }

    public boolean isSubscribed(int code) {
        return subscribed.contains(code);
    }

    /** Rolls the die to the given face; the roll event goes out if rolls are subscribed. */
    public synchronized boolean roll(int face, int duration) {
        this.face = face;
        rolls++;
        faceRolls[face - 1]++;
        timestamp += duration;
        return sendEvent(257, buffer().putInt(timestamp).putShort((short) duration).put((byte) 0)
                .put((byte) face));
    }

    /** Sends the event of a sensor code, from the fields, if that code is subscribed. */
    public synchronized boolean sendReadout(int code) {
        return sendEvent(code, readout(code));
    }

    private boolean sendEvent(int code, ByteBuffer payload) {
        if (!subscribed.contains(code))
            return false;
        send(KIND_EVENT, code, payload);
        return true;
    }

    private static ByteBuffer buffer() {
        return ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] bytes(ByteBuffer written) {
        return Arrays.copyOf(written.array(), written.position());
    }

    private ByteBuffer readout(int code) {
        ByteBuffer out = buffer();
        switch (code) {
            case 258: return vector(out, magnetometer);
            case 259: return vector(out, accelerometer);
            case 260: return out.putInt(timestamp).putShort((short) temperature);
            case 261: return out.putInt(timestamp).putInt(touchMask).putInt(touchChange);
            case 262:
                out.putInt(timestamp);
                for (int p : proximity)
                    out.put((byte) p);
                return out;
            case 263: return vector(out, orientation);
            case 264: return vector(out, tap);
            case 265: return out.putInt(timestamp).put((byte) face);
            case 266: return out.putInt(timestamp).putInt(ledAnimationId).put((byte) ledState);
            case 267:
                out.putInt(rolls).put((byte) faceRolls.length);
                for (int n : faceRolls)
                    out.putInt(n);
                return out;
            case 515: return out.put((byte) powerMode);
            case 516: return out.put((byte) batteryState).put((byte) batteryLevel);
            default: return null;
        }
    }

    private ByteBuffer vector(ByteBuffer out, int[] v) {
        return out.putInt(timestamp).putShort((short) v[0]).putShort((short) v[1])
                .putShort((short) v[2]);
    }

    private void serve(Die die, BluetoothSocket previous) {
        BluetoothSocket socket;
        while ((socket = die.getSocket()) == null || socket == previous || !socket.isConnected()) {
            if (!pause())
                return;
        }
        final OutputStream toSdk = shadowOf(socket).getInputStreamFeeder();
        InputStream fromSdk = shadowOf(socket).getOutputStreamSink();
        final BlockingQueue<byte[]> frames = outgoing;
        new Thread(() -> write(frames, toSdk), "StandInDie.writer").start();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean escaped = false;
        while (running) {
            int b;
            try {
                b = fromSdk.read();
            } catch (IOException e) {
                // Each SDK send is a thread of its own; once it ends, the pipe reports it until
                // the next one writes.
                if (!pause())
                    return;
                continue;
            }
            if (b < 0) {
                return;
            } else if (escaped) {
                frame.write(b == 0xDC ? 0xC0 : 0xDB);
                escaped = false;
            } else if (b == 0xDB) {
                escaped = true;
            } else if (b != 0xC0) {
                frame.write(b);
            } else if (frame.size() > 0) {
                answer(ByteBuffer.wrap(frame.toByteArray()).order(ByteOrder.LITTLE_ENDIAN));
                frame.reset();
            }
        }
    }

    private boolean pause() {
        try {
            Thread.sleep(5);
            return running;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void write(BlockingQueue<byte[]> frames, OutputStream toSdk) {
        try {
            for (byte[] frame = frames.take(); frame != END; frame = frames.take()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(0xC0);
                for (byte b : frame) {
                    if ((b & 0xFF) == 0xC0 || (b & 0xFF) == 0xDB) {
                        out.write(0xDB);
                        out.write((b & 0xFF) == 0xC0 ? 0xDC : 0xDD);
                    } else {
                        out.write(b);
                    }
                }
                out.write(0xC0);
                try {
                    toSdk.write(out.toByteArray());
                    toSdk.flush();
                } catch (IOException e) {
                    // the SDK closed its end of the link; the frame is lost, as on air
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    private void send(int kind, int code, ByteBuffer payload) {
        ByteBuffer frame = buffer().put((byte) kind).putShort((short) code);
        if (payload != null)
            frame.put(payload.array(), 0, payload.position());
        outgoing.add(bytes(frame));
    }

    private synchronized void answer(ByteBuffer frame) {
        int kind = frame.get();
        int code = frame.getShort() & 0xFFFF;
        byte[] payload = new byte[frame.remaining()];
        frame.get(payload);
        if (kind == DieCommand.KIND_READ) {
            boolean failing = readStatus != 0 && readout(code) != null;
            ByteBuffer data = failing ? null : read(code);
            int result = failing ? readStatus : data == null ? 1 : 0;
            ByteBuffer out = buffer().put((byte) result);
            if (data != null)
                out.put(data.array(), 0, data.position());
            send(KIND_READ_RESULT, code, out);
        } else if (kind == DieCommand.KIND_WRITE) {
            lastWrites.put(code, payload);
            int state = write(code, ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN));
            send(KIND_WRITE_RESULT, code, buffer().put((byte) state));
            if (code == 518 && state == 0)
                send(KIND_EVENT, 518, storageAnswer(payload));
        } else if (kind == DieCommand.KIND_SUBSCRIBE) {
            subscribe(code, payload[0] != 0);
            send(KIND_SUBSCRIPTION_RESULT, code, buffer().put((byte) 0));
        }
    }

    private void subscribe(int code, boolean on) {
        if (on)
            subscribed.add(code);
        else
            subscribed.remove(code);
    }

    private ByteBuffer read(int code) {
        switch (code) {
            case 769:
                challenge = fixedChallenge != null ? fixedChallenge : random.nextInt();
                keyAccepted = false;
                return buffer().putInt(challenge);
            case 771:
                return buffer().put((byte) (keyAccepted ? 2 : 1));
            case 513:
                return buffer().put((byte) faceCount).put((byte) ledCount)
                        .put((byte) softwareVersion[0]).put((byte) softwareVersion[1])
                        .putShort((short) softwareVersion[2]).put((byte) hardwareVersion[0])
                        .put((byte) hardwareVersion[1]).put((byte) animFps).put((byte) status)
                        .putInt((int) modelNumber).putInt(uid[0]).putInt(uid[1]).putInt(uid[2]);
            default:
                return readout(code);
        }
    }

    private int write(int code, ByteBuffer payload) {
        switch (code) {
            case 770:
                byte[] sequence = new byte[8];
                payload.get(sequence);
                keyAccepted = Arrays.equals(sequence, expectedSequence());
                return 0;
            case 519: subscribe(258, true); return 0;
            case 520: subscribe(259, true); return 0;
            case 521: subscribe(262, true); return 0;
            case 522: subscribe(263, true); return 0;
            case 518: return storage(payload);
            case 266:
                ledAnimationId = payload.getInt();
                return 0;
            case 514:
            case 517:
                return 0;
            default:
                return 1;
        }
    }

    /** The eight bytes the die expects for its challenge from a holder of its developer key. */
    private byte[] expectedSequence() {
        ByteBuffer key = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        for (int k : developerKey)
            key.put((byte) k);
        key.flip();
        int low = rotate(key.getInt(), challenge & 0xFFFF);
        int high = rotate(key.getInt(), challenge >>> 16);
        return bytes(buffer().putInt(low).putInt(high));
    }

    private static int rotate(int value, int times) {
        for (int i = 0; i < times; i++)
            value = value < 0 ? (value << 1) ^ 0xD0000001 : value << 1;
        return value;
    }

    // Storage: each record is its type, flags, minimum and maximum, and its value as on the wire.
    private static final int[][] RECORD_LIMITS = {
            {0, 1 | 2 | 4 | 8, 0, 100}, {1, 1 | 2 | 4 | 8, -1000, 1000}, {2, 1 | 2, 0, 0},
            {0, 1, 0, 0}, {0, 2, 0, 0}};

    private void resetStorage() {
        records = new byte[][] {
                bytes(buffer().put((byte) 0).putInt(42)),
                bytes(buffer().put((byte) 1).putInt(1).putInt(2).putInt(3)),
                bytes(buffer().put((byte) 2).put((byte) 4).put("dice".getBytes())),
                bytes(buffer().put((byte) 0).putInt(7)),
                bytes(buffer().put((byte) 0).putInt(0))};
    }

    private int storage(ByteBuffer payload) {
        int operation = payload.get();
        if (operation == 1) {
            resetStorage();
        } else if (operation == 5 || operation == 7) {
            int handle = payload.get() & 0xFF;
            int flag = operation == 5 ? 1 : 2;
            if (handle >= records.length || (RECORD_LIMITS[handle][1] & flag) == 0)
                return 1;
            if (operation == 7)
                records[handle] = Arrays.copyOfRange(payload.array(), 2, payload.capacity());
        } else if (operation != 3) {
            return 1;
        }
        return 0;
    }

    private ByteBuffer storageAnswer(byte[] command) {
        int operation = command[0];
        ByteBuffer out = buffer().put((byte) (operation + 1));
        if (operation == 3) {
            int first = command[1];
            out.put((byte) first).put((byte) (records.length - first));
            for (int i = first; i < records.length; i++) {
                int[] limits = RECORD_LIMITS[i];
                out.put((byte) limits[0]).put((byte) limits[1]).putInt(limits[2])
                        .putInt(limits[3]);
            }
        } else if (operation == 5) {
            out.put(command[1]).put(records[command[1]]);
        }
        return out;
    }
}
