/*
 * Completes the handshake once ResponseHandler771 has asked for code 513. parse fills private
 * fields from the 26-byte payload, and only when the read status is 0 are they copied to the die,
 * which is then marked authenticated and announced. Any other status marks the authentication as
 * failed, cleans the die up and sends an AuthenticationException to the listeners.
 */
package app.dice.link;

import java.nio.ByteBuffer;

import us.nortera.android.sdk.DiceController;
import us.nortera.android.sdk.DiceEventDispatcher;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.exception.AuthenticationException;
import us.nortera.android.sdk.responsedata.HardwareVersion;
import us.nortera.android.sdk.responsedata.SoftwareVersion;

/**
 * Die information (code 513), the last read of the handshake. Payload: face count (1 byte), LED
 * count (1), software version major (1), minor (1) and build (2), hardware version major (1) and
 * minor (1), animation frames a second (1), status (1), model number (4, unsigned), then the UID
 * (three times 4 bytes), all low byte first.
 */
public class ResponseHandler513 extends EmptyResponse {
	public static final PacketFactory<ResponseHandler513> FACTORY =
			factory(ResponseHandler513::new);

	private int faceCount;
	private int ledCount;
	private SoftwareVersion softwareVersion;
	private HardwareVersion hardwareVersion;
	private int animFps;
	private int status;
	private long modelNumber;
	private final int[] uid = new int[3];

	@Override
	public ByteBuffer parse(Die die, byte[] payload) {
		ByteBuffer buf = super.parse(die, payload);
		faceCount = buf.get() & 0xFF;
		ledCount = buf.get() & 0xFF;
		// Java evaluates arguments left to right, so major, minor and build are read in wire
		// order.
		softwareVersion = new SoftwareVersion(buf.get() & 0xFF, buf.get() & 0xFF,
				buf.getShort() & 0xFFFF);
		hardwareVersion = new HardwareVersion(buf.get() & 0xFF, buf.get() & 0xFF);
		animFps = buf.get() & 0xFF;
		status = buf.get() & 0xFF;
		// The mask keeps the model number unsigned: 0xFFFFFFFF reads as 4294967295, not -1.
		modelNumber = buf.getInt() & 0xFFFFFFFFL;
		for (int i = 0; i < uid.length; i++) {
			// The UID words stay signed ints.
			uid[i] = buf.getInt();
		}
		return buf;
	}

	/**
	 * On success the die takes what it reported, is marked authenticated and the connection
	 * listeners hear of it; otherwise it is torn down as a failed authentication.
	 */
	@Override
	public void onReadResult(Die die, int result) {
		if (result == 0) {
			die.setFaceCount(faceCount);
			die.setLedCount(ledCount);
			die.setSoftwareVersion(softwareVersion);
			die.setHardwareVersion(hardwareVersion);
			die.setAnimFps(animFps);
			die.setStatus(status);
			die.setModelNumber(modelNumber);
			die.setUID(uid);
			// Every field is set before the die is marked authenticated and announced, so
			// listeners read complete information.
			die.setAuthenticated(true);
			DiceController.markAuthenticated(die);
			DiceEventDispatcher.notifyConnected(die);
		} else {
			DiceController.markAuthFailed(die);
			// The die is cleaned up before the failure is dispatched.
			DiceController.cleanupDie(die);
			DiceEventDispatcher.dispatchAuthFailure(die, new AuthenticationException("Die "
					+ die.getAddress() + " has failed to report its information: Status: "
					+ result));
		}
	}
}
