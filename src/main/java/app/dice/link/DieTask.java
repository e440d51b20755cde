/*
 * Names each per-die thread from a tag and the die's address, so "Reader" gives
 * "Reader[<address>]", and builds logPrefix from that name.
 */
package app.dice.link;

import us.nortera.android.sdk.Die;

/**
 * Base of the threads that work for one die.
 */
abstract class DieTask extends Thread {
	protected final Die die;
	protected final String logPrefix;

	DieTask(Die die, String name) {
		super(name);
		this.die = die;
		this.logPrefix = name + ": ";
	}

	static String buildThreadName(String tag, Die die) {
		return tag + "[" + die.getAddress() + "]";
	}
}
