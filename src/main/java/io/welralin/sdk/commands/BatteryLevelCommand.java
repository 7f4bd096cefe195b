/*
 * Reads the standard Battery Level characteristic (0x2A19). It matches the single callback by
 * 16-bit UUID and decodes byte 0 as an unsigned byte, returning -1 on failure.
 */
package io.welralin.sdk.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.utils.BluetoothUtils;

public class BatteryLevelCommand extends Command {

    /**
     * Same numeric code as BluetoothGattCharacteristic.FORMAT_UINT8, so getIntValue reads byte 0
     * as 0 to 255.
     */
    public static final int FORMAT_UINT8 = 0x11;

    public BatteryLevelCommand() {
        super(CommandType.BatteryLevel.getNumVal());
    }

    private final short myCharacteristic = (short) 0x2A19;


    public int readBatteryLevel() {

        final GattCharacteristic characteristic = waitForCharacteristic(false);
        if (characteristic != null && !isInternalError()) {
            return characteristic.getIntValue(FORMAT_UINT8, 0);
        }
        // -1 lies outside that range, so it marks a timeout, a stop or a non-success GATT status.
        return -1;
    }

    @Override
    public String getHex() {
        final StringBuilder builder = new StringBuilder();

        // Each byte of the String value becomes two hex digits, e.g. "AB" gives "4142".
        for (byte b : ((String) value).getBytes()) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    @Override
    public void setValue(BluetoothGattCharacteristic characteristic) {
        characteristic.setValue((String) value);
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
