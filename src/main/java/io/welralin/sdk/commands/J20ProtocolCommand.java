/*
 * Turns each raw J20 streaming packet into a new DataPoint. Three of the eight channels and the
 * accelerometer, gyroscope and magnetometer axes are unpacked from 10-bit fields, and a 24-bit
 * tick counter is read. Sensor fields are scaled by the inherited range-index getters and 10-bit
 * conversion helpers, and the result is kept in the inherited dataPoint field. setTicksLost and
 * then didUpdateData run on that point. isMyCharacteristic accepts a notification only when the
 * high nibble of its first byte is 4 and the StreamingProtocolCommand check also passes.
 */
package io.welralin.sdk.commands;

import android.util.Log;

import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.data.DataPoint;
import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.enums.ProtocolType;

public class J20ProtocolCommand extends StreamingProtocolCommand {
    public J20ProtocolCommand(DataPointEvent dataPointEvent, short samplingPeriod) {
        super(dataPointEvent, samplingPeriod);
    }

    @Override
    void analyze(byte[] packet, long timeStamp) {
        // Bytes 5 to 19 hold twelve 10-bit fields packed most significant bit first, four fields
        // to each five bytes. Channels 1, 3 and 6 and Mx are in bytes 5-9, My, Mz, Ax and Ay in
        // bytes 10-14, and Az, Gx, Gy and Gz in bytes 15-19. Channels 0, 2, 4, 5 and 7 are set to
        // 0.
        dataPoint = new DataPoint(timeStamp);
        dataPoint.protocolType = ProtocolType.J20;
        //F1 Ch0
        dataPoint.channels[0] = 0;
        //F2 Ch1
        dataPoint.channels[1] = (short) ((((packet[5] & 0xFF) << 2) | ((packet[6] & 0xFF) >>> 6)) & 0x03FF);
        //F3 Ch2
        dataPoint.channels[2] = 0;
        //F4 Ch3
        dataPoint.channels[3] = (short) ((((packet[6] & 0xFF) << 4) | ((packet[7] & 0xFF) >>> 4)) & 0x03FF);
        //F5
        dataPoint.channels[4] = 0;
        //F6
        dataPoint.channels[5] = 0;
        //F7
        dataPoint.channels[6] = (short) ((((packet[7] & 0xFF) << 6) | ((packet[8] & 0xFF) >>> 2)) & 0x03FF);
        //F8
        dataPoint.channels[7] = 0;

        //F9 Ax
        gRangeIndex = getAccelerometerRangeIndex(packet);
        // Example: packet[12] = 0x0A and packet[13] = 0xBC give (0x0A << 6) | (0xBC >>> 2) = 0x280
        // | 0x2F = 0x2AF, so 687 is scaled with the accelerometer range index.
        dataPoint.accelerometer[0] = accel10BitsToFloat(
                gRangeIndex,
                (short) ((((packet[12] & 0xFF) << 6) | ((packet[13] & 0xFF) >>> 2)) & 0x03FF)
        );
        //F10 Ay
        dataPoint.accelerometer[1] = accel10BitsToFloat(
                gRangeIndex,
                (short) (((packet[13] & 0xFF) << 8 | (packet[14] & 0xFF)) & 0x03FF)
        );
        //F11 Az
        dataPoint.accelerometer[2] = accel10BitsToFloat(
                gRangeIndex,
                (short) ((((packet[15] & 0xFF) << 2) | ((packet[16] & 0xFF) >>> 6)) & 0x03FF)
        );


        //F12 Gx
        dpsRangeIndex = getGyroscopeRangeIndex(packet);
        dataPoint.gyroscope[0] = gyro10BitsToFloat(
                dpsRangeIndex,
                (short) ((((packet[16] & 0xFF) << 4) | ((packet[17] & 0xFF) >>> 4)) & 0x03FF)
        );
        //F13 Gy
        dataPoint.gyroscope[1] = gyro10BitsToFloat(
                dpsRangeIndex,
                (short) ((((packet[17] & 0xFF) << 6) | ((packet[18] & 0xFF) >>> 2)) & 0x03FF)
        );
        //F14 Gz
        dataPoint.gyroscope[2] = gyro10BitsToFloat(
                dpsRangeIndex,
                (short) (((packet[18] & 0xFF) << 8 | (packet[19] & 0xFF)) & 0x03FF)
        );
        //F15 Mx
        gaussRangeIndex = getMagnetometerRangeIndex(packet);
        // The magnetometer fields come before the accelerometer in the packet, even though they
        // are decoded last. The tick counter below is 24-bit little-endian from bytes 2-4, so
        // 0x10, 0x02, 0x00 give 528.
        dataPoint.magnetometer[0] = magnet10BitsToFloat(
                gaussRangeIndex,
                (short) (((packet[8] & 0xFF) << 8 | (packet[9] & 0xFF)) & 0x03FF)
        );
        //F16 My
        dataPoint.magnetometer[1] = magnet10BitsToFloat(
                gaussRangeIndex,
                (short) ((((packet[10] & 0xFF) << 2) | ((packet[11] & 0xFF) >>> 6)) & 0x03FF)
        );
        //F17 Mz
        dataPoint.magnetometer[2] = magnet10BitsToFloat(
                gaussRangeIndex,
                (short) ((((packet[11] & 0xFF) << 4) | ((packet[12] & 0xFF) >>> 4)) & 0x03FF)
        );

        //F18 Tick Counter
        dataPoint.tick = (packet[2] & 0xFF) | ((packet[3] & 0xFF) << 8) | ((packet[4] & 0xFF) << 16);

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
        // Masking with 0xF drops the sign bits that Java adds when it widens the byte, so a first
        // byte of 0xC4 yields 12 rather than a negative number.
        return ((((characteristic.getValue()[0] >>> 4) & 0xF) == 4) && super.isMyCharacteristic(characteristic));
    }
}
