/*
 * Builds a write command for the accelerometer command type with function byte 0x05 and no
 * payload.
 */
package io.welralin.sdk.commands;

public class RestoreAccelerometerDefaultsCommand extends WriteCommand
{
	public RestoreAccelerometerDefaultsCommand()
	{
		// restores defaults
		super(CommandType.Accelerometer, (byte) 0x05);
	}
}
