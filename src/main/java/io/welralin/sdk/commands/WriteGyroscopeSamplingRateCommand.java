package io.welralin.sdk.commands;

/**
 * Builds a gyroscope write command with function byte 0x02 and the caller's payload.
 */
public class WriteGyroscopeSamplingRateCommand extends WriteCommand
{
	public WriteGyroscopeSamplingRateCommand(byte[] payload)
	{
		super(CommandType.Gyroscope, (byte) 0x02, payload);
	}
}
