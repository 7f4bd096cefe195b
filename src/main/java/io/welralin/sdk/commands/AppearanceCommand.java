/*
 * Reads or writes the GATT Appearance characteristic (0x2A01). The command waits for a single
 * matching callback and recognises it by its 16-bit UUID. Reads decode a 16-bit Appearance value,
 * while setValue fills an outgoing characteristic from the stored Appearance.
 */
package io.welralin.sdk.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.enums.Appearance;
import io.welralin.sdk.utils.BluetoothUtils;

public class AppearanceCommand extends Command {

    public AppearanceCommand() {
        super(CommandType.Appearance.getNumVal());
    }

    /**
     * Matched against the 16-bit form of each callback's UUID, because commands built through the
     * Integer constructors carry no opcode bytes for the default matcher.
     */
    private final short myCharacteristic = (short) 0x2A01;

    public AppearanceCommand(Appearance value) {
        super(CommandType.Appearance.getNumVal(), value);
    }

    public Appearance readAppearance() {
        Appearance retval = null;

        // Passing false skips the write-acknowledgement phase, so exactly one callback with this
        // UUID is consumed, and it must have a success status.
        final GattCharacteristic characteristic = waitForCharacteristic(false);

        if (characteristic != null && !isInternalError()) {
            retval = Appearance.get(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0).shortValue());
        }
        return retval;
    }

    public boolean writeAppearance() {

        final GattCharacteristic characteristic = waitForCharacteristic(false);

        if (characteristic != null && !isInternalError()) {
            return true;
        }
        return false;
    }

    @Override
    public String getHex() {
        // Formats at least two hex digits, so 0x03C1 gives "3C1".
        return String.format("%02X", ((Appearance) value).getShortVal());
    }

    @Override
    public void setValue(BluetoothGattCharacteristic characteristic) {
        characteristic.setValue(((Appearance) value).getShortVal(), BluetoothGattCharacteristic.FORMAT_UINT16, 0);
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
