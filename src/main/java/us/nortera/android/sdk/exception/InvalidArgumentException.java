/*
 * Checked DieException for a call argument outside its allowed range, reported before anything is
 * sent.
 */
package us.nortera.android.sdk.exception;

/**
 * An argument of a call is out of its range; nothing was sent.
 */
public class InvalidArgumentException extends DieException {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
