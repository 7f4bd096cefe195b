/*
 * Starts magnetometer calibration with function byte 0x08. It checks the first reply like a plain
 * write, then waits for a second reply that reports the outcome. Success requires bytes 3 and 4 of
 * that second reply to be 0x08 and 0x64.
 */
package io.welralin.sdk.commands;

import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.enums.SdkError;

public class TriggerCalibrationValuesCommand extends WriteCommand
{
	public TriggerCalibrationValuesCommand()
	{
		super(CommandType.Magnetometer, (byte) 0x08);
	}

	@Override
	public boolean execute()
	{
		GattCharacteristic characteristic1 = waitForCharacteristic();
		if (characteristic1 == null)
			return false;

		if (isNack(characteristic1) || isError(characteristic1))
			return false;

		GattCharacteristic characteristic2 = waitForCharacteristic(false);
		// A missing second reply is recorded as a calibration failure, which replaces any error
		// the wait itself set.
		if (characteristic2 == null)
		{
			WelralinSdk.sdkLog(android.util.Log.DEBUG, "Magnetometer", "Magnetometer Calibration Not Successful");
			setError(SdkError.ERROR_MAGNETOMETER_CALIBRATION_FAILED);
			return false;
		}

		if (isNack(characteristic2) || isError(characteristic2))
			return false;

		// The second reply must hold at least 5 bytes, because bytes 3 and 4 are read directly.
		byte b1 = characteristic2.getValue()[3];
		byte b2 = characteristic2.getValue()[4];
		byte b1Success = (byte) 0x08;
		byte b2Success = (byte) 0x64;

		if (!isNack(characteristic2))
		{
			if (b1 != b1Success || b2 != b2Success)
			{
				WelralinSdk.sdkLog(android.util.Log.DEBUG, "Magnetometer", "Magnetometer Calibration Not Successful");
				setError(SdkError.ERROR_MAGNETOMETER_CALIBRATION_FAILED);
				return false;
			}
			else
			{
				WelralinSdk.sdkLog(android.util.Log.DEBUG, "Magnetometer", "Magnetometer Calibration Successful");
				return true;
			}
		}
		return false;
	}
}
