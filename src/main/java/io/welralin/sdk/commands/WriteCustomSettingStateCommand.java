/*
 * Sends the caller's payload under a command type chosen by a numeric code. It accepts every
 * incoming characteristic as its reply and logs the status it finds there.
 */
package io.welralin.sdk.commands;

import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.utils.BluetoothUtils;

public class WriteCustomSettingStateCommand extends WriteCommand
{
	public WriteCustomSettingStateCommand(short channel, byte[] payload)
	{
		// Unlisted codes, including 0, fall back to Channel0, just as 0x10 does. Several codes can
		// therefore send the same command type.
		super(
			channel == 0x10
				? CommandType.Channel0
				: channel == 0x02
					? CommandType.LoadSystemWideDefaultSettings
					: channel == 0x04
						? CommandType.ResetPowerCycleSystem
						: channel == 0x05
							? CommandType.SystemConfiguration
							: channel == 0x06
								? CommandType.AutoWakeUpMode
								: channel == 0x0C
									? CommandType.Accelerometer
									: channel == 0x0D
										? CommandType.Gyroscope
										: channel == 0x07
											? CommandType.DisableLed
											: channel == 0x08
												? CommandType.EnableLed
												: channel == 0x09
													? CommandType.DriveLed
													: CommandType.Channel0,
			payload);
	}

	@Override
	protected boolean isMyCharacteristic(GattCharacteristic characteristic)
	{
		// The value is hex-encoded twice: once for this log line and once for the status check
		// below.
		WelralinSdk.sdkLog(android.util.Log.DEBUG, "isMyCharacteristic",
			BluetoothUtils.byteArrayToHexString(characteristic.getValue()));
		String response_characteristic = BluetoothUtils.byteArrayToHexString(characteristic.getValue());
		// Compares characters 4-5 of the hex string, which is the third byte if each byte takes
		// two characters. Status 0x08, 0x15 and 0x09 are each logged, and other values log
		// nothing. A string shorter than 6 characters throws.
		if (response_characteristic.substring(4, 6).equals("08"))
		{
			WelralinSdk.sdkLog(android.util.Log.DEBUG, "isMyCharacteristic", "Successful command response received.");
		}
		else if (response_characteristic.substring(4, 6).equals("15"))
		{
			WelralinSdk.sdkLog(android.util.Log.DEBUG, "isMyCharacteristic", "NAK command response received.");
		}
		else if (response_characteristic.substring(4, 6).equals("09"))
		{
			WelralinSdk.sdkLog(android.util.Log.DEBUG, "isMyCharacteristic", "Error command response received.");
		}
		return true; // every response is accepted; the status byte is only logged
	}
}
