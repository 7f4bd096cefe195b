/*
 * Reads the advertising timeouts using SystemConfiguration sub-byte 0x01. The fast timeout is the
 * two-byte field at byte 3 of the reply and the slow timeout the one at byte 5; each is logged at
 * INFO level.
 */
package io.welralin.sdk.commands;

import android.util.Log;

import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.data.UInt32;

import java.util.Locale;

public class ReadAdvertisingTimeoutCommand extends Command {
    public ReadAdvertisingTimeoutCommand () {
        super(Command.CommandType.SystemConfiguration, (byte) 0x01);
    }

    public Short readFastTimeout () {
        Short retval = null;
        // Returns null on a missing reply, a NACK or an error. The sensor readers pass true to
        // UInt32, but this reader passes false.
        GattCharacteristic result = waitForCharacteristic();
        if (result != null && !isNack(result) && !isError(result)) {
            retval = new UInt32(result.getValue(), 3, false, 2).shortValue();
            WelralinSdk.sdkLog(Log.INFO, Tag, String.format(Locale.getDefault(),
                    "Advertising Fast Timeout = %d", retval));
        }
        return retval;
    }

    /**
     * Waits for its own characteristic through a separate call, rather than reusing the one read
     * by readFastTimeout.
     */
    public Short readSlowTimeout () {
        Short retval = null;
        GattCharacteristic result = waitForCharacteristic();
        if (result != null && !isNack(result) && !isError(result)) {
            retval = new UInt32(result.getValue(), 5, false, 2).shortValue();
            WelralinSdk.sdkLog(Log.INFO, Tag, String.format(Locale.getDefault(),
                    "Advertising Slow Timeout = %d", retval));
        }
        return retval;
    }
}
