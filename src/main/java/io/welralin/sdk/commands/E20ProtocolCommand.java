/*
 * Turns a type-14 streaming packet into a DataPoint with six analog channels, accelerometer,
 * gyroscope and a 24-bit tick, while channels 6–7 and the magnetometer stay zero.
 * isMyCharacteristic picks packets by the top nibble of byte 0. analyze then unpacks bytes 5–19 as
 * twelve back-to-back 10-bit fields, MSB first, and calls didUpdateData only after every field is
 * set.
 */
package io.welralin.sdk.commands;

import android.util.Log;

import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.data.DataPoint;
import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.enums.ProtocolType;

public class E20ProtocolCommand extends StreamingProtocolCommand {
    public E20ProtocolCommand(DataPointEvent event, short dataSamplingPeriodMs) {
        super(event, dataSamplingPeriodMs);
    }

    @Override
    void analyze(byte[] value, long timestamp) {
        dataPoint = new DataPoint(timestamp);
        dataPoint.protocolType = ProtocolType.E20;

        // Channels- 10 bit unsigned e20
        dataPoint.channels[0] = (short) (0x3FF & ((0xFF & value[5]) << 2 | (0xFF & value[6]) >>> 6));
        // Fields straddle byte boundaries, and the 0x3FF mask drops the previous field's bits. For
        // value[6]=0xC1 and value[7]=0x80, 0xC10 masks to 0x010 = 16, plus 8, giving 24; the top
        // two bits of 0xC1 belong to channel 0. Arrays shorter than 20 bytes throw
        // ArrayIndexOutOfBoundsException.
        dataPoint.channels[1] = (short) (0x3FF & ((0xFF & value[6]) << 4 | (0xFF & value[7]) >>> 4));
        dataPoint.channels[2] = (short) (0x3FF & ((0xFF & value[7]) << 6 | (0xFF & value[8]) >>> 2));
        dataPoint.channels[3] = (short) (0x3FF & ((0xFF & value[8]) << 8 | (0xFF & value[9])));
        dataPoint.channels[4] = (short) (0x3FF & ((0xFF & value[10]) << 2 | (0xFF & value[11]) >>> 6));
        dataPoint.channels[5] = (short) (0x3FF & ((0xFF & value[11]) << 4 | (0xFF & value[12]) >>> 4));
        dataPoint.channels[6] = 0;
        dataPoint.channels[7] = 0;

        // Accel
        gRangeIndex = getAccelerometerRangeIndex(value);
        // The accelerometer continues the same 10-bit run, so X starts with the low nibble of
        // value[12], right after channel 5.
        dataPoint.accelerometer[0] = accel10BitsToFloat(gRangeIndex, (short) (0x3FF & ((0xFF & value[12]) << 6 | (0xFF & value[13]) >>> 2)));
        dataPoint.accelerometer[1] = accel10BitsToFloat(gRangeIndex, (short) (0x3FF & ((0xFF & value[13]) << 8 | (0xFF & value[14]))));
        dataPoint.accelerometer[2] = accel10BitsToFloat(gRangeIndex, (short) (0x3FF & ((0xFF & value[15]) << 2 | (0xFF & value[16]) >>> 6)));

        // Gyro
        dpsRangeIndex = getGyroscopeRangeIndex(value);
        dataPoint.gyroscope[0] = gyro10BitsToFloat(dpsRangeIndex, (short) (0x3FF & ((0xFF & value[16]) << 4 | (0xFF & value[17]) >>> 4)));
        dataPoint.gyroscope[1] = gyro10BitsToFloat(dpsRangeIndex, (short) (0x3FF & ((0xFF & value[17]) << 6 | (0xFF & value[18]) >>> 2)));
        dataPoint.gyroscope[2] = gyro10BitsToFloat(dpsRangeIndex, (short) (0x3FF & ((0xFF & value[18]) << 8 | (0xFF & value[19]))));

        // Magnetometer
        dataPoint.magnetometer[0] = 0;
        dataPoint.magnetometer[1] = 0;
        dataPoint.magnetometer[2] = 0;

        // The tick is little-endian over bytes 2–4: 0x01, 0x02, 0x03 gives 0x030201 = 197121. It
        // is set before setTicksLost runs.
        dataPoint.tick = (0xFF & value[2]) | ((0xFF & value[3])<<8) | ((0xFF & value[4])<<16);
        setTicksLost();

        didUpdateData();
    }

    @Override
    void setCommandLog(String log) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, log);
    }

    @Override
    protected boolean isMyCharacteristic(GattCharacteristic gattCharacteristic) {
        byte packetNumber = gattCharacteristic.getValue()[0];
        // A negative byte sign-extends before >>>, so the 0x0F mask keeps the type in 0–15; for
        // example 0xE5 gives 14.
        int type = (packetNumber >>> 4) & 0x0F;
        return type == 14 && super.isMyCharacteristic(gattCharacteristic);
    }
}
