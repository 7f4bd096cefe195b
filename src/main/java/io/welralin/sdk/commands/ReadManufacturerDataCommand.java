/*
 * Reads manufacturer data using sub-byte 0x01 and returns a ManufacturerData whose device aspect
 * comes from byte 3 of the reply.
 */
package io.welralin.sdk.commands;

import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.data.ManufacturerData;
import io.welralin.sdk.enums.DeviceAspect;

public class ReadManufacturerDataCommand extends Command {
    public ReadManufacturerDataCommand () {
        super(Command.CommandType.ManufacturerData, (byte) 0x01);
    }

    public ManufacturerData readManufacturerData () {
        ManufacturerData retval = null;
        GattCharacteristic result = waitForCharacteristic();
        if (result != null && !isNack(result) && !isError(result)) {
            // got valid data back
            // parse the result
            retval = new ManufacturerData();
            // When valueOf finds no aspect for the byte it returns null, so the aspect falls back
            // to CORE_STANDARD instead of being left unset.
            DeviceAspect checkAspect = DeviceAspect.valueOf(result.getValue()[3]);
            retval.setDeviceAspect(checkAspect == null ? DeviceAspect.CORE_STANDARD : checkAspect);
        }
        return retval;
    }
}
