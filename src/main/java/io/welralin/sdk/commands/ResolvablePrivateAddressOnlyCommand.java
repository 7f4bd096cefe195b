/*
 * Reads the Bluetooth Resolvable Private Address Only characteristic, which has 16-bit UUID
 * 0x2AC9, and returns its first byte as a Boolean.
 */
package io.welralin.sdk.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.utils.BluetoothUtils;

public class ResolvablePrivateAddressOnlyCommand extends Command {

    public ResolvablePrivateAddressOnlyCommand() {
        super(Command.CommandType.ResolvablePrivateAddressOnly.getNumVal());
    }

    public Boolean readData() {
        Boolean retval = null;
        GattCharacteristic result = waitForCharacteristic(false);
        // Returns null when no characteristic arrives or an internal error has been flagged.
        if (result != null && !isInternalError()) {
            // The first byte is read as unsigned 8-bit: 0 gives true and any other value, such as
            // 1, gives false.
            retval = result.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) == 0;
        }
        return retval;
    }

    @Override
    protected boolean isMyCharacteristic(GattCharacteristic characteristic) {
        short myCharacteristic = 0x2AC9;
        // The 16-bit UUID is narrowed to short before comparison; 0x2AC9 fits in a positive short,
        // so the match is exact.
        long result = BluetoothUtils.get16BitBluetoothUUID(characteristic.getUuid());
        if (myCharacteristic == (short) result) {
            return true;
        }
        return false;
    }
}
