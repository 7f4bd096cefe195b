/*
 * Reads the device's serial number as text from the characteristic whose 16-bit UUID is 0x2A25,
 * and can render a stored string value as hex.
 */
package io.welralin.sdk.commands;

import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.utils.BluetoothUtils;

public class SerialNumberCommand extends Command
{
	public SerialNumberCommand()
	{
		super(CommandType.SerialNumber.getNumVal());
	}

	SerialNumberCommand(String value)
	{
		super(CommandType.SerialNumber.getNumVal(), value);
	}

	/**
	 * 0x2A25 is the standard Bluetooth Serial Number String characteristic, and it is compared
	 * with the 16-bit part of each incoming UUID.
	 */
	private final short myCharacteristic = (short) 0x2A25;

	public String readSerialNumber()
	{
		GattCharacteristic characteristic = waitForCharacteristic(false);
		// Returns null when no characteristic arrived or the base class flagged an internal error.
		if (characteristic == null || isInternalError())
			return null;

		return characteristic.getStringValue(0);
	}

	@Override
	public String getHex()
	{
		StringBuilder builder = new StringBuilder();
		// Encodes with the platform default charset and prints each byte as two uppercase hex
		// digits, so "A1" becomes "4131".
		for (byte b : ((String) value).getBytes())
		{
			builder.append(String.format("%02X", b));
		}
		return builder.toString();
	}

	@Override
	protected boolean isMyCharacteristic(GattCharacteristic characteristic)
	{
		Long uuid16 = BluetoothUtils.get16BitBluetoothUUID(characteristic.getUuid());
		if (myCharacteristic == uuid16.shortValue())
		{
			return true;
		}
		return false;
	}
}
