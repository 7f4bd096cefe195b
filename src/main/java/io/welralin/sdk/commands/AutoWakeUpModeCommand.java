/*
 * Carries a caller-supplied payload as an AutoWakeUpMode command through WriteCommand.
 */
package io.welralin.sdk.commands;

public class AutoWakeUpModeCommand extends WriteCommand {


    public AutoWakeUpModeCommand(byte[] payload) {
        super(CommandType.AutoWakeUpMode, payload);
    }


}
