/*
 * Decodes packets of the D20 streaming protocol into a DataPoint. isMyCharacteristic accepts only
 * callbacks whose byte-0 high nibble is 13, then applies the inherited opcode match. analyze
 * unpacks eight 10-bit channels, three 10-bit accelerometer axes and a 24-bit tick, then calls the
 * parent's setTicksLost and didUpdateData.
 */
package io.welralin.sdk.commands;

import android.util.Log;

import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.data.DataPoint;
import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.enums.ProtocolType;

public class D20ProtocolCommand extends StreamingProtocolCommand {

    public D20ProtocolCommand(DataPointEvent event, short samplingPeriod) {
        super(event, samplingPeriod);
    }

    @Override
    void analyze(byte[] msg, final long timestamp) {
        dataPoint = new DataPoint(timestamp);

        dataPoint.protocolType = ProtocolType.D20;

        //
        // Always Parse the Streaming Channels
        // Unpack the 10bit channels data into their respective values
        //
        dataPoint.channels[0] = (short) (0x000003FF & (((msg[5] & 0x000000FF) << 2) | ((msg[6] & 0x000000FF) >>> 6)));
        dataPoint.channels[1] = (short) (0x000003FF & (((msg[6] & 0x000000FF) << 4) | ((msg[7] & 0x000000FF) >>> 4)));
        dataPoint.channels[2] = (short) (0x000003FF & (((msg[7] & 0x000000FF) << 6) | ((msg[8] & 0x000000FF) >>> 2)));
        dataPoint.channels[3] = (short) (0x000003FF & (((msg[8] & 0x000000FF) << 8) | ((msg[9] & 0x000000FF) >>> 0)));
        dataPoint.channels[4] = (short) (0x000003FF & (((msg[10] & 0x000000FF) << 2) | ((msg[11] & 0x000000FF) >>> 6)));
        dataPoint.channels[5] = (short) (0x000003FF & (((msg[11] & 0x000000FF) << 4) | ((msg[12] & 0x000000FF) >>> 4)));
        dataPoint.channels[6] = (short) (0x000003FF & (((msg[12] & 0x000000FF) << 6) | ((msg[13] & 0x000000FF) >>> 2)));
        dataPoint.channels[7] = (short) (0x000003FF & (((msg[13] & 0x000000FF) << 8) | ((msg[14] & 0x000000FF) >>> 0)));
        //
        // Get the index for accelerometer conversion scale once
        // Unpack the 10bit accelerometer data into their respective values
        //
        gRangeIndex = getAccelerometerRangeIndex(msg);
        dataPoint.accelerometer[0] = accel10BitsToFloat(gRangeIndex, (short) (0x000003FF & (((msg[15] & 0x000000FF) << 2) | ((msg[16] & 0x000000FF) >>> 6))));
        dataPoint.accelerometer[1] = accel10BitsToFloat(gRangeIndex, (short) (0x000003FF & (((msg[16] & 0x000000FF) << 4) | ((msg[17] & 0x000000FF) >>> 4))));
        dataPoint.accelerometer[2] = accel10BitsToFloat(gRangeIndex, (short) (0x000003FF & (((msg[17] & 0x000000FF) << 6) | ((msg[18] & 0x000000FF) >>> 2))));
        //
        dataPoint.tick = (msg[2] & 0x000000FF) | ((msg[3] & 0x000000FF) << 8) | ((msg[4] & 0x000000FF) << 16);
        setTicksLost();
        didUpdateData();
    }

    @Override
    void setCommandLog(String logString) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, logString);
    }

    @Override
    protected boolean isMyCharacteristic(final GattCharacteristic characteristic) {
        // The byte is sign-extended before shifting, so the 0x0F mask is needed; 0xD3 gives 13 and
        // is accepted.
        final int protocolType = (characteristic.getValue()[0] >>> 4) & 0x0F;
        if (protocolType == 13) {
            return super.isMyCharacteristic(characteristic);
        }
        return false;
    }
}
