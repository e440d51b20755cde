/*
 * Builds the one-byte proximity configuration. It subscribes under DATA_SOURCE_CAPACITIVE, the
 * source ConfigPayload passes to requestData.
 */
package app.dice.link;

import us.nortera.android.sdk.protocol.constants.Constants;

/**
 * Code 521, proximity configuration. Payload: frequency in Hz (1 byte).
 */
public class ProximityConfigPayload extends ConfigPayload {
	public static final PacketFactory<ProximityConfigPayload> FACTORY =
			factory(ProximityConfigPayload::new);

	ProximityConfigPayload() {
		this(0);
	}

	public ProximityConfigPayload(int freq) {
		super(Constants.DataSource.DATA_SOURCE_CAPACITIVE, (byte) freq);
	}
}
