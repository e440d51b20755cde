/*
 * Builds the two-byte magnetometer configuration under DATA_SOURCE_MAGNETOMETER. Frequency and
 * filter type are cast to bytes, so 257 Hz is written as 1.
 */
package app.dice.link;

import us.nortera.android.sdk.protocol.constants.Constants;

/**
 * Code 519, magnetometer configuration. Payload: frequency in Hz (1 byte), filter
 * type bits (1 byte).
 */
public class MagnetometerConfigPayload extends ConfigPayload {
	public static final PacketFactory<MagnetometerConfigPayload> FACTORY =
			factory(MagnetometerConfigPayload::new);

	MagnetometerConfigPayload() {
		this(0, 0);
	}

	public MagnetometerConfigPayload(int freq, int type) {
		super(Constants.DataSource.DATA_SOURCE_MAGNETOMETER, (byte) freq, (byte) type);
	}
}
