/*
 * Reads or writes the GATT Device Name characteristic (0x2A00), recognising the single callback by
 * its 16-bit UUID. Reads return the value as a string from offset 0, and setValue writes the
 * stored String into the outgoing characteristic.
 */
package io.welralin.sdk.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.utils.BluetoothUtils;

public class DeviceNameCommand extends Command {

    public DeviceNameCommand() {
        super(CommandType.DeviceName.getNumVal());
    }

    public DeviceNameCommand(String value) {
        super(CommandType.DeviceName.getNumVal(), value);
    }

    /**
     * Compared against each callback's 16-bit UUID, since this Integer-built command has no opcode
     * bytes.
     */
    private final short myCharacteristic = (short) 0x2A00;

    public String readDeviceName() {

        final GattCharacteristic characteristic = waitForCharacteristic(false);

        if (characteristic != null && !isInternalError()) {
            return characteristic.getStringValue(0);
        }
        return null;
    }

    public boolean writeDeviceName() {

        // Only one callback is consumed; a write counts as done when that callback carries a
        // success status.
        final GattCharacteristic characteristic = waitForCharacteristic(false);

        if (characteristic != null && !isInternalError()) {
            return true;
        }
        return false;
    }

    @Override
    public String getHex() {
        final StringBuilder builder = new StringBuilder();

        // Uses the platform default charset, e.g. "Hi" gives "4869".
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
