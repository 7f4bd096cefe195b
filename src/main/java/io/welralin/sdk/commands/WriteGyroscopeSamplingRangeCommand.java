package io.welralin.sdk.commands;

/**
 * Builds a gyroscope write command with function byte 0x04 and the caller's payload.
 */
public class WriteGyroscopeSamplingRangeCommand extends WriteCommand
{
	public WriteGyroscopeSamplingRangeCommand(byte[] payload)
	{
		super(CommandType.Gyroscope, (byte) 0x04, payload);
	}
}
