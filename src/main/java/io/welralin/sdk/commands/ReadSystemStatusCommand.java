/*
 * Reads the system status and returns the four raw bytes that follow the 3-byte reply header, or
 * null on a missing reply, a NACK or an error.
 */
package io.welralin.sdk.commands;

import io.welralin.sdk.data.GattCharacteristic;

import java.nio.ByteBuffer;

public class ReadSystemStatusCommand extends Command {
    public ReadSystemStatusCommand() {
        super(Command.CommandType.ReadSystemStatus);
    }

    public byte[] readData() {
        byte[] retval = null;
        GattCharacteristic result = waitForCharacteristic();
        if (result != null && !isNack(result) && !isError(result)) {
            // got valid data back
            // parse the result
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.position(0);
            // The reply must be at least 7 bytes long, or put throws IndexOutOfBoundsException.
            buffer.put(result.getValue(), 3, 4);
            retval = buffer.array();
        }
        return retval;
    }
}
