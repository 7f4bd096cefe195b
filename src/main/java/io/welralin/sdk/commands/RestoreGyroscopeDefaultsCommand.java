/*
 * Builds a write command for the gyroscope command type with function byte 0x05 and no payload.
 */
package io.welralin.sdk.commands;

public class RestoreGyroscopeDefaultsCommand extends WriteCommand
{
	public RestoreGyroscopeDefaultsCommand()
	{
		// restores defaults
		super(CommandType.Gyroscope, (byte) 0x05);
	}
}
