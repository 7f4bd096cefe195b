/*
 * Reads the device hardware revision string from the standard Bluetooth Hardware Revision String
 * characteristic (0x2A27), matched by its 16-bit UUID, and hex-encodes the command's string value
 * for getHex.
 */
package io.welralin.sdk.commands;

import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.utils.BluetoothUtils;

public class HardwareRevisionCommand extends Command {

    private final short myCharacteristic                = 0x2A27; // 10791


    public HardwareRevisionCommand() {
        super(CommandType.HardwareRevision.getNumVal());
    }

    HardwareRevisionCommand(String hardwareRevision) {
        super(CommandType.HardwareRevision.getNumVal(), hardwareRevision);
    }

    /**
     * Null means no matching characteristic arrived or an internal error is set; otherwise the
     * string is decoded from offset 0.
     */
    public String readHardwareRevision() {
        GattCharacteristic gattCharacteristic = waitForCharacteristic(false);
        if (gattCharacteristic == null || isInternalError())
            return null;

        String hardwareRevision = gattCharacteristic.getStringValue(0);
        return hardwareRevision;
    }

    @Override
    public String getHex() {
        StringBuilder sb = new StringBuilder();
        for (byte b: ((String) value).getBytes()) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    @Override
    protected boolean isMyCharacteristic(GattCharacteristic gattCharacteristic)
    {
        // Get 16-bit UUID
        Long uuid16 = BluetoothUtils.get16BitBluetoothUUID(gattCharacteristic.getUuid());
        // shortValue keeps the low 16 bits of the returned UUID for this comparison.
        if (myCharacteristic == uuid16.shortValue()) {
            return true;
        }
        return false;
    }

}
