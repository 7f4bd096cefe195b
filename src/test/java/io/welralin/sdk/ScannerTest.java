/*
 * Runs Scanner against the simulated sensor. It checks discovery, update and loss reports up to
 * the scan timeout; that descriptors of one device are equal; stopping and refusal before READY;
 * and the scanner's response to Bluetooth being switched off and on. The events are matched as
 * text through the Recorder, where the sensor appears as its device code A7B.
 */
package io.welralin.sdk;

import static io.welralin.sdk.SensorHarness.await;
import static io.welralin.sdk.SensorHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;

import io.welralin.sdk.SensorHarness.Recorder;
import io.welralin.sdk.enums.DeviceAspect;
import io.welralin.sdk.enums.ScannerEvent;
import io.welralin.sdk.enums.SdkError;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest extends SensorTestCase {
    private final Recorder recorder = new Recorder();

    @Test
    public void scanFindsUpdatesAndLosesTheSensorUntilTimeout() {
        Scanner scanner = new Scanner(recorder, app);
        recorder.await(ScannerEvent.READY);
        // A 6000 ms scan, long enough for the sensor to be found, updated and lost before it ends
        // by itself.
        scanner.startScan(6000);
        assertTrue(recorder.has("SCANNING"));

        // "new A7B" is the Recorder's text for a first sighting of the device whose code is A7B.
        recorder.await("new A7B");
        DeviceDescriptor found = scanner.getDeviceDiscoveredList().get(0);
        assertEquals(SensorHarness.NAME, found.deviceName);
        assertEquals(SensorHarness.MAC, found.deviceMac);
        assertEquals(DeviceAspect.CORE_SOLO_SNAP, found.deviceAspect);
        assertTrue(found.rssiAtScanTime < 0);
        // A later advertisement of the same device is reported as an update, not a new discovery.
        recorder.await("updated A7B");

        sensor.goOutOfRange();
        // Once the sensor leaves range, the scanner reports it gone, still before the timeout ends
        // the scan.
        recorder.await("gone A7B");
        recorder.await(ScannerEvent.SCANNING_COMPLETED);
        assertFalse(scanner.isScanning());
        scanner.dispose();
    }

    @Test
    public void descriptorsOfOneDeviceAreOneKey() {
        Set<DeviceDescriptor> found = new HashSet<>(Arrays.asList(new DeviceDescriptor(sensor.getDevice(), null, -60),
                new DeviceDescriptor(sensor.getDevice(), null, -70)));
        // The two descriptors differ only in RSSI, so equality and hash must depend on the device
        // alone.
        assertEquals(1, found.size());
    }

    @Test
    public void stopScanEndsTheScanAndStartBeforeReadyIsRefused() {
        shadowOf(app).denyPermissions(android.Manifest.permission.BLUETOOTH_SCAN);
        Recorder disposed = new Recorder();
        // This scanner is disposed while it waits for permission, so it must never report READY,
        // as checked at the end.
        new Scanner(disposed, app).dispose();
        Scanner scanner = new Scanner(recorder, app);
        // startScan(0) before READY is refused asynchronously, so the refusal is waited for, not
        // asserted at once.
        scanner.startScan(0);
        await("refusal", 2000, () -> recorder.has(SdkError.ERROR_INITIALIZATION_NOT_COMPLETED_WAIT.toString()));

        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN);
        recorder.await(ScannerEvent.READY);
        // A stop right after the start leaves no scan running.
        scanner.startScan(0);
        // A stop issued straight after the start must cancel the scan, so 1.5 s later nothing has
        // been found.
        scanner.stopScan();
        idle(1500);
        assertFalse(recorder.has("new A7B"));

        scanner.startScan(0);
        recorder.await("new A7B");
        scanner.stopScan();
        // One SCANNING_COMPLETED per stopScan, so the second stop brings the count to two.
        await("the second stop", 2000, () -> recorder.count(ScannerEvent.SCANNING_COMPLETED.toString()) == 2);
        assertTrue(scanner.isReady());
        assertFalse(disposed.has(ScannerEvent.READY.toString()));
        scanner.dispose();
    }

    @Test
    public void bluetoothOffAndOnDeInitializesThenRestoresReady() {
        Scanner scanner = new Scanner(recorder, app);
        recorder.await(ScannerEvent.READY);
        scanner.startScan(0);

        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        // The adapter is switched off in the shadow and the state-change broadcast is sent, which
        // is what the scanner reacts to.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        recorder.await(ScannerEvent.DE_INITIALIZED);
        // Besides DE_INITIALIZED, the running scan is reported as failing with Bluetooth disabled.
        recorder.await(SdkError.ERROR_BLUETOOTH_DISABLED);

        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(50);
        // The interrupted scan is not restarted: the scanner is READY again.
        assertEquals(2, recorder.count("READY"));
        assertTrue(scanner.isReady());
        scanner.dispose();
    }
}
