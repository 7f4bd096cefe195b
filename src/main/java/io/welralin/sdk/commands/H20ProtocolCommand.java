/*
 * Turns a type-2 streaming packet into a DataPoint with four analog channels, accelerometer,
 * gyroscope, magnetometer and an 18-bit tick, while channels 4–7 stay zero. Bytes 5–19 hold twelve
 * back-to-back 10-bit fields, MSB first: channels 0–2, the magnetometer axes, then accelerometer
 * and gyroscope. Channel 3 and the tick's top bits come from spare bits of bytes 0 and 4.
 */
package io.welralin.sdk.commands;

import android.util.Log;

import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.data.DataPoint;
import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.enums.ProtocolType;

public class H20ProtocolCommand extends StreamingProtocolCommand {
    public H20ProtocolCommand(DataPointEvent event, short dataSamplingPeriodMs) {
        super(event, dataSamplingPeriodMs);
    }

    @Override
    void analyze(byte[] value, long timestamp) {
        dataPoint = new DataPoint(timestamp);
        dataPoint.protocolType = ProtocolType.H20;


        // Channels
        dataPoint.channels[0] = (short) (0x3FF & ((0xFF & value[5]) << 2 | (0xFF & value[6]) >>> 6));
        dataPoint.channels[1] = (short) (0x3FF & ((0xFF & value[6]) << 4 | (0xFF & value[7]) >>> 4));
        dataPoint.channels[2] = (short) (0x3FF & ((0xFF & value[7]) << 6 | (0xFF & value[8]) >>> 2));
        // The low nibble of value[0] becomes bits 9–6, since the high nibble is the packet type.
        // The low six bits of value[4] become bits 5–0. For value[0]=0x2A and value[4]=0xC7 this
        // gives 640 + 7 = 647.
        dataPoint.channels[3] = (short) (0x3FF & ((0xFF & value[0]) << 6 | (0xFF & value[4]) & 0x3F));
        dataPoint.channels[4] = 0;
        dataPoint.channels[5] = 0;
        dataPoint.channels[6] = 0;
        dataPoint.channels[7] = 0;

        // Accel
        gRangeIndex = getAccelerometerRangeIndex(value);
        dataPoint.accelerometer[0] = accel10BitsToFloat(gRangeIndex, (short) (0x3FF & ((0xFF & value[12]) << 6 | (0xFF & value[13]) >>> 2)));
        dataPoint.accelerometer[1] = accel10BitsToFloat(gRangeIndex, (short) (0x3FF & ((0xFF & value[13]) << 8 | (0xFF & value[14]))));
        dataPoint.accelerometer[2] = accel10BitsToFloat(gRangeIndex, (short) (0x3FF & ((0xFF & value[15]) << 2 | (0xFF & value[16]) >>> 6)));

        // Gyro
        dpsRangeIndex = getGyroscopeRangeIndex(value);
        dataPoint.gyroscope[0] = gyro10BitsToFloat(dpsRangeIndex, (short) (0x3FF & ((0xFF & value[16]) << 4 | (0xFF & value[17]) >>> 4)));
        dataPoint.gyroscope[1] = gyro10BitsToFloat(dpsRangeIndex, (short) (0x3FF & ((0xFF & value[17]) << 6 | (0xFF & value[18]) >>> 2)));
        dataPoint.gyroscope[2] = gyro10BitsToFloat(dpsRangeIndex, (short) (0x3FF & ((0xFF & value[18]) << 8 | (0xFF & value[19]))));

        // Magnetometer
        gaussRangeIndex = getMagnetometerRangeIndex(value);
        // Magnetometer X takes the low two bits of value[8] left over after channel 2, plus all of
        // value[9].
        dataPoint.magnetometer[0] = magnet10BitsToFloat(gaussRangeIndex, (short) (0x3FF & ((0xFF & value[8]) << 8 | (0xFF & value[9]))));
        dataPoint.magnetometer[1] = magnet10BitsToFloat(gaussRangeIndex, (short) (0x3FF & ((0xFF & value[10]) << 2 | (0xFF & value[11]) >>> 6)));
        dataPoint.magnetometer[2] = magnet10BitsToFloat(gaussRangeIndex, (short) (0x3FF & ((0xFF & value[11]) << 4 | (0xFF & value[12]) >>> 4)));

        // Only the top two bits of value[4] join the tick, as bits 16–17, because the rest belongs
        // to channel 3. Bytes 0x01, 0x02, 0xC7 give 0x30201 = 197121.
        dataPoint.tick = (0xFF & value[2]) | ((0xFF & value[3])<<8) | ((0xC0 & value[4])<<10);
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
        int type = (packetNumber >>> 4) & 0x0F;
        return type == 2 && super.isMyCharacteristic(gattCharacteristic);
    }
}
