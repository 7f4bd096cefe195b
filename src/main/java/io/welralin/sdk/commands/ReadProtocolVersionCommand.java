/*
 * Asks the device for its protocol version and decodes the reply. readInteger blocks in the
 * inherited waitForCharacteristic until a reply characteristic arrives or none does, then reads
 * two bytes of its value.
 */
package io.welralin.sdk.commands;

import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.data.UInt32;

public class ReadProtocolVersionCommand extends Command {
    public ReadProtocolVersionCommand() {
        super(Command.CommandType.ReadProtocolVersion);
    }

    /**
     * Returns null on no reply, NACK or error. Otherwise the version is the two bytes after the
     * three-byte header, most significant first.
     */
    public Integer readInteger() {
        Integer retval = null;
        GattCharacteristic result = waitForCharacteristic();
        if (result != null && !isNack(result) && !isError(result)) {
            // Reads two bytes starting at index 3. For example, bytes 0x01 0x02 at indexes 3 and 4
            // give 0x0102, which is 258.
            retval = new UInt32(result.getValue(), 3, true, 2).intValue();
        }
        return retval;
    }
}
