/*
 * Reads the characteristic with 16-bit UUID 0x2A04 and returns its four connection parameters as
 * one PeripheralPreferredConnectionParameters object. It returns null when no response arrives or
 * an internal error is flagged.
 */
package io.welralin.sdk.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.data.PeripheralPreferredConnectionParameters;
import io.welralin.sdk.utils.BluetoothUtils;

/**
 * Reads the peripheral preferred connection parameters of the device.
 */
public class PeripheralPreferredConnectionParametersCommand extends Command {

    public PeripheralPreferredConnectionParametersCommand() {
        super(Command.CommandType.PeriferalPreferredConnectionParameters.getNumVal());
    }

    private final short myCharacteristic = 0X2A04;

    public PeripheralPreferredConnectionParameters readData() {
        PeripheralPreferredConnectionParameters retval = null;
        GattCharacteristic result = waitForCharacteristic(false);
        if (result != null && !isInternalError()) {
            // The value holds four unsigned 16-bit little-endian fields at offsets 0, 2, 4 and 6,
            // passed to the constructor in that order. Narrowing to short turns values above 32767
            // negative, so 0xFFFF becomes -1.
            retval = new PeripheralPreferredConnectionParameters(result.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0).shortValue(),
                    result.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2).shortValue(),
                    result.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4).shortValue(),
                    result.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 6).shortValue());
        }
        return retval;
    }

    @Override
    protected boolean isMyCharacteristic(GattCharacteristic characteristic) {
        // Matches on the 16-bit form of the characteristic UUID, compared as a short.
        Long result = BluetoothUtils.get16BitBluetoothUUID(characteristic.getUuid());
        if (myCharacteristic == result.shortValue()) {
            return true;
        }
        return false;
    }
}
