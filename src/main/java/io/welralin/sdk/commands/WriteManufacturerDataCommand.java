package io.welralin.sdk.commands;

/**
 * Builds a ManufacturerData write command with function byte 0x02 and the caller's payload.
 */
public class WriteManufacturerDataCommand extends WriteCommand
{
	public WriteManufacturerDataCommand(byte[] payload)
	{
		super(CommandType.ManufacturerData, (byte) 0x02, payload);
	}
}
