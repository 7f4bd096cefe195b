/*
 * Tests the SDK's Generic Access, Device Information, Battery and Health Thermometer services
 * against the simulated sensor that setUp connects to a fresh Core. Each connected test gets its
 * service from SensorHarness.readyService, runs the service's blocking reads through offMain, and
 * compares the results with values the sensor holds or was just given. The shared Events recorder
 * collects callback strings and temperatures, which tests wait on with events.await or await(...,
 * 5000, ...) before asserting. The last test needs no connection: it feeds measurement bytes
 * straight into the thermometer's GATT callback.
 */
package io.welralin.sdk.services;

import static io.welralin.sdk.SensorHarness.await;
import static io.welralin.sdk.SensorHarness.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import io.welralin.sdk.Core;
import io.welralin.sdk.DeviceDescriptor;
import io.welralin.sdk.SensorHarness;
import io.welralin.sdk.SensorTestCase;
import io.welralin.sdk.SensorHarness.Recorder;
import io.welralin.sdk.data.PeripheralPreferredConnectionParameters;
import io.welralin.sdk.enums.Appearance;
import io.welralin.sdk.enums.ServiceType;
import io.welralin.sdk.interfaces.IGenericAccessServiceCallback;
import io.welralin.sdk.interfaces.IHealthThermometerServiceCallback;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StandardServicesTest extends SensorTestCase {
    private Core core;
    /**
     * The recorder handed to readyService, so service callbacks land here; connectedCore gets its
     * own separate Recorder.
     */
    private final Events events = new Events();

    /** Also records what the Generic Access and Health Thermometer services report. */
    static class Events extends Recorder implements IGenericAccessServiceCallback, IHealthThermometerServiceCallback {
        /**
         * A thread-safe list, because indications append to it while await's predicate and the
         * later reads look at it.
         */
        final List<Float> temperatures = new CopyOnWriteArrayList<>();

        @Override
        public void didServiceDeviceNameSet(DeviceDescriptor device, ServiceType type, String name) {
            // Builds strings like "GENERIC_ACCESS_SERVICE name set Welralin Sensor 0001", which
            // the tests match exactly with events.await.
            add(type + " name set " + name);
        }

        @Override
        public void didServiceAppearanceSet(DeviceDescriptor device, ServiceType type, Appearance appearance) {
            add(type + " appearance set " + appearance);
        }

        @Override
        public void didUpdateTemperature(float temp) {
            temperatures.add(temp);
        }
    }

    @Before
    public void setUp() {
        // A new connected Core for every test, disposed in tearDown, so no connection or service
        // state carries from one test to the next.
        core = SensorHarness.connectedCore(app, new Recorder());
    }

    @After
    public void tearDown() {
        core.dispose();
    }

    /**
     * T comes from the caller's variable type, so the variable must have the class of service that
     * readyService returns for that ServiceType.
     */
    private <T extends BaseService> T ready(ServiceType type) throws InterruptedException {
        return SensorHarness.readyService(core, type, events);
    }

    @Test
    public void genericAccessReadsAndWritesTheSensorsValues() throws Exception {
        GenericAccessService access = ready(ServiceType.GENERIC_ACCESS_SERVICE);
        assertEquals(SensorHarness.NAME, offMain(access::readDeviceName));
        // 20 characters: the longest name allowed.
        assertTrue(access.writeDeviceName("Welralin Sensor 0001"));
        // Waits for the callback before reading back, so the read that follows happens after the
        // write was reported.
        events.await("GENERIC_ACCESS_SERVICE name set Welralin Sensor 0001");
        assertEquals("Welralin Sensor 0001", offMain(access::readDeviceName));

        assertEquals(Appearance.GENERIC_THERMOMETER, offMain(access::readAppearance));
        assertTrue(access.setAppearance(Appearance.THERMOMETER_EAR));
        events.await("GENERIC_ACCESS_SERVICE appearance set THERMOMETER_EAR");
        assertEquals(Appearance.THERMOMETER_EAR, offMain(access::readAppearance));

        PeripheralPreferredConnectionParameters ppcp = offMain(access::readPeripheralPreferredConnectionParameters);
        assertEquals(30f, ppcp.getMinimumConnectionInterval(), 0);
        assertEquals(50f, ppcp.getMaximumConnectionInterval(), 0);
        assertEquals(0, ppcp.getSlaveLatency());
        assertEquals(4000, ppcp.getConnectionSupervisionTimeoutMultiplier());
        assertEquals(Boolean.TRUE, offMain(access::readCentralAddressResolutionSupport));
        assertTrue(offMain(access::readResolvablePrivateAddressOnly));
        // Failures arrive as callback events rather than exceptions, so scanning for "ERROR"
        // catches any read above that quietly failed.
        assertFalse(events.events.toString(), events.events.toString().contains("ERROR"));
    }

    @Test
    public void genericAccessRefusesALongNameAndReportsAnUnknownAppearance() throws Exception {
        GenericAccessService access = ready(ServiceType.GENERIC_ACCESS_SERVICE);
        // 21 characters, one over the limit: the call returns false, reports
        // ERROR_INVALID_DEVICE_NAME_LENGTH, and the next read shows the name unchanged.
        assertFalse(access.writeDeviceName("Welralin Sensor 00012"));
        events.await("GENERIC_ACCESS_SERVICE writeDeviceName ERROR_INVALID_DEVICE_NAME_LENGTH");
        assertEquals(SensorHarness.NAME, offMain(access::readDeviceName));

        // 0x0302 (thermometer, body) has no Appearance value.
        sensor.setAppearance(0x0302);
        // An appearance with no Appearance value reads as null, and an event is still reported;
        // only its "readAppearance " prefix is matched, so the exact error text is not fixed here.
        assertNull(offMain(access::readAppearance));
        await("the appearance error", 5000, () -> events.events.stream()
                .anyMatch(e -> e.startsWith("GENERIC_ACCESS_SERVICE readAppearance ")));
    }

    @Test
    public void deviceInformationReadsWhatTheSensorHolds() throws Exception {
        DeviceInformationService info = ready(ServiceType.DEVICE_INFORMATION_SERVICE);
        assertEquals("Welralin", offMain(info::readManufacturerName));
        assertEquals("WSC47F51001234", offMain(info::readSerialNumber));
        assertEquals("HW 2.1", offMain(info::readHardwareRevision));
        assertEquals("FW 22.08", offMain(info::readFirmwareRevision));
    }

    @Test
    public void batteryLevelIsTheSensorsCurrentLevel() throws Exception {
        BatteryService battery = ready(ServiceType.BATTERY_SERVICE);
        // Set after the service is ready, so the read must return the sensor's current level
        // rather than a value fetched earlier.
        sensor.setBatteryLevel(57);
        assertEquals(57, (int) offMain(battery::readBatteryLevel));
    }

    @Test
    public void temperatureIndicationsReachTheAppUntilDisconnect() throws Exception {
        HealthThermometerService thermometer = ready(ServiceType.HEALTH_THERMOMETER_SERVICE);
        // Waiting for two readings shows that indications keep arriving, not just one.
        await("two temperatures", 5000, () -> events.temperatures.size() >= 2);
        assertTrue(sensor.temperatureIndicationsOn());

        thermometer.disconnect();
        events.await("HEALTH_THERMOMETER_SERVICE DISCONNECTED");
        // Lets pending work run, so the sensor has handled the disconnect before its indication
        // flag is checked.
        SensorHarness.idle(100);
        assertFalse(sensor.temperatureIndicationsOn());
        // The last reading the callback received must match both the sensor's last sent value and
        // getTemperature, so nothing arrived after it.
        float last = events.temperatures.get(events.temperatures.size() - 1);
        assertEquals(sensor.lastTemperature(), last, 0.001);
        assertEquals(last, thermometer.getTemperature(), 0);
    }

    @Test
    public void temperatureDecodesSignedMantissaAndNegativeExponent() {
        HealthThermometerService thermometer = new HealthThermometerService(SensorHarness.MAC);
        // 0x1809 and 0x2A1C are the Bluetooth SIG Health Thermometer service and Temperature
        // Measurement characteristic, in the Bluetooth base UUID.
        assertEquals(UUID.fromString("00001809-0000-1000-8000-00805f9b34fb"), thermometer.getServiceUuid());
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(
                UUID.fromString("00002A1C-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);

        // Mantissa 0xFFFE93 = -365, exponent 0xFF = -1.
        measurement.setValue(new byte[]{0, (byte) 0x93, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF});
        // Byte 0 holds flags, bytes 1-3 a little-endian mantissa and byte 4 the exponent, so the
        // value is -365 × 10^-1 = -36.5. A null gatt is passed because no connection exists.
        thermometer.getGattCallBack().onCharacteristicChanged(null, measurement);
        assertEquals(-36.5f, thermometer.getTemperature(), 0);

        // Mantissa 36987, exponent 0xFD = -3: rounded half up to two places.
        measurement.setValue(new byte[]{0, (byte) 0x7B, (byte) 0x90, 0, (byte) 0xFD});
        // Bytes 7B 90 00 read little-endian give 0x907B = 36987, and 36987 × 10^-3 = 36.987, which
        // rounds to 36.99.
        thermometer.getGattCallBack().onCharacteristicChanged(null, measurement);
        assertEquals(36.99f, thermometer.getTemperature(), 0);
    }
}
