/*
 * Writes a channel's sampling period with function byte 0x05 and refines the device's error reply
 * into a specific SDK error.
 */
package io.welralin.sdk.commands;

import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.enums.SdkError;

public class SetSamplingPeriodCommand extends WriteCommand
{
	public SetSamplingPeriodCommand(short channel, byte[] payload)
	{
		super(channel == 0 ? CommandType.Channel0 : channel == 1 ? CommandType.Channel1 : CommandType.Channel2,
			(byte) 0x05, payload);
	}

	@Override
	protected boolean isError(GattCharacteristic characteristic)
	{
		if (!super.isError(characteristic))
			return false;

		// An error reply whose byte 3 is 0x01 selects ERROR_INVALID_SAMPLING_PERIOD_RANGE. Other
		// codes leave the error unchanged, and the result is still true.
		if (characteristic.getValue()[3] == (byte) 0x01)
			setError(SdkError.ERROR_INVALID_SAMPLING_PERIOD_RANGE);

		return true;
	}
}
