/*
 * Builds a write command for the magnetometer command type with function byte 0x05 and no payload.
 */
package io.welralin.sdk.commands;

public class RestoreMagnetometerDefaultsCommand extends WriteCommand
{
	public RestoreMagnetometerDefaultsCommand()
	{
		// restores defaults
		super(CommandType.Magnetometer, (byte) 0x05);
	}
}
