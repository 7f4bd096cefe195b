/*
 * Sends the haptic-driver detect command, waits for the write acknowledgement and the response,
 * and judges the driver status from response byte 4, logging the outcome and recording an SdkError
 * on every failure path.
 */
package io.welralin.sdk.commands;

import android.util.Log;

import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.enums.SdkError;

public class AcquireHapticDriverCommand extends WriteCommand {

    public AcquireHapticDriverCommand() {
        super(CommandType.HapticDriverDetectI2C);
    }

    @Override
    public boolean execute() {
        final byte bResult = (byte) 0xE0;

        final GattCharacteristic characteristic = waitForCharacteristic();
        if (null != characteristic) {
            if (!isNack(characteristic)) {
                final byte b = characteristic.getValue()[4];
                // Only the top three bits are tested: 0xE3 & 0xE0 = 0xE0 passes, while 0x00 or
                // 0x40 fails.
                if ((byte) (b & 0xE0) == bResult) {
                    WelralinSdk.sdkLog(Log.DEBUG, "HapticDriver", "Haptic Driver Acquire Successful");
                    return true;
                } else {
                    WelralinSdk.sdkLog(Log.DEBUG, "HapticDriver", "Haptic Driver Acquire Not Successful");
                    // A zero byte means no driver answered; every other failing value maps to
                    // ERROR_HAPTIC_DRIVER_FAILED.
                    switch (b) {
                        case 0x00:
                            setError(SdkError.ERROR_NO_HAPTIC_DRIVER_FOUND);
                            break;
                        case (byte) 0xFF:
                        case (byte) 0xFE:
                        case (byte) 0xFD:
                        case (byte) 0xFC:
                        case (byte) 0xFB:
                        case (byte) 0xFA:
                        default:
                            setError(SdkError.ERROR_HAPTIC_DRIVER_FAILED);
                    }
                }
            } else {
                // Overwrites the code isNack stored, so a NACK reads as no driver found; the null
                // branch below does the same after a timeout, stop or GATT failure.
                setError(SdkError.ERROR_NO_HAPTIC_DRIVER_FOUND);
            }
        } else {
            setError(SdkError.ERROR_NO_HAPTIC_DRIVER_FOUND);
        }
        return false;
    }
}
