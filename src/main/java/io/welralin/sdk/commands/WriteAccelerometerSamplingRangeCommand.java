package io.welralin.sdk.commands;

/**
 * Builds an accelerometer write command with function byte 0x04 that carries the caller's payload.
 */
public class WriteAccelerometerSamplingRangeCommand extends WriteCommand
{
	public WriteAccelerometerSamplingRangeCommand(byte[] payload)
	{
		super(CommandType.Accelerometer, (byte) 0x04, payload);
	}
}
