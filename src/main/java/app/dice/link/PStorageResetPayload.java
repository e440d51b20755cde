package app.dice.link;

/**
 * Payload of the storage reset: nothing.
 */
public class PStorageResetPayload extends DieCommand {
}
