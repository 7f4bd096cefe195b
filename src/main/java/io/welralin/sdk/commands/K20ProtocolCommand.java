/*
 * Turns each raw K20 streaming packet into a new DataPoint with four 10-bit channels, signed
 * 16-bit accelerometer and gyroscope axes, and a 16-bit tick counter; no magnetometer values are
 * set. Byte 0 carries both range indexes, which select the scaling in the 16-bit conversion
 * helpers. The point is then passed through setTicksLost and didUpdateData, as in the J20 decoder.
 */
package io.welralin.sdk.commands;

import android.util.Log;

import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.data.DataPoint;
import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.enums.ProtocolType;

public class K20ProtocolCommand extends StreamingProtocolCommand {

    public K20ProtocolCommand(DataPointEvent dataPointEvent, short samplingPeriod) {
        super(dataPointEvent, samplingPeriod);
    }

    @Override
    void analyze(byte[] packet, long timeStamp) {
        dataPoint = new DataPoint(timeStamp);
        // Channels 0-3 are four 10-bit fields packed most significant bit first in bytes 15-19,
        // and channels 4-7 are zeroed.
        dataPoint.protocolType = ProtocolType.K20;

        //F0 Ch0
        dataPoint.channels[0] = (short) ((((packet[15] & 0xFF) << 2) | ((packet[16] & 0xFF) >>> 6)) & 0x03FF);
        //F1 Ch1
        dataPoint.channels[1] = (short) ((((packet[16] & 0xFF) << 4) | ((packet[17] & 0xFF) >>> 4)) & 0x03FF);
        //F2 Ch2
        dataPoint.channels[2] = (short) ((((packet[17] & 0xFF) << 6) | ((packet[18] & 0xFF) >>> 2)) & 0x03FF);
        //F3 Ch3
        dataPoint.channels[3] = (short) ((((packet[18] & 0x03) << 8) | (packet[19] & 0xFF)) & 0x03FF);

        //F4 Ch4
        dataPoint.channels[4] = 0;
        //F5 Ch5
        dataPoint.channels[5] = 0;
        //F6 Ch6
        dataPoint.channels[6] = 0;
        //F7 Ch7
        dataPoint.channels[7] = 0;

        //F8 Ax
        gRangeIndex = (packet[0] >>> 2) & 0x03;
        // Byte 0 holds the accelerometer index in bits 2-3 and the gyroscope index in bits 0-1, so
        // 0x5B gives gRangeIndex 2 and dpsRangeIndex 3. Each axis is a little-endian signed 16-bit
        // value, so 0x18, 0xFC give -1000.
        dataPoint.accelerometer[0] = accel16BitsToFloat(
                gRangeIndex,
                (short) (packet[3] & 0xFF | (packet[4] & 0xFF) << 8)
        );
        //F9 Ay
        dataPoint.accelerometer[1] = accel16BitsToFloat(
                gRangeIndex,
                (short) (packet[5] & 0xFF | (packet[6] & 0xFF) << 8)
        );
        //F10 Az
        dataPoint.accelerometer[2] = accel16BitsToFloat(
                gRangeIndex,
                (short) (packet[7] & 0xFF | (packet[8] & 0xFF) << 8)
        );

        //F11 Gx
        dpsRangeIndex = packet[0] & 0x03;
        // The gyroscope axes use bytes 9-14 in the same layout. The tick counter below is 16-bit
        // little-endian from bytes 1-2, so it covers 0 to 65535.
        dataPoint.gyroscope[0] = gyro16BitsToFloat(
                dpsRangeIndex,
                (short) (packet[9] & 0xFF | (packet[10] & 0xFF) << 8)
        );
        //F12 Gy
        dataPoint.gyroscope[1] = gyro16BitsToFloat(
                dpsRangeIndex,
                (short) (packet[11] & 0xFF | (packet[12] & 0xFF) << 8)
        );
        //F13 Gz
        dataPoint.gyroscope[2] = gyro16BitsToFloat(
                dpsRangeIndex,
                (short) (packet[13] & 0xFF | (packet[14] & 0xFF) << 8)
        );

        // Tick Counter F17
        dataPoint.tick = (packet[1] & 0xFF) | ((packet[2] & 0xFF) << 8);

        // check & set if tick counter was lost at this data point
        setTicksLost();
        // update list & broadcast last packet
        didUpdateData();
    }

    @Override
    void setCommandLog(String logString) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, logString);
    }

    @Override
    protected boolean isMyCharacteristic(GattCharacteristic characteristic) {
        // Accepts a packet only when its first byte has high nibble 5, as 0x5B does, and the
        // parent check passes.
        return ((((characteristic.getValue()[0] >>> 4) & 0xF) == 5) && super.isMyCharacteristic(characteristic));
    }

}
