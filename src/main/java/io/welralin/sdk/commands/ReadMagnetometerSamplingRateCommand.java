/*
 * Reads the magnetometer sampling rate using Magnetometer sub-byte 0x01. It returns the two-byte
 * field starting at byte 3 of the reply and logs it at INFO level.
 */
package io.welralin.sdk.commands;

import android.util.Log;

import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.data.UInt32;

import java.util.Locale;

public class ReadMagnetometerSamplingRateCommand extends Command {
    public ReadMagnetometerSamplingRateCommand () {
        super(Command.CommandType.Magnetometer, (byte) 0x01);
    }

    public Short readSamplingRate () {
        Short retval = null;
        GattCharacteristic result = waitForCharacteristic();
        // A missing reply, a NACK or an error leaves the result null, so callers must check it
        // before unboxing.
        if (result != null && !isNack(result) && !isError(result)) {
            retval = new UInt32(result.getValue(), 3, true, 2).shortValue();
            WelralinSdk.sdkLog(Log.INFO, Tag, String.format(Locale.getDefault(),
                    "Magnetometer Sampling Rate = %d", retval));
        }
        return retval;
    }
}
