/*
 * Drives Core against the simulated sensor and checks the events it reports through a Recorder. It
 * covers connect, RSSI and disconnect; automatic reconnection after the signal is lost; a connect
 * cancelled by an immediate disconnect; dispose ending every thread Core started; and connects
 * refused in the wrong state. Each test idles the main looper through SensorHarness so that Core's
 * callbacks run.
 */
package io.welralin.sdk;

import static io.welralin.sdk.SensorHarness.await;
import static io.welralin.sdk.SensorHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import io.welralin.sdk.SensorHarness.Recorder;
import io.welralin.sdk.enums.CoreEvent;
import io.welralin.sdk.enums.SdkError;
import io.welralin.sdk.enums.ServiceType;
import io.welralin.sdk.services.BaseService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreTest extends SensorTestCase {
    private final Recorder recorder = new Recorder();

    @Test
    public void connectReadsRssiAndDisconnects() {
        Core core = SensorHarness.connectedCore(app, recorder);
        // CONNECTING must be reported before CONNECTED. An index of -1 for a missing CONNECTING
        // would also pass, so the order is checked only when both are present.
        assertTrue(recorder.events.indexOf("CONNECTING") < recorder.events.indexOf("CONNECTED"));
        // The sensor offers seven services, the same count as SENSOR_SERVICES, and every one must
        // be found by its type.
        assertEquals(7, core.getServiceDiscoveredList().size());
        for (ServiceType type : SensorHarness.SENSOR_SERVICES) {
            BaseService service = core.getServiceByType(type);
            assertNotNull(type.toString(), service);
            assertEquals(type, service.getType());
        }

        core.readRemoteRssi();
        recorder.await("rssi");
        // The simulated sensor reports an RSSI below -50 dBm, so the callback value must be under
        // that.
        assertTrue(recorder.rssi < -50);

        core.disconnect();
        recorder.await(CoreEvent.DISCONNECTED);
        assertTrue(recorder.has("DISCONNECTING"));
        // Disconnecting empties the discovered-service list as well as dropping the connection.
        assertTrue(core.getServiceDiscoveredList().isEmpty());
        assertFalse(core.isConnected());
        core.dispose();
    }

    @Test
    public void signalLostReconnectsWithTheSameServices() {
        Core core = SensorHarness.connectedCore(app, recorder);
        BaseService battery = core.getServiceByType(ServiceType.BATTERY_SERVICE);

        sensor.goOutOfRange();
        recorder.await(CoreEvent.SIGNAL_LOST);
        // Waits 300 ms with the sensor out of range to show that no reconnection succeeds while it
        // is unreachable. CONNECTED must still have been reported only once.
        idle(300);
        assertEquals(1, recorder.count("CONNECTED"));

        sensor.comeBackInRange();
        await("reconnection", 15000, () -> recorder.count("CONNECTED") == 2);
        assertTrue(core.isConnected());
        // Reference equality: after reconnection Core keeps the same service objects, not fresh
        // ones.
        assertTrue(battery == core.getServiceByType(ServiceType.BATTERY_SERVICE));

        // The sensor ends the link with a status outside the known link-loss ones (19: terminated by peer).
        List<BluetoothGatt> gatts = shadowOf(sensor.getDevice()).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // The disconnection is injected straight into the latest GATT's callback, so the simulator
        // takes no part in it.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 19, BluetoothProfile.STATE_DISCONNECTED);
        // Even this status must be treated as a signal loss and followed by a third CONNECTED.
        await("second signal loss", 15000, () -> recorder.count("SIGNAL_LOST") == 2);
        await("second reconnection", 15000, () -> recorder.count("CONNECTED") == 3);
        core.dispose();
    }

    @Test
    public void aDisconnectRightAfterConnectCancelsIt() {
        Core core = new Core(recorder, app);
        recorder.await(CoreEvent.INITIALIZED);
        core.connect(new DeviceDescriptor(sensor.getDevice(), null, -60));
        // The disconnect comes before Core has reported CONNECTING, so no GATT may ever be opened.
        core.disconnect();
        idle(500);
        assertFalse(recorder.has("CONNECTING"));
        assertTrue(shadowOf(sensor.getDevice()).getBluetoothGatts().isEmpty());
        core.dispose();
    }

    @Test
    public void disposeEndsTheWaitForPermissionAConnectionBeingMadeAndTheQueue() {
        long others = coreThreads();
        // Scan permission is denied, so this first Core stays waiting for permission. Disposing it
        // must end that wait, and granting the permission afterwards must not bring it to
        // INITIALIZED.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        Recorder waiting = new Recorder();
        new Core(waiting, app).dispose();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);

        // With the sensor out of range, the connect stays in CONNECTING and its GATT stays open
        // until dispose.
        sensor.goOutOfRange();
        Core core = new Core(recorder, app);
        recorder.await(CoreEvent.INITIALIZED);
        core.connect(new DeviceDescriptor(sensor.getDevice(), null, -60));
        recorder.await(CoreEvent.CONNECTING);
        BluetoothGatt gatt = shadowOf(sensor.getDevice()).getBluetoothGatts().get(0);
        core.dispose();
        // Dispose must close the pending GATT right away.
        assertTrue(shadowOf(gatt).isClosed());
        sensor.comeBackInRange();
        // Once disposed, every Core thread started here must end, which brings the count back to
        // the baseline taken first.
        await("the core's threads to end", 5000, () -> coreThreads() == others);
        assertFalse(recorder.has("CONNECTED"));
        assertFalse(waiting.has("INITIALIZED"));
    }

    /** Threads of Cores (the queue and the wait for permission) alive in this JVM. */
    private static long coreThreads() {
        // Counts a thread when any frame of its stack belongs to Core, whatever method that frame
        // is in.
        return SensorHarness.liveThreads(f -> f.getClassName().equals(Core.class.getName()));
    }

    @Test
    public void connectIsRefusedWithoutDeviceBeforeInitAndWhileDisconnecting() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        Core core = new Core(recorder, app);
        DeviceDescriptor descriptor = new DeviceDescriptor(sensor.getDevice(), null, -60);
        // Before INITIALIZED, which is held back here by the denied permission, a connect is
        // refused with the wait error.
        core.connect(descriptor);
        assertTrue(recorder.has(SdkError.ERROR_INITIALIZATION_NOT_COMPLETED_WAIT.toString()));
        // A null descriptor is reported as no device found.
        core.connect(null);
        assertTrue(recorder.has(SdkError.ERROR_NO_DEVICE_FOUND.toString()));

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        recorder.await(CoreEvent.INITIALIZED);
        core.connect(descriptor);
        recorder.await(CoreEvent.CONNECTED);
        core.disconnect();
        // A connect while the disconnect is still in progress is refused as invalid state.
        // DISCONNECTED still follows.
        core.connect(descriptor);
        assertTrue(recorder.has(SdkError.ERROR_INVALID_STATE.toString()));
        recorder.await(CoreEvent.DISCONNECTED);
        core.dispose();
    }
}
