/*
 * Drives ControlPointService against the simulated sensor. Each test connects a fresh Core, makes
 * the control point service ready with an Events recorder, then issues writes and reads. It checks
 * what each call returned, the setting or error line the service reported, and the value read back
 * or seen in the simulator. Writes return true when queued, and a later setting event or an
 * "action ERROR_..." line shows how they ended. Reads return their value directly and run through
 * offMain.
 */
package io.welralin.sdk.services;

import static io.welralin.sdk.SensorHarness.offMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import io.welralin.sdk.DeviceDescriptor;
import io.welralin.sdk.SensorHarness;
import io.welralin.sdk.SensorTestCase;
import io.welralin.sdk.SensorHarness.Recorder;
import io.welralin.sdk.data.ChannelSettings;
import io.welralin.sdk.data.ManufacturerData;
import io.welralin.sdk.data.SmokeTestPayload;
import io.welralin.sdk.data.SystemStatus;
import io.welralin.sdk.enums.ChargingState;
import io.welralin.sdk.enums.DeviceAspect;
import io.welralin.sdk.enums.ProtocolType;
import io.welralin.sdk.enums.ServiceStatus;
import io.welralin.sdk.enums.ServiceType;
import io.welralin.sdk.interfaces.IControlPointServiceCallback;

import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlPointServiceTest extends SensorTestCase {
    /**
     * Prefix of every status and error line this service logs to the Recorder, as in CP +
     * "STOPPED"; error() strips it.
     */
    private static final String CP = ServiceType.WELRALIN_CONTROL_POINT_SERVICE + " ";
    private final Events events = new Events();

    /** Records settings as "SETTING [args]" and a reset as "reset". */
    static class Events extends Recorder implements IControlPointServiceCallback {
        @Override
        public void didSettingChanged(DeviceDescriptor device, ServiceType type, ControlPointService.Setting event, Object[] args) {
            // Arrays.deepToString(null) gives "null", hence lines such as "LED_PAUSED null" for
            // settings without arguments; array arguments print nested, as "[[256, -1, 10]]".
            add(event + " " + Arrays.deepToString(args));
        }

        @Override
        public void didSystemReset(DeviceDescriptor device, ServiceType type) {
            add("reset");
        }
    }

    /**
     * Each test gets a fresh connected Core and a ready control point service reporting to events.
     */
    private ControlPointService connect() throws InterruptedException {
        return SensorHarness.readyService(SensorHarness.connectedCore(app, new Recorder()),
                ServiceType.WELRALIN_CONTROL_POINT_SERVICE, events);
    }

    private void seen(String... settings) {
        // Awaited one after another, each with the Recorder's own wait.
        for (String setting : settings) {
            events.await(setting);
        }
    }

    /** The first error reported by an action whose name starts with action, as "name ERROR_..". */
    private String error(String action) {
        Supplier<String> first = () -> {
            // The list is scanned while holding the events lock, as the callback thread may be
            // adding to it.
            synchronized (events) {
                return events.events.stream().filter(e -> e.startsWith(CP + action) && e.contains(" ERROR_"))
                        .findFirst().orElse(null);
            }
        };
        SensorHarness.await("an error of " + action, 15000, () -> first.get() != null);
        // Returns, for example, "initializeHapticDriver ERROR_NO_HAPTIC_DRIVER_FOUND"; an empty
        // action matches the first error of any action.
        return first.get().substring(CP.length());
    }

    private static String channel(ControlPointService cp, int n) {
        ChannelSettings s = offMain(() -> cp.readChannelSettings((short) n));
        // Formats as "period protocol enabled transmit log", e.g. "20 G20 true true false" for
        // channel 0's defaults.
        return s.getSamplingPeriod() + " " + s.getProtocol() + " " + s.getEnabled() + " " + s.getTransmitViaBle() + " " + s.getLogToLocalMemory();
    }

    private static Short[] sensors(ControlPointService cp) {
        // The order is accelerometer rate and range, gyroscope rate and range, then magnetometer
        // rate and range; the defaults read {104, 4, 104, 2000, 20, 12}.
        return offMain(() -> new Short[]{cp.readAccelerometerSamplingRate(), cp.readAccelerometerSamplingRange(),
                cp.readGyroscopeSamplingRate(), cp.readGyroscopeSamplingRange(),
                cp.readMagnetometerSamplingRate(), cp.readMagnetometerSamplingRange()});
    }

    @Test
    public void systemIsReadConfiguredDefaultedAndReset() throws Exception {
        ControlPointService cp = connect();
        assertEquals(Integer.valueOf(0x0102), offMain(cp::readProtocolVersion));
        SystemStatus status = offMain(cp::readSystemStatus);
        assertTrue(status.samplingReady && status.coreConnectedViaBle && status.listeningToChannel0);
        assertFalse(status.listeningToChannel1);
        assertEquals(ChargingState.NOT_CHARGING, offMain(cp::getChargingState));

        ManufacturerData aspect = new ManufacturerData(DeviceAspect.CORE_SOLO_TWIST);
        // A write returns true once queued; the setting events awaited below show it was carried
        // out before the values are read back.
        assertTrue(cp.writeAdvertisingTimeout((short) 45, (short) 900));
        assertTrue(cp.writeManufacturerData(aspect));
        assertTrue(cp.writeWakeUpDrivingSources((byte) 5, (byte) 10, (byte) 31));
        seen("ADVERTISING_TIMEOUT [45, 900]", "MANUFACTURER_DATA [" + aspect + "]", "WAKEUP_SOURCES [5, 10, 31]");
        assertEquals(Short.valueOf((short) 45), offMain(cp::readFastAdvertisingTimeout));
        assertEquals(Short.valueOf((short) 900), offMain(cp::readSlowAdvertisingTimeout));
        assertEquals(DeviceAspect.CORE_SOLO_TWIST, offMain(cp::readManufacturerData).getDeviceAspect());

        assertTrue(cp.setSamplingPeriod((short) 0, (short) 100));
        seen("CHANNEL_SAMPLING_PERIOD [0, 100]");
        // Returns the timeouts from 45/900 to 30/600 and channel 0's period from 100 to 20.
        assertTrue(offMain(cp::loadSystemWideDefaultSettings));
        assertEquals(Short.valueOf((short) 30), offMain(cp::readFastAdvertisingTimeout));
        assertEquals(Short.valueOf((short) 600), offMain(cp::readSlowAdvertisingTimeout));
        assertEquals("20 G20 true true false", channel(cp, 0));

        assertTrue(offMain(cp::resetPowerCycleSystem));
        // A power cycle reports reset, then the service stops and is left NOT_INITIALIZED.
        seen("reset", CP + "STOPPED");
        assertEquals(ServiceStatus.NOT_INITIALIZED, cp.getStatus());
    }

    @Test
    public void ledIsPausedResumedDrivenAndSmokeTested() throws Exception {
        ControlPointService cp = connect();
        assertTrue(offMain(cp::pauseLED));
        assertTrue(offMain(cp::resumeLED));
        assertTrue(offMain(() -> cp.driveLedPattern("blue", (byte) 3, (byte) 10, (byte) 10, (byte) 0)));
        // Code 0x09 drives the LED.
        SmokeTestPayload smoke = new SmokeTestPayload((short) 0x09, (short) 2, (short) 5, (short) 20, (short) 20, (short) 1);
        assertTrue(cp.writeSmokeTest(smoke));
        seen("LED_PAUSED null", "LED_RESUMED null", "LED_PATTERN [blue, 3, 10, 10, 0]", "SMOKE_TEST [" + smoke + "]");
    }

    @Test
    public void sensorRatesRangesAndCalibrationAreWrittenReadAndRestored() throws Exception {
        ControlPointService cp = connect();
        assertTrue(cp.writeAccelerometerSamplingRate((short) 208));
        assertTrue(cp.writeAccelerometerSamplingRange((short) 8));
        assertTrue(cp.writeGyroscopeSamplingRate((short) 833));
        assertTrue(cp.writeGyroscopeSamplingRange((short) 500));
        assertTrue(cp.writeMagnetometerSamplingRate((short) 40));
        assertTrue(cp.writeMagnetometerSamplingRange((short) 16));
        // Calibration values are signed; -1 round-trips unchanged.
        assertTrue(cp.writeMagnetometerCalibrationValues(new short[]{256, -1, 10}));
        seen("ACCELEROMETER_SAMPLING_RATE [208]", "ACCELEROMETER_SAMPLING_RANGE [8]", "GYROSCOPE_SAMPLING_RATE [833]",
                "GYROSCOPE_SAMPLING_RANGE [500]", "MAGNETOMETER_SAMPLING_RATE [40]", "MAGNETOMETER_SAMPLING_RANGE [16]",
                "MAGNETOMETER_CALIBRATION_VALUES [[256, -1, 10]]");
        assertArrayEquals(new Short[]{208, 8, 833, 500, 40, 16}, sensors(cp));
        assertArrayEquals(new Short[]{256, -1, 10}, offMain(cp::readMagnetometerCalibrationValues));

        assertTrue(offMain(cp::triggerMagnetometerCalibrationValues));
        assertTrue(offMain(cp::restoreAccelerometerDefaults));
        assertTrue(offMain(cp::restoreGyroscopeDefaults));
        assertTrue(offMain(cp::restoreMagnetometerDefaults));
        // After the three restores every value is back at its default, e.g. the magnetometer range
        // goes from 16 to 12.
        assertArrayEquals(new Short[]{104, 4, 104, 2000, 20, 12}, sensors(cp));
        seen("MAGNETOMETER_CALIBRATED null", "ACCELEROMETER_DEFAULTS null", "GYROSCOPE_DEFAULTS null", "MAGNETOMETER_DEFAULTS null");
    }

    @Test
    public void channelSettingsAreWrittenReadAndRestored() throws Exception {
        ControlPointService cp = connect();
        assertEquals("20 G20 true true false", channel(cp, 0));
        assertTrue(cp.writeChannelSettings(new ChannelSettings((short) 1, (short) 50, ProtocolType.F20, true, false, true)));
        seen("CHANNEL_SETTINGS [1]");
        assertEquals("50 F20 true false true", channel(cp, 1));
        // Channel 1's defaults differ from channel 0's: disabled and not sent over BLE.
        assertTrue(offMain(() -> cp.restoreDefaultChannelSettings((short) 1)));
        assertEquals("20 G20 false false false", channel(cp, 1));

        assertTrue(cp.setSamplingPeriod((short) 0, (short) 200));
        assertTrue(cp.setChannelProtocolType((short) 0, ProtocolType.K20));
        assertTrue(cp.setEnableChannel((short) 2, true));
        assertTrue(cp.setEnableTransmitViaBle((short) 2, true));
        assertTrue(cp.setEnableLogToLocalMemory((short) 2, true));
        assertTrue(cp.setEnableChannel((short) 0, false));
        // Only two of the CHANNEL_PROPERTIES events are awaited; the reads below check the other
        // changes.
        seen("CHANNEL_SETTINGS_DEFAULTS null", "CHANNEL_SAMPLING_PERIOD [0, 200]", "CHANNEL_PROTOCOL_TYPE [0, K20]",
                "CHANNEL_PROPERTIES [2, Store]", "CHANNEL_PROPERTIES [0, Enable]");
        // Channel 0 has period 200 and K20, is disabled, and keeps transmit on.
        assertEquals("200 K20 false true false", channel(cp, 0));
        assertEquals("20 G20 true true true", channel(cp, 2));
    }

    @Test
    public void configurationStorageIsAcquiredWrittenReadAndReleased() throws Exception {
        ControlPointService cp = connect();
        assertTrue(offMain(cp::acquireEeprom));
        assertTrue(offMain(cp::releaseEeprom));
        seen("EEPROM_ACQUIRED null", "EEPROM_RELEASED null");
        byte[] data = new byte[256];
        for (int i = 0; i < data.length; i++) {
            // Values wrap in the byte cast: i = 37 gives 259, stored as 3, so each byte differs
            // from its neighbours by 7 mod 256.
            data[i] = (byte) (i * 7);
        }
        // Written after releaseEeprom, so this write and the read below do not need a held
        // acquire.
        assertTrue(cp.writeConfigurationStorage(data));
        seen("EEPROM_WRITTEN [" + Arrays.toString(data) + "]");
        assertArrayEquals(data, offMain(cp::readConfigurationStorage));
    }

    @Test
    public void hapticDriverIsAcquiredDrivenAndReleased() throws Exception {
        ControlPointService cp = connect();
        assertTrue(offMain(cp::acquireHapticDriver));
        assertTrue(cp.initializeHapticDriver((byte) 1));
        assertTrue(cp.turnOnHapticDriver(new ControlPointService.HapticDriverMotorPattern((byte) 100, (byte) 10, (byte) 10, (byte) 3)));
        seen("HAPTIC_ACQUIRED null", "HAPTIC_MOTOR_INITIALIZED [1]", "HAPTIC_MOTOR_ON [100, 10, 10, 3]");
        assertTrue(offMain(cp::turnOffHapticDriver));
        assertTrue(offMain(cp::releaseHapticDriver));
        seen("HAPTIC_MOTOR_OFF null", "HAPTIC_RELEASED null");

        // With value 3 after the release, the call already returns false and still files an error
        // under its name.
        assertFalse(cp.initializeHapticDriver((byte) 3));
        error("initializeHapticDriver");
        // Released: the sensor refuses the motor with an error reply.
        assertFalse(offMain(cp::turnOffHapticDriver));
    }

    @Test
    public void refusalsFromTheSensorAreReportedWithTheirReasons() throws Exception {
        ControlPointService cp = connect();
        // Code 0x0C with colour 9 asks the accelerometer block for function 09, which it lacks.
        SmokeTestPayload unknown = new SmokeTestPayload((short) 0x0C, (short) 9, (short) 1, (short) 1, (short) 1, (short) 0);
        assertTrue(cp.writeSmokeTest(unknown));
        // Only the error suffix is checked, not the action the refusal is filed under.
        assertTrue(error("").endsWith(" ERROR_UNKNOWN_FUNCTION"));
        assertFalse(events.has("SMOKE_TEST [" + unknown + "]"));

        // Before the driver is acquired, initializing it answers status 01.
        assertTrue(cp.initializeHapticDriver((byte) 2));
        // The initialize above was queued and returned true; the refusal comes back later as this
        // error.
        assertEquals("initializeHapticDriver ERROR_NO_HAPTIC_DRIVER_FOUND", error("initializeHapticDriver"));
    }

    @Test
    public void queuedWritesOutOfRangeAreRefusedOrClamped() throws Exception {
        ControlPointService cp = connect();
        // 7 and 201 fall outside the period range, while 10 to 200 are accepted in other tests.
        assertFalse(cp.setSamplingPeriod((short) 0, (short) 7));
        assertFalse(cp.setSamplingPeriod((short) 0, (short) 201));
        // A period of 250 is refused inside ChannelSettings too.
        assertFalse(cp.writeChannelSettings(new ChannelSettings((short) 0, (short) 250, ProtocolType.H20, true, true, false)));
        // Each value here is refused, while those used elsewhere (accelerometer 104 or 208 and 4
        // or 8, gyroscope 833 and 500, magnetometer 40 and 16) are accepted.
        assertFalse(cp.writeAccelerometerSamplingRate((short) 12));
        assertFalse(cp.writeAccelerometerSamplingRange((short) 17));
        assertFalse(cp.writeGyroscopeSamplingRate((short) 1661));
        assertFalse(cp.writeGyroscopeSamplingRange((short) 244));
        assertFalse(cp.writeMagnetometerSamplingRate((short) 81));
        assertFalse(cp.writeMagnetometerSamplingRange((short) 3));
        // 32 in the second argument is refused; every wake-up value accepted elsewhere is at most
        // 31.
        assertFalse(cp.writeWakeUpDrivingSources((byte) 1, (byte) 32, (byte) 1));
        // Queued, then refused by the writer.
        assertTrue(cp.turnOnHapticDriver(new ControlPointService.HapticDriverMotorPattern((byte) -1, (byte) 1, (byte) 1, (byte) 1)));
        // Timeouts are clamped into 10..1800 and written.
        assertTrue(cp.writeAdvertisingTimeout((short) 5, (short) 3600));
        seen("ADVERTISING_TIMEOUT [10, 1800]");
        assertEquals(Short.valueOf((short) 1800), offMain(cp::readSlowAdvertisingTimeout));

        // Each refused period reports once, and so does each clamped timeout, even though both
        // timeouts were still written.
        assertEquals(2, events.count(CP + "setSamplingPeriod ERROR_INVALID_SAMPLING_PERIOD_RANGE"));
        assertEquals(2, events.count(CP + "writeAdvertisingTimeout ERROR_INVALID_TIMEOUT_RANGE"));
        for (String refused : new String[]{"writeChannelSettings ERROR_INVALID_SAMPLING_PERIOD_RANGE",
                "writeAccelerometerSamplingRate ERROR_INVALID_SAMPLING_RATE_VALUES",
                "writeAccelerometerSamplingRange ERROR_INVALID_SAMPLING_RANGE_VALUES",
                "writeGyroscopeSamplingRate ERROR_INVALID_SAMPLING_RATE_VALUES",
                "writeGyroscopeSamplingRange ERROR_INVALID_SAMPLING_RANGE_VALUES",
                "writeMagnetometerSamplingRate ERROR_INVALID_SAMPLING_RATE_VALUES",
                "writeMagnetometerSamplingRange ERROR_INVALID_SAMPLING_RANGE_VALUES",
                "writeWakeUpDrivingSources ERROR_SENSITIVITY_OUT_OF_RANGE",
                "turnOnHapticDriver ERROR_OUT_OF_BOUNDS_STRENGTH"}) {
            assertTrue(refused, events.has(CP + refused));
        }
        // None of the refused writes reached the sensor: channel 0 and the sensor settings keep
        // their defaults.
        assertEquals(20, sensor.controlPoint().channelPeriod(0));
        assertArrayEquals(new Short[]{104, 4, 104, 2000, 20, 12}, sensors(cp));
    }

    @Test
    public void chargingStateComesFromStatusBits0And2() throws Exception {
        ControlPointService cp = connect();
        // The third case shows completion wins: with both flags set the state is
        // CHARGING_COMPLETED.
        sensor.controlPoint().setCharging(true, false);
        assertEquals(ChargingState.CHARGING, offMain(cp::getChargingState));
        sensor.controlPoint().setCharging(false, true);
        assertEquals(ChargingState.CHARGING_COMPLETED, offMain(cp::getChargingState));
        sensor.controlPoint().setCharging(true, true);
        assertEquals(ChargingState.CHARGING_COMPLETED, offMain(cp::getChargingState));
    }

    @Test
    public void eepromErrorsAreReportedWithTheirCodes() throws Exception {
        ControlPointService cp = connect();
        // 128 bytes is too small for the 256-byte write, which is queued and then refused with
        // EXCEEDS_BOUNDS.
        sensor.controlPoint().setEepromSize(128);
        assertTrue(cp.writeConfigurationStorage(new byte[256]));
        assertEquals("writeConfigurationStorage ERROR_EXCEEDS_BOUNDS_EEPROM", error("writeConfigurationStorage"));
        // A failed read returns null and files its own error.
        assertNull(offMain(cp::readConfigurationStorage));
        assertEquals("readConfigurationStorage ERROR_EXCEEDS_BOUNDS_EEPROM", error("readConfigurationStorage"));

        // With size 0, acquire fails at once, while a write is still queued and fails later with
        // ERROR_NO_EEPROM.
        sensor.controlPoint().setEepromSize(0);
        assertFalse(offMain(cp::acquireEeprom));
        assertEquals("acquireEeprom ERROR_NO_EEPROM", error("acquireEeprom"));
        assertNull(offMain(cp::readConfigurationStorage));
        assertTrue(cp.writeConfigurationStorage(new byte[16]));
        events.await(CP + "writeConfigurationStorage ERROR_NO_EEPROM");
    }
}
