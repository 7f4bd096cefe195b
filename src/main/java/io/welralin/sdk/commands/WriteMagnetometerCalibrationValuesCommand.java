package io.welralin.sdk.commands;

/**
 * Builds a magnetometer write command with function byte 0x07 that carries the caller's payload.
 */
public class WriteMagnetometerCalibrationValuesCommand extends WriteCommand
{
	public WriteMagnetometerCalibrationValuesCommand(byte[] payload)
	{
		super(CommandType.Magnetometer, (byte) 0x07, payload);
	}
}
