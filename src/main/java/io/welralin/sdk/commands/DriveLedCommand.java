/*
 * Sends caller payload bytes as a DriveLed command through WriteCommand.
 */
package io.welralin.sdk.commands;

public class DriveLedCommand extends WriteCommand {


    public DriveLedCommand(byte[] payload) {
        super(CommandType.DriveLed, payload);
    }


}
