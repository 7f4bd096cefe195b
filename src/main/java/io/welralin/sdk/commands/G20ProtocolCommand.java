/*
 * Turns a type-1 streaming packet into a DataPoint with seven analog channels, accelerometer,
 * gyroscope and a 20-bit tick, while channel 7 and the magnetometer stay zero. Bytes 5–19 hold
 * twelve back-to-back 10-bit fields, MSB first. Channel 6 and the tick's top bits are assembled
 * from spare bits in bytes 0, 1 and 4.
 */
package io.welralin.sdk.commands;

import android.util.Log;

import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.data.DataPoint;
import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.enums.ProtocolType;

public class G20ProtocolCommand extends StreamingProtocolCommand {
    public G20ProtocolCommand(DataPointEvent event, short dataSamplingPeriodMs) {
        super(event, dataSamplingPeriodMs);
    }

    @Override
    void analyze(byte[] value, long timestamp) {
        dataPoint = new DataPoint(timestamp);
        dataPoint.protocolType = ProtocolType.G20;

        // Channels
        dataPoint.channels[0] = (short) (0x3FF & ((0xFF & value[5]) << 2 | (0xFF & value[6]) >>> 6));
        dataPoint.channels[1] = (short) (0x3FF & ((0xFF & value[6]) << 4 | (0xFF & value[7]) >>> 4));
        dataPoint.channels[2] = (short) (0x3FF & ((0xFF & value[7]) << 6 | (0xFF & value[8]) >>> 2));
        dataPoint.channels[3] = (short) (0x3FF & ((0xFF & value[8]) << 8 | (0xFF & value[9])));
        dataPoint.channels[4] = (short) (0x3FF & ((0xFF & value[10]) << 2 | (0xFF & value[11]) >>> 6));
        dataPoint.channels[5] = (short) (0x3FF & ((0xFF & value[11]) << 4 | (0xFF & value[12]) >>> 4));
        // Java applies >>> before & and & before |. This joins the low nibble of value[0] as bits
        // 9–6, the top two bits of value[1] as bits 5–4, and the low nibble of value[4] as bits
        // 3–0. For value[0]=0x13, value[1]=0x80 and value[4]=0x05 this gives 192 + 32 + 5 = 229.
        dataPoint.channels[6] = (short) (0x3FF & ((0xFF & value[0]) << 6 | (0xC0 & value[1]) >>> 2 | (0xFF & value[4]) & 0x0F));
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
        dataPoint.magnetometer[0] = 0;
        dataPoint.magnetometer[1] = 0;
        dataPoint.magnetometer[2] = 0;

        // Only the top nibble of value[4] joins the tick, as bits 16–19, because its low nibble
        // belongs to channel 6. Bytes 0x01, 0x02, 0x35 give 0x30201 = 197121.
        dataPoint.tick = (0xFF & value[2]) | ((0xFF & value[3])<<8) | ((0xF0 & value[4])<<12);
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
        return type == 1 && super.isMyCharacteristic(gattCharacteristic);
    }
}
