/*
 * Command carrying only the ResetPowerCycleSystem type, built on Command rather than WriteCommand.
 */
package io.welralin.sdk.commands;

public class ResetPowerCycleSystemCommand extends Command {
    public ResetPowerCycleSystemCommand() {
        super(Command.CommandType.ResetPowerCycleSystem);
    }
}
