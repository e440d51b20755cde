/*
 * Wraps one storage operation. serialize puts the operation byte before the bytes of a payload
 * such as PStorageReadPayload. For answers, the same class parses the event and keeps only the
 * fields its answer byte selects. A failing write result is reported at once through onState,
 * while success waits for the event, whose onReadComplete stores record descriptions on the die or
 * reports the value or the result.
 */
package app.dice.link;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceEventDispatcher;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.protocol.payload.storage.record.PStorageRecordDescription;
import us.nortera.android.sdk.protocol.payload.storage.record.PStorageValue;

/**
 * Code 518, the die's persistent storage. Written: the operation (1 byte: 1 reset, 3 initialize,
 * 5 read, 7 write), then its payload. The die's write result reports only a failure; what a
 * command did comes as an event: the operation plus one (1 byte), then for 4 (initialized) the
 * first handle (1), the number of records (1) and a PStorageRecordDescription each, by handle
 * from the first; for 6 (read) the handle (1) and the PStorageValue; for 2 (reset) and 8 (written)
 * nothing more.
 */
public class PStorageCommand extends EmptyResponse {
	public static final PacketFactory<PStorageCommand> FACTORY = factory(PStorageCommand::new);

	private final int operation;
	private final DieCommand payload;
	private int answer;
	private int firstHandle;
	private PStorageRecordDescription[] descriptions;
	private int handle;
	private PStorageValue value;

	/**
	 * Used by FACTORY to parse events; with no payload, such a packet cannot be serialized.
	 */
	PStorageCommand() {
		this(0, null);
	}

	public PStorageCommand(int operation, DieCommand payload) {
		this.operation = operation;
		this.payload = payload;
	}

	@Override
	public ByteBuffer serialize() {
		byte[] data = payload.serialize().array();
		// A read (operation 5) of handle 2 gives the two bytes 05 02.
		return ByteBuffer.allocate(1 + data.length).put((byte) operation).put(data);
	}

	@Override
	public ByteBuffer parse(Die die, byte[] message) {
		ByteBuffer buf = super.parse(die, message);
		answer = buf.get() & 0xFF;
		if (answer == 4) {
			firstHandle = buf.get() & 0xFF;
			descriptions = new PStorageRecordDescription[buf.get() & 0xFF];
			for (int i = 0; i < descriptions.length; i++) {
				descriptions[i] = PStorageRecordDescription.read(buf);
			}
		} else if (answer == 6) {
			handle = buf.get() & 0xFF;
			value = PStorageValue.read(buf);
		}
		return buf;
	}

	@Override
	public void onState(Die die, int state) {
		// State 0 is skipped here because success is reported once the event arrives.
		if (state != 0) {
			DiceEventDispatcher.dispatchStorageResult(die, state);
		}
	}

	@Override
	public void onReadComplete(Die die) {
		if (answer == 4) {
			for (int i = 0; i < descriptions.length; i++) {
				// Handles run on from firstHandle: a first handle of 3 with two descriptions fills
				// keys 3 and 4.
				die.valueDescriptions.put(firstHandle + i, descriptions[i]);
			}
			DiceEventDispatcher.dispatchStorageInitialized(die);
		} else if (answer == 6) {
			DiceEventDispatcher.dispatchStorageValue(die, handle, value);
		} else {
			// Answers 2 and 8, and any other answer, are reported as result 0.
			DiceEventDispatcher.dispatchStorageResult(die, 0);
		}
	}
}
