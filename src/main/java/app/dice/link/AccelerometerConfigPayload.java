/*
 * Builds the two-byte accelerometer configuration that ConfigPayload writes. The casts keep only
 * the low 8 bits, so a frequency of 300 goes out as 44.
 */
package app.dice.link;

import us.nortera.android.sdk.protocol.constants.Constants;

/**
 * Code 520, accelerometer configuration. Payload: frequency in Hz (1 byte), filter
 * type bits (1 byte).
 */
public class AccelerometerConfigPayload extends ConfigPayload {
	public static final PacketFactory<AccelerometerConfigPayload> FACTORY =
			factory(AccelerometerConfigPayload::new);

	AccelerometerConfigPayload() {
		this(0, 0);
	}

	public AccelerometerConfigPayload(int freq, int type) {
		super(Constants.DataSource.DATA_SOURCE_ACCELEROMETER, (byte) freq, (byte) type);
	}
}
