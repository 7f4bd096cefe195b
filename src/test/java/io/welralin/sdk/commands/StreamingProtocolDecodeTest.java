/*
 * Decodes single 20-byte frames built by SensorFrames with each protocol command and compares
 * every field with the simulator's signal. feed queues the frames as GATT characteristics followed
 * by a StopObject, then runs readDataPoint. The event listener splits decoded points from error
 * reports. check masks the tick and channels to what the protocol carries and zeroes the sensors
 * it does not send. Two further tests cover a short frame and the lost-packet count.
 */
package io.welralin.sdk.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;

import io.welralin.sdk.data.DataPoint;
import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.data.StopObject;
import io.welralin.sdk.enums.ProtocolType;
import io.welralin.sdk.enums.SdkError;
import io.welralin.simulator.SensorFrames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamingProtocolDecodeTest {
    /**
     * Scales per range index: the *10 tables serve every protocol here but K20, which uses the *16
     * ones.
     */
    private static final double[] ACCEL10 = {0.003906253, 0.007812480, 0.015625024, 0.031249983};
    private static final double[] GYRO10 = {0.56, 1.12, 2.24, 4.48};
    private static final double[] MAG10 = {0.009344, 0.018688, 0.028032, 0.037376};
    private static final double[] ACCEL16 = {0.0000610352, 0.0001220700, 0.0002441410, 0.0004882810};
    private static final double[] GYRO16 = {0.008750, 0.017500, 0.035000, 0.070000};
    private static final UUID STREAM = UUID.fromString("1CAC0003-656E-696C-4B5F-6E6572726157");
    // Every channel and axis differs here and some axes are negative; the tick fills 24 bits.
    private static final int TICK = 0xB3A5CF;
    private static final short PERIOD = 20;

    private final List<DataPoint> points = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * Errors are kept as "ERROR param" or just the error name; only error-free points are
     * collected.
     */
    private final StreamingProtocolCommand.DataPointEvent event = new StreamingProtocolCommand.DataPointEvent() {
        public void onReceiveDataPoint(DataPoint p, SdkError e, Object param) { errors.add(e + " " + param); }
        public void onReceiveDataPoint(DataPoint p, SdkError e) { errors.add(String.valueOf(e)); }
        public void onReceiveDataPoint(DataPoint p) { points.add(p); }
    };

    /** Queues the frames on the streaming characteristic, then a stop, and runs the read loop. */
    private void feed(StreamingProtocolCommand command, byte[]... frames) {
        for (byte[] frame : frames) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(STREAM,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            ch.setValue(frame);
            command.setCharacteristic(new GattCharacteristic(ch));
        }
        // check reads the points right after feed returns, so every queued frame must be decoded
        // during this readDataPoint call.
        command.setCharacteristic(new StopObject());
        command.readDataPoint();
    }

    /** Decodes one frame and checks it against the signal; null scales and unset mask bits mean not sent. */
    private void check(StreamingProtocolCommand command, ProtocolType type, int tickBits, int channelMask,
                       double[] accel, double[] gyro, double[] mag) {
        // Each sensor gets a different range index, so a decoder that used the wrong sensor's
        // range would fail.
        int accelRange = 2, gyroRange = 1, magRange = 3;
        feed(command, SensorFrames.frame(type.getByteVal(), TICK, accelRange, gyroRange, magRange));
        // The error list serves as the failure message, showing why no point came out.
        assertEquals(errors.toString(), 1, points.size());
        DataPoint p = points.get(0);
        assertEquals(type, p.protocolType);
        // For example, G20 keeps 20 bits, so 0xB3A5CF becomes 0x3A5CF; H20 and I20 keep 18 bits,
        // also 0x3A5CF; K20 keeps 16, giving 0xA5CF.
        assertEquals(TICK & ((1 << tickBits) - 1), p.tick);
        int[] channels = SensorFrames.channels(TICK);
        for (int c = 0; c < 8; c++) {
            // For example, J20's mask 0x4A keeps channels 1, 3 and 6 and expects 0 on the rest.
            channels[c] = (channelMask >> c & 1) == 0 ? 0 : channels[c];
        }
        assertArrayEquals(channels, p.channels);
        assertAxes(SensorFrames.accel(TICK), accel, accelRange, p.accelerometer);
        assertAxes(SensorFrames.gyro(TICK), gyro, gyroRange, p.gyroscope);
        assertAxes(SensorFrames.mag(TICK), mag, magRange, p.magnetometer);
    }

    private static void assertAxes(int[] raw, double[] scale, int range, double[] decoded) {
        for (int i = 0; i < 3; i++) {
            // A sensor the protocol does not send must decode as 0 on every axis.
            assertEquals(scale == null ? 0 : raw[i] * scale[range], decoded[i], 1e-3);
        }
    }

    @Test
    public void decodesD20() {
        // D20 sends all eight channels and the accelerometer only.
        check(new D20ProtocolCommand(event, PERIOD), ProtocolType.D20, 24, 0xFF, ACCEL10, null, null);
    }

    @Test
    public void decodesE20() {
        check(new E20ProtocolCommand(event, PERIOD), ProtocolType.E20, 24, 0x3F, ACCEL10, GYRO10, null);
    }

    @Test
    public void decodesF20() {
        check(new F20ProtocolCommand(event, PERIOD), ProtocolType.F20, 24, 0x07, ACCEL10, GYRO10, MAG10);
    }

    @Test
    public void decodesG20() {
        // G20's 20-bit tick and channels 0-6 match what StreamingServiceTest sees by default.
        check(new G20ProtocolCommand(event, PERIOD), ProtocolType.G20, 20, 0x7F, ACCEL10, GYRO10, null);
    }

    @Test
    public void decodesH20() {
        check(new H20ProtocolCommand(event, PERIOD), ProtocolType.H20, 18, 0x0F, ACCEL10, GYRO10, MAG10);
    }

    @Test
    public void decodesI20() {
        check(new I20ProtocolCommand(event, PERIOD), ProtocolType.I20, 18, 0x0F, ACCEL10, GYRO10, MAG10);
    }

    @Test
    public void decodesJ20() {
        check(new J20ProtocolCommand(event, PERIOD), ProtocolType.J20, 24, 0x4A, ACCEL10, GYRO10, MAG10);
    }

    @Test
    public void decodesK20() {
        // K20 uses the finer *16 tables and sends no magnetometer.
        check(new K20ProtocolCommand(event, PERIOD), ProtocolType.K20, 16, 0x0F, ACCEL16, GYRO16, null);
    }

    @Test
    public void reportsAFrameThatIsNot20BytesWithItsLength() {
        byte[] frame = SensorFrames.frame(ProtocolType.E20.getByteVal(), 1, 0, 0, 0);
        // One byte short: the decoder reports the length it got, 19, and emits no point.
        feed(new E20ProtocolCommand(event, PERIOD), Arrays.copyOf(frame, 19));
        assertEquals(List.of(SdkError.ERROR_UNEXPECTED_PROTOCOL_LENGTH + " 19"), errors);
        assertEquals(0, points.size());
    }

    @Test
    public void countsLostPacketsFromTheTickAndNeverBelowZero() {
        byte[][] frames = new byte[5][];
        int[] ticks = {1, 2, 5, 5, 3};
        for (int i = 0; i < ticks.length; i++) {
            frames[i] = SensorFrames.frame(ProtocolType.E20.getByteVal(), ticks[i], 0, 0, 0);
        }
        feed(new E20ProtocolCommand(event, PERIOD), frames);
        int[] lost = points.stream().mapToInt(p -> p.packetsLost).toArray();
        // Ticks 2 to 5 skip 3 and 4, so 2 are lost; a repeated 5 loses 0; going back to 3 would
        // give a negative count and reports 0.
        assertArrayEquals(new int[]{0, 0, 2, 0, 0}, lost);
    }
}
