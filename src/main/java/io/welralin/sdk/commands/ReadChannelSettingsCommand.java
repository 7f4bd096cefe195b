/*
 * Reads the settings of one of three channels and returns the three raw bytes that follow the
 * 3-byte reply header.
 */
package io.welralin.sdk.commands;

import io.welralin.sdk.data.GattCharacteristic;

import java.nio.ByteBuffer;

public class ReadChannelSettingsCommand extends Command {

    public ReadChannelSettingsCommand (short channel) {
        // 0 selects Channel0 and 1 selects Channel1; any other value, such as 5, selects Channel2.
        super((channel == 0 ? Command.CommandType.Channel0 : (channel == 1 ? Command.CommandType.Channel1 : Command.CommandType.Channel2)), (byte) 1);
    }

    public byte[] readData() {
        byte[] retval = null;
        GattCharacteristic result = waitForCharacteristic();
        if (result != null && !isNack(result) && !isError(result)) {
            // got valid data back
            // parse the result
            ByteBuffer buffer = ByteBuffer.allocate(3);
            buffer.position(0);
            // The reply must be at least 6 bytes long, or put throws IndexOutOfBoundsException.
            // array() returns the whole 3-byte backing array.
            buffer.put(result.getValue(), 3, 3);
            retval = buffer.array();
        }
        return retval;
    }
}
