/*
 * Immutable step values read by LedAnimationPacket, which writes the type and each colour as one
 * byte and the duration as two, so larger values lose their high bits.
 */
package app.dice.link;

/**
 * One step of an LED animation: its type, its colour and its length in animation frames.
 */
public class LedAnimationStep {
	final int type;
	final int r;
	final int g;
	final int b;
	final int duration;

	public LedAnimationStep(int type, int r, int g, int b, int duration) {
		this.type = type;
		this.r = r;
		this.g = g;
		this.b = b;
		this.duration = duration;
	}
}
