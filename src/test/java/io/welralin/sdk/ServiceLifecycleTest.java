/*
 * Takes each of the sensor's services through start, connect, a refused second connect, disconnect
 * and stop, checking their events and Core's service map. Two more tests check a service whose
 * GATT service is missing from the device, and that service events still reach the app after Core
 * disconnects.
 */
package io.welralin.sdk;

import static io.welralin.sdk.SensorHarness.await;
import static io.welralin.sdk.SensorHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import io.welralin.sdk.SensorHarness.Recorder;
import io.welralin.sdk.enums.CoreEvent;
import io.welralin.sdk.enums.SdkError;
import io.welralin.sdk.enums.ServiceStatus;
import io.welralin.sdk.enums.ServiceType;
import io.welralin.sdk.services.BaseService;
import io.welralin.sdk.services.BatteryService;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceLifecycleTest extends SensorTestCase {
    private final Recorder recorder = new Recorder();

    @Test
    public void everyServiceStartsConnectsDisconnectsAndStops() throws Exception {
        Core core = SensorHarness.connectedCore(app, recorder);
        // Each service gets its own Recorder, so its events stay apart from the Core's.
        for (ServiceType type : SensorHarness.SENSOR_SERVICES) {
            Recorder delegate = new Recorder();
            BaseService service = SensorHarness.readyService(core, type, delegate);
            assertTrue(delegate.has(type + " STARTED"));
            assertTrue(delegate.has(type + " CONNECTED"));
            // Core's latest map must show the type as true once the service is connected.
            await(type + " in the map", 5000, () -> recorder.serviceMap.get(type));

            // A second connect on a READY service returns false.
            assertFalse(service.connect());
            if (type != ServiceType.WELRALIN_STREAMING_SERVICE) {
                // The streaming service refuses a second connect without reporting it.
                delegate.await(type + " connect ERROR_INVALID_STATE");
            }

            service.disconnect();
            delegate.await(type + " DISCONNECTED");
            // After the disconnect, Core's map must show the type as false.
            await(type + " out of the map", 5000, () -> !recorder.serviceMap.get(type));
            // Lets late callbacks settle before the baseline is taken, so stop is judged alone.
            idle(200);
            int mapChanges = mapChanges();
            service.stop();
            delegate.await(type + " STOPPED");
            assertEquals(ServiceStatus.NOT_INITIALIZED, service.getStatus());
            // A stop is not reported to Core as a second disconnect.
            idle(200);
            // An unchanged count shows that stop sent Core no map update.
            assertEquals(mapChanges, mapChanges());
        }
        core.dispose();
    }

    private int mapChanges() {
        // Counts the "map ..." events that didServiceStatusChange records, one per map the Core
        // reports.
        return (int) recorder.events.stream().filter(e -> e.startsWith("map")).count();
    }

    @Test
    public void aServiceTheDeviceLacksEndsItsConnectWithAnError() throws Exception {
        // Another device that offers Generic Access only.
        BluetoothDevice device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("C4:7F:51:00:56:78");
        // The interceptor offers only the Generic Access service UUID, so service discovery finds
        // no battery service.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(
                new BluetoothGattService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)));
        // Built from the address alone, with no Core involved.
        BatteryService battery = new BatteryService(device.getAddress());
        Recorder delegate = new Recorder();
        battery.start(delegate, app);
        assertTrue(battery.connect());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The connected state is delivered by hand through the callback, which makes the service
        // go on to discover services.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        delegate.await(ServiceType.BATTERY_SERVICE + " onServicesDiscovered " + SdkError.ERROR_SERVICE_NOT_FOUND);
        assertEquals(ServiceStatus.DISCONNECTED, battery.getStatus());
        // The failed discovery must leave the service DISCONNECTED and its GATT closed.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void serviceEventsStillReachTheAppAfterCoreDisconnects() throws Exception {
        Core core = SensorHarness.connectedCore(app, recorder);
        BaseService battery = SensorHarness.readyService(core, ServiceType.BATTERY_SERVICE, new Recorder());
        Recorder deviceInfoEvents = new Recorder();
        BaseService deviceInfo = SensorHarness.readyService(core, ServiceType.DEVICE_INFORMATION_SERVICE, deviceInfoEvents);

        core.disconnect();
        recorder.await(CoreEvent.DISCONNECTED);
        // Battery is stopped right after its disconnect, without waiting, while device information
        // waits for DISCONNECTED.
        battery.disconnect();
        battery.stop();
        deviceInfo.disconnect();
        deviceInfoEvents.await(ServiceType.DEVICE_INFORMATION_SERVICE + " DISCONNECTED");
        // Even after Core has disconnected, the service's disconnect must still update Core's map.
        await("device information out of the map", 5000,
                () -> !recorder.serviceMap.get(ServiceType.DEVICE_INFORMATION_SERVICE));
    }
}
