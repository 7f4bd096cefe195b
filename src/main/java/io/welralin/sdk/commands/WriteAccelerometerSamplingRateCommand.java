package io.welralin.sdk.commands;

/**
 * Builds an accelerometer write command with function byte 0x02 that carries the caller's payload.
 */
public class WriteAccelerometerSamplingRateCommand extends WriteCommand
{
	public WriteAccelerometerSamplingRateCommand(byte[] payload)
	{
		super(CommandType.Accelerometer, (byte) 0x02, payload);
	}
}
