/*
 * Checked base of the SDK's exceptions, so callers can catch all of them together.
 */
package us.nortera.android.sdk.exception;

/**
 * An error of the SDK or of the die, handed to the listeners.
 */
public class DieException extends Exception {
    public DieException(String message) {
        super(message);
    }
}
