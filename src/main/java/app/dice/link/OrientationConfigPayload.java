/*
 * Builds the one-byte orientation configuration for ConfigPayload. Only the low 8 bits of the
 * frequency survive the cast, so 256 goes out as 0.
 */
package app.dice.link;

import us.nortera.android.sdk.protocol.constants.Constants;

/**
 * Code 522, orientation configuration. Payload: frequency in Hz (1 byte).
 */
public class OrientationConfigPayload extends ConfigPayload {
	public static final PacketFactory<OrientationConfigPayload> FACTORY =
			factory(OrientationConfigPayload::new);

	OrientationConfigPayload() {
		this(0);
	}

	public OrientationConfigPayload(int freq) {
		super(Constants.DataSource.DATA_SOURCE_ORIENTATION, (byte) freq);
	}
}
