package io.welralin.sdk.commands;

/**
 * Builds a magnetometer write command with function byte 0x02 that carries the caller's payload.
 */
public class WriteMagnetometerSamplingRateCommand extends WriteCommand
{
	public WriteMagnetometerSamplingRateCommand(byte[] payload)
	{
		super(CommandType.Magnetometer, (byte) 0x02, payload);
	}
}
