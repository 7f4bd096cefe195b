/*
 * Reads a device characteristic as a string, recognizing the response by its 16-bit UUID 0x2A29,
 * which is the Bluetooth Manufacturer Name String.
 */
package io.welralin.sdk.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.utils.BluetoothUtils;

/**
 * Reads the manufacturer name of the device.
 */
public class ManufacturerNameCommand extends Command {

    public ManufacturerNameCommand () { super(Command.CommandType.ManufacturerName.getNumVal()); }
    ManufacturerNameCommand(String manufacturerName) { super(Command.CommandType.ManufacturerName.getNumVal(), manufacturerName);}

    private final short myCharacteristic = 0x2A29;

    public String readManufacturerName(){
        String retval = null;
        // Returns null when no characteristic arrives or an internal error has been flagged.
        // Otherwise the value from offset 0 becomes the string.
        GattCharacteristic result = waitForCharacteristic(false);
        if (result != null && !isInternalError()) {
            retval = result.getStringValue(0);
        }
        return retval;
    }

    @Override
    public void setValue(BluetoothGattCharacteristic characteristic) {
        // nothing to set for this command
    }

    @Override
    public String getHex() {
        StringBuilder sb = new StringBuilder();
        // Requires value to hold a String, as the package-private constructor sets it. Each byte
        // of its default-charset encoding becomes two uppercase hex digits, so "Ab" gives "4162".
        String val = (String) value;
        for (byte b : val.getBytes()) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    @Override
    protected boolean isMyCharacteristic(GattCharacteristic characteristic) {
        Long result = BluetoothUtils.get16BitBluetoothUUID(characteristic.getUuid());
        if (myCharacteristic == result.shortValue()){
            return true;
        }
        return false;
    }
}
