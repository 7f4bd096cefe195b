/*
 * Reads three magnetometer calibration values using Magnetometer sub-byte 0x06. It returns them in
 * reply order from the two-byte fields at bytes 3, 5 and 7.
 */
package io.welralin.sdk.commands;

import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.data.UInt32;

public class ReadMagnetometerCalibrationValuesCommand extends Command {
    public ReadMagnetometerCalibrationValuesCommand () {
        super(Command.CommandType.Magnetometer, (byte) 0x06);
    }

    public Short[] readCalibrationValues () {
        Short[] retval = null;
        GattCharacteristic result = waitForCharacteristic();
        // Returns null on a missing reply, a NACK or an error. Otherwise the reply must reach at
        // least byte 8.
        if (result != null && !isNack(result) && !isError(result)) {
            retval = new Short[] {
                    new UInt32(result.getValue(), 3, true, 2).shortValue(),
                    new UInt32(result.getValue(), 5, true, 2).shortValue(),
                    new UInt32(result.getValue(), 7, true, 2).shortValue() };
        }
        return retval;
    }
}
