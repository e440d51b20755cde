/*
 * Carries the die's nonzero status; for example, ("Setting failed", 2) gives the message "Setting
 * failed: status 2" and getStatus() returns 2.
 */
package us.nortera.android.sdk.exception;

/**
 * The die answered a request with a status other than 0.
 */
public class DieCommunicationException extends DieException {
    private final int status;

    public DieCommunicationException(String message, int status) {
        super(message + ": status " + status);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
