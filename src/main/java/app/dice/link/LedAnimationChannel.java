/*
 * Pairs an LED mask with its steps. LedAnimationPacket writes the mask as 4 bytes and the step
 * count as one.
 */
package app.dice.link;

/**
 * The steps that the LEDs of one mask play.
 */
public class LedAnimationChannel {
	final int ledMask;
	final LedAnimationStep[] steps;

	public LedAnimationChannel(int ledMask, LedAnimationStep[] steps) {
		this.ledMask = ledMask;
		this.steps = steps;
	}
}
