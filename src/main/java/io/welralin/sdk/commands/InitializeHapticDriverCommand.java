/*
 * Sends a haptic driver initialization/calibration write and turns the device reply into true or
 * false, setting a specific SdkError for each known failure code.
 */
package io.welralin.sdk.commands;

import android.util.Log;

import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.enums.SdkError;

public class InitializeHapticDriverCommand extends WriteCommand {

    public InitializeHapticDriverCommand(byte[] value) {
        super(Command.CommandType.HapticDriverInitialize, value);
    }



    @Override
    public boolean execute() {
        GattCharacteristic gattCharacteristic  = waitForCharacteristic();

        // Did we get a response?
        if (gattCharacteristic == null)
            return false;

        // Was it a NACK?
        if (isNack(gattCharacteristic)) {
            return false;
        }

        // The status is the fourth byte of the reply, so a reply shorter than 4 bytes throws; 0x00
        // means success.
        byte response = gattCharacteristic.getValue()[3];

        if (response == 0x00) {
            WelralinSdk.sdkLog(Log.DEBUG, "HapticDriver", "Haptic Driver Initialization/Calibration Successful");
            return true;
        }

        WelralinSdk.sdkLog(Log.DEBUG, "HapticDriver", "Haptic Driver Initialization/Calibration Not Successful");
        // Codes 1–3 map to their own errors, and any other nonzero code maps to
        // ERROR_HAPTIC_DRIVER_FAILED. All of them return false.
        switch (response)
        {
            case 0x01:  setError(SdkError.ERROR_NO_HAPTIC_DRIVER_FOUND); break;
            case 0x02:  setError(SdkError.ERROR_NO_CALIBRATION_PARAM_FOUND); break;
            case 0x03:  setError(SdkError.ERROR_CALIBRATION_FAILED); break;
            default:    setError(SdkError.ERROR_HAPTIC_DRIVER_FAILED);
        }

        return false;
    }

}
