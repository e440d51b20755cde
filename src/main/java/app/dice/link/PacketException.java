/*
 * Unchecked, so parsing code can throw it without declaring it; it carries only a message.
 */
package app.dice.link;

/**
 * A frame that cannot be read as the packet its code names.
 */
public class PacketException extends RuntimeException {
	public PacketException(String message) {
		super(message);
	}
}
