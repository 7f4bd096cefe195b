package io.welralin.sdk.commands;

/**
 * Write command carrying only its command type, with no payload.
 */
public class ReleaseEepromCommand extends WriteCommand {
    /**
     * Create an instance of ReleaseEepromCommand.
     */
    public ReleaseEepromCommand() {
        super(Command.CommandType.ReleaseEEPROM12C);
    }
}
