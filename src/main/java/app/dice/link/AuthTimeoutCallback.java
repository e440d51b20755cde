/*
 * Declares the one method, cancel, that implementers fill with what happens when the wait runs
 * out.
 */
package app.dice.link;

/**
 * What a {@link TimedTask} calls when its time comes.
 */
public interface AuthTimeoutCallback {
	void cancel();
}
