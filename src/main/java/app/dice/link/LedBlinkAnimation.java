/*
 * Immutable animation description that LedAnimationPacket serializes. The id goes out as four
 * bytes, while priority, repetitions and the channel count go out as one byte each.
 */
package app.dice.link;

/**
 * An LED animation: its id, its priority, how often it repeats and its channels.
 */
public class LedBlinkAnimation {
	final int id;
	final int priority;
	final int repetitions;
	final LedAnimationChannel[] channels;

	public LedBlinkAnimation(int id, int priority, int repetitions,
			LedAnimationChannel[] channels) {
		this.id = id;
		this.priority = priority;
		this.repetitions = repetitions;
		this.channels = channels;
	}
}
