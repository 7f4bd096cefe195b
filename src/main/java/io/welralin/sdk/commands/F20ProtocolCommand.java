/*
 * Turns a type-15 streaming packet into a DataPoint with three analog channels, accelerometer,
 * gyroscope, magnetometer and a 24-bit tick, while channels 3–7 stay zero. Bytes 5–19 carry twelve
 * back-to-back 10-bit fields, MSB first: three channels, then three magnetometer axes, then
 * accelerometer and gyroscope. The magnetometer therefore reads the bytes that the six-channel
 * layout uses for channels 3–5. didUpdateData runs only after every field is set.
 */
package io.welralin.sdk.commands;

import android.util.Log;

import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.data.DataPoint;
import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.enums.ProtocolType;

public class F20ProtocolCommand extends StreamingProtocolCommand {
    public F20ProtocolCommand(DataPointEvent event, short dataSamplingPeriodMs) {
        super(event, dataSamplingPeriodMs);
    }

    @Override
    void analyze(byte[] value, long timestamp) {
        dataPoint = new DataPoint(timestamp);
        dataPoint.protocolType = ProtocolType.F20;

        // Channels- 10 bit unsigned
        dataPoint.channels[0] = (short) (0x3FF & ((0xFF & value[5]) << 2 | (0xFF & value[6]) >>> 6));
        // Channel 1 joins the low six bits of value[6] and the top four bits of value[7]. Channel
        // 2 takes only the top six bits of value[8], whose low two bits begin magnetometer X.
        // Arrays shorter than 20 bytes throw ArrayIndexOutOfBoundsException.
        dataPoint.channels[1] = (short) (0x3FF & ((0xFF & value[6]) << 4 | (0xFF & value[7]) >>> 4));
        dataPoint.channels[2] = (short) (0x3FF & ((0xFF & value[7]) << 6 | (0xFF & value[8]) >>> 2));
        dataPoint.channels[3] = 0;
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
        // For value[8]=0x03 and value[9]=0xFF, 0x300 | 0xFF gives 1023, the largest 10-bit raw
        // value. The range index set just above is passed to all three conversions.
        dataPoint.magnetometer[0] = magnet10BitsToFloat(gaussRangeIndex, (short) (0x3FF & ((0xFF & value[8]) << 8 | (0xFF & value[9]))));
        dataPoint.magnetometer[1] = magnet10BitsToFloat(gaussRangeIndex, (short) (0x3FF & ((0xFF & value[10]) << 2 | (0xFF & value[11]) >>> 6)));
        dataPoint.magnetometer[2] = magnet10BitsToFloat(gaussRangeIndex, (short) (0x3FF & ((0xFF & value[11]) << 4 | (0xFF & value[12]) >>> 4)));

        // Little-endian over bytes 2–4; for example 0x01, 0x02, 0x03 gives 197121.
        dataPoint.tick = (0xFF & value[2]) | ((0xFF & value[3]) << 8) | ((0xFF & value[4]) << 16);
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
        // The 0x0F mask undoes the byte's sign extension, so 0xF0, a negative byte, still yields
        // 15.
        int type = (packetNumber >>> 4) & 0x0F;
        return type == 15 && super.isMyCharacteristic(gattCharacteristic);
    }
}
