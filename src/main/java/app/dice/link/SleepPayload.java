/*
 * Handles the die's answer to the sleep command by passing its write status to
 * dispatchSleepResult, which turns a nonzero status into an exception for onSleepResult.
 */
package app.dice.link;

import us.nortera.android.sdk.DiceEventDispatcher;
import us.nortera.android.sdk.Die;

/**
 * Code 514, puts the die to sleep. No payload; the die's write result goes to the listeners.
 */
public class SleepPayload extends EmptyResponse {
	public static final PacketFactory<SleepPayload> FACTORY = factory(SleepPayload::new);

	@Override
	public void onState(Die die, int state) {
		DiceEventDispatcher.dispatchSleepResult(die, state);
	}
}
