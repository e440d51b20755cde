/*
 * Implementers receive the die either way, and on failure also the exception that explains why.
 */
package app.dice.link;

import us.nortera.android.sdk.Die;

/**
 * Told once by {@link PairingConnector} whether the Bluetooth link came up.
 */
public interface ConnectionListener {
	void onReady(Die die);

	void onFailure(Die die, Exception reason);
}
