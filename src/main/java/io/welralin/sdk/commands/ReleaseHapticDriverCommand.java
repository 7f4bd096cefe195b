/*
 * Ties WriteCommand to the HapticDriverReleaseI2C command type; constructing it is all a caller
 * does.
 */
package io.welralin.sdk.commands;

/**
 * Write command carrying only its command type, with no payload.
 */
public class ReleaseHapticDriverCommand extends WriteCommand {
    public ReleaseHapticDriverCommand() {
        super(Command.CommandType.HapticDriverReleaseI2C);
    }
}
