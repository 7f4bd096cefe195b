/*
 * Write command carrying only the LoadSystemWideDefaultSettings command type.
 */
package io.welralin.sdk.commands;

public class LoadDefaultSettingsCommand extends WriteCommand {
    public LoadDefaultSettingsCommand() {
        super(Command.CommandType.LoadSystemWideDefaultSettings);
    }
}
