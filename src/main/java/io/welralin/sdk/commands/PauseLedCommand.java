package io.welralin.sdk.commands;

/**
 * Write command carrying only the DisableLed command type.
 */
public class PauseLedCommand extends WriteCommand {
    public PauseLedCommand() {
        super(Command.CommandType.DisableLed);
    }
}
