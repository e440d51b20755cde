/*
 * Checked DieException for authentication that failed or was withdrawn; it carries only a message.
 */
package us.nortera.android.sdk.exception;

/**
 * The die was not authenticated, or is no longer.
 */
public class AuthenticationException extends DieException {
    public AuthenticationException(String message) {
        super(message);
    }
}
