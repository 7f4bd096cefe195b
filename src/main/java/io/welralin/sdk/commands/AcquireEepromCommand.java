/*
 * Sends the EEPROM detect command and waits for both its write acknowledgement and its response,
 * reporting success only when response byte 3 equals 0x01.
 */
package io.welralin.sdk.commands;

import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.enums.SdkError;

public class AcquireEepromCommand extends WriteCommand {


    public AcquireEepromCommand() {
        super(CommandType.DetectEEPROM12C);
    }

    @Override
    public boolean execute() {
        final byte bResult = 0x01;

        final GattCharacteristic characteristic = waitForCharacteristic();
        if (null != characteristic) {
            if (!isNack(characteristic)) {
                final byte b = characteristic.getValue()[3];
                if (b == bResult) {
                    return true;

                }
                // Any other byte 3 records ERROR_NO_EEPROM; the null and NACK paths keep the error
                // that waitForCharacteristic or isNack already stored.
                setError(SdkError.ERROR_NO_EEPROM);
            }
        }

        return false;
    }
}
