/*
 * Sits between EmptyResponse's hooks and each subclass's dispatch. Completed events and read
 * answers both end in dispatch, carrying an exception only when the read status is non-zero. The
 * subscription count goes to requestData with the source given at construction.
 */
package app.dice.link;

import us.nortera.android.sdk.DiceEventDispatcher;
import us.nortera.android.sdk.Die;
import us.nortera.android.sdk.exception.DieCommunicationException;
import us.nortera.android.sdk.protocol.constants.Constants;

/**
 * A packet of one data source: its events and read answers go to the response listeners, a
 * failing read status as a DieCommunicationException, and the answer to its subscription with
 * its data source.
 */
abstract class ReadoutHandler extends EmptyResponse {
	private final Constants.DataSource source;

	ReadoutHandler(Constants.DataSource source) {
		this.source = source;
	}

	/** Hands the parsed data, or the failure, to the listeners. */
	abstract void dispatch(Die die, Exception exception);

	@Override
	public void onReadComplete(Die die) {
		dispatch(die, null);
	}

	@Override
	public void onReadResult(Die die, int result) {
		// A status of 3, for example, dispatches the parsed data together with a
		// DieCommunicationException carrying 3.
		dispatch(die, result == 0 ? null : new DieCommunicationException("Read failed", result));
	}

	@Override
	public void requestData(Die die, int expectedPackets) {
		DiceEventDispatcher.requestData(die, expectedPackets, source);
	}
}
