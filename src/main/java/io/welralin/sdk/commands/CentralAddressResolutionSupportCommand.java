/*
 * Reads the Central Address Resolution characteristic (0x2AA6) once, matched by 16-bit UUID, and
 * returns a three-state flag.
 */
package io.welralin.sdk.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.utils.BluetoothUtils;

public class CentralAddressResolutionSupportCommand extends Command {

    public CentralAddressResolutionSupportCommand() {
        super(CommandType.CentralAddressResolutionSupport.getNumVal());
    }

    /**
     * Compared with the 16-bit UUID of each queued callback, since this command has no opcode
     * bytes.
     */
    private final short myCharacteristic = 0x2AA6;

    public Boolean readData() {

        final GattCharacteristic characteristic = waitForCharacteristic(false);

        if (characteristic != null && !isInternalError()) {
            // Any nonzero byte 0 means supported and 0 means not; null below signals no valid
            // response, with the cause in getLastError.
            return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) != 0;
        }
        return null;
    }

    @Override
    protected boolean isMyCharacteristic(GattCharacteristic characteristic) {
        final Long uuid16 = BluetoothUtils.get16BitBluetoothUUID(characteristic.getUuid());
        if (myCharacteristic == uuid16.shortValue()) {
            return true;
        }
        return false;
    }
}
