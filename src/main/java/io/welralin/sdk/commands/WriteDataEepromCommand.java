/*
 * Writes a chunk to EEPROM and turns the device's error code into a specific SDK error.
 */
package io.welralin.sdk.commands;

import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.enums.SdkError;

public class WriteDataEepromCommand extends WriteCommand
{
	public WriteDataEepromCommand(byte offset, byte chunkLength, byte[] payload)
	{
		// The offset is passed in the function-byte position.
		super(CommandType.WriteData, offset, chunkLength, payload);
	}

	@Override
	protected boolean isError(GattCharacteristic characteristic)
	{
		if (!super.isError(characteristic))
			return false;

		try
		{
			// Code 0x01 maps to out of bounds, 0x02 to too many bytes, 0x03 to no EEPROM, and any
			// other code to ERROR_FAILURE.
			byte e = characteristic.getValue()[3];
			switch (e)
			{
				case 0x01:
					setError(SdkError.ERROR_EXCEEDS_BOUNDS_EEPROM);
					break;
				case 0x02:
					setError(SdkError.ERROR_MAXIMUM_NUMBER_OF_BYTES_EEPROM);
					break;
				case 0x03:
					setError(SdkError.ERROR_NO_EEPROM);
					break;
				default:
					setError(SdkError.ERROR_FAILURE);
					break;
			}
		}
		catch (Exception e)
		{
			// A null value or one shorter than 4 bytes ends here as ERROR_FAILURE instead of
			// throwing.
			setError(SdkError.ERROR_FAILURE);
		}

		return true;
	}
}
