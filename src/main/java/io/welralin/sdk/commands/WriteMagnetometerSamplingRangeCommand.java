package io.welralin.sdk.commands;

/**
 * Builds a magnetometer write command with function byte 0x04 that carries the caller's payload.
 */
public class WriteMagnetometerSamplingRangeCommand extends WriteCommand
{
	public WriteMagnetometerSamplingRangeCommand(byte[] payload)
	{
		super(CommandType.Magnetometer, (byte) 0x04, payload);
	}
}
