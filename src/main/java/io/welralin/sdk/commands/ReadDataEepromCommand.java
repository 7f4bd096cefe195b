/*
 * Reads a chunk from the device EEPROM at the given offset and returns the requested number of
 * bytes that follow the 3-byte reply header. It maps the device's EEPROM error codes to specific
 * SdkError values.
 */
package io.welralin.sdk.commands;

import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.enums.SdkError;

import java.nio.ByteBuffer;

public class ReadDataEepromCommand extends Command {

    /**
     * Holds the requested chunk length, used to size the returned array.
     */
    private byte mLength = 0;

    public ReadDataEepromCommand(byte offset, byte chunkLength) {
        super(Command.CommandType.ReadData, offset, chunkLength);
        mLength = chunkLength;
    }

    public byte[] readData() {
        byte[] retval = null;
        GattCharacteristic result = waitForCharacteristic();
        if (result != null && !isNack(result) && !isError(result)) {
            // got valid data back
            // parse the result
            ByteBuffer buffer = ByteBuffer.allocate(mLength);
            buffer.position(0);
            // The chunk length must be 0 to 127, because a negative byte makes allocate throw. The
            // reply must also hold at least 3 + mLength bytes.
            buffer.put(result.getValue(), 3, mLength);
            retval = buffer.array();
        }
        return retval;
    }

    /**
     * Refines the error only when the parent reports one; reply byte 3 is the error code. For
     * example, byte 3 = 2 sets ERROR_MAXIMUM_NUMBER_OF_BYTES_EEPROM. Unknown codes, a missing byte
     * or any exception map to ERROR_FAILURE, and the method returns true in all these cases.
     */
    @Override
    protected boolean isError(GattCharacteristic characteristic) {
        if (!super.isError(characteristic)){
            return false;
        }
        try {
            byte errorByte = characteristic.getValue()[3];
            switch (errorByte) {
                case 1:
                    setError(SdkError.ERROR_EXCEEDS_BOUNDS_EEPROM);
                    break;
                case 2:
                    setError(SdkError.ERROR_MAXIMUM_NUMBER_OF_BYTES_EEPROM);
                    break;
                case 3:
                    setError(SdkError.ERROR_NO_EEPROM);
                    break;
                default:
                    setError(SdkError.ERROR_FAILURE);
                    break;
            }
        } catch (Exception ex) {
            setError(SdkError.ERROR_FAILURE);
        }
        return true;
    }
}
