/*
 * Round-trips each Parcelable data class through an Android Parcel. The copy made by the class's
 * CREATOR must write exactly the same bytes as the original, so every written field is covered. A
 * few getters are then checked to pin down how constructor arguments map to fields. For DataPoint,
 * the test also checks that reading a point does not change the ProtocolType lookup.
 */
package io.welralin.sdk.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import io.welralin.sdk.enums.DeviceAspect;
import io.welralin.sdk.enums.ProtocolType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    /**
     * Marshals p into a fresh Parcel, so two objects can be compared by the bytes they write.
     */
    private static byte[] written(Parcelable p) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    /** Sends p through a Parcel; the copy must write back the very bytes the original wrote. */
    private static <T extends Parcelable> T roundTrip(T p, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        // Writing leaves the position at the end; it must be rewound before the creator reads.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        // Byte equality covers every written field, so the asserts after roundTrip only spot-check
        // getters.
        assertArrayEquals(written(p), written(copy));
        return copy;
    }

    @Test
    public void dataPoint() {
        // Every field is set, so a field left out of writing or reading would change the bytes.
        DataPoint p = new DataPoint(1_700_000_000_123L);
        p.channels = new int[]{1, 2, 3, 4, 5, 6, 7, 1023};
        p.accelerometer = new double[]{0.5, -1.25, 2};
        p.gyroscope = new double[]{-300, 4.5, 0.25};
        p.magnetometer = new double[]{1.5, -0.75, 3};
        p.tick = 66064;
        p.packetsLost = 2;
        p.actualSamplingFrequency = 49;
        p.nominalSamplingFrequency = 50;
        p.protocolType = ProtocolType.E20;
        assertEquals(ProtocolType.E20, roundTrip(p, DataPoint.CREATOR).protocolType);
        // Reading the point back leaves the shared enum constants as they were.
        assertEquals(ProtocolType.UNKNOWN, ProtocolType.get((byte) 0));
        assertEquals(ProtocolType.E20, ProtocolType.get((byte) 0x0E));
    }

    @Test
    public void peripheralPreferredConnectionParameters() {
        PeripheralPreferredConnectionParameters copy = roundTrip(new PeripheralPreferredConnectionParameters(
                (short) 24, (short) 40, (short) 3, (short) 400), PeripheralPreferredConnectionParameters.CREATOR);
        // The raw values come back scaled: 24 → 30 and 40 → 50 (× 1.25), and 400 → 4000 (× 10).
        assertEquals(30f, copy.getMinimumConnectionInterval(), 0);
        assertEquals(50f, copy.getMaximumConnectionInterval(), 0);
        assertEquals(3, copy.getSlaveLatency());
        assertEquals(4000, copy.getConnectionSupervisionTimeoutMultiplier());
    }

    @Test
    public void systemStatus() {
        SystemStatus copy = roundTrip(new SystemStatus(new byte[]{(byte) 0xA5, 0x02, 0x15, 0x3C}),
                SystemStatus.CREATOR);
        // The copy's flags must follow the four status bytes: these three set and the three below
        // clear.
        assertEquals(true, copy.batteryReadingActive && copy.fileTableBuilt && copy.AD5Enabled);
        assertEquals(false, copy.hasNandMemoryModule || copy.samplingReady || copy.AD7Enabled);
    }

    @Test
    public void manufacturerData() {
        ManufacturerData copy = roundTrip(new ManufacturerData(DeviceAspect.CORE_SOLO_TWIST),
                ManufacturerData.CREATOR);
        assertEquals(DeviceAspect.CORE_SOLO_TWIST, copy.getDeviceAspect());
    }

    @Test
    public void channelSettings() {
        // The arguments are channel, period, protocol, enabled, transmit via BLE and log to local
        // memory, as the getters below confirm.
        ChannelSettings copy = roundTrip(new ChannelSettings((short) 1, (short) 20, ProtocolType.K20,
                false, true, true), ChannelSettings.CREATOR);
        assertEquals(false, copy.getEnabled());
        assertEquals(true, copy.getTransmitViaBle());
        assertEquals(true, copy.getLogToLocalMemory());
        assertEquals(ProtocolType.K20, copy.getProtocol());
        assertEquals(20, copy.getSamplingPeriod());
        assertEquals(1, copy.getChannel());
    }

    @Test
    public void smokeTestPayload() {
        SmokeTestPayload p = new SmokeTestPayload((short) 0x0203, (short) 1, (short) 3, (short) 10,
                (short) 20, (short) 0);
        p.setTransmitViaBle(false);
        p.setProtocol(ProtocolType.D20);
        SmokeTestPayload copy = roundTrip(p, SmokeTestPayload.CREATOR);
        // Enabled reads true although only transmit and protocol were set after construction.
        assertEquals(true, copy.getEnabled());
        assertEquals(ProtocolType.D20, copy.getProtocol());
        // The six constructor shorts come back through the return getters in the same order.
        assertArrayEquals(new short[]{0x0203, 1, 3, 10, 20, 0}, new short[]{copy.returnCommand(),
                copy.returnLedColor(), copy.returnBlinkCount(), copy.returnOnTime(), copy.returnOffTime(), copy.returnReset()});
    }
}
