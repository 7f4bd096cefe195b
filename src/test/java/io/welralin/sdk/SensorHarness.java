/*
 * Test support shared by the SDK tests. It prepares Robolectric's Bluetooth, permissions and SDK
 * initialization, creates the simulated sensor, and offers waits that advance the main looper in
 * step with real time. It also builds scanned descriptors, connected Cores and ready services.
 * Recorder turns every callback into a text event that tests count, check or await.
 */
package io.welralin.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import io.welralin.sdk.enums.CoreEvent;
import io.welralin.sdk.enums.DeviceAspect;
import io.welralin.sdk.enums.ScannerEvent;
import io.welralin.sdk.enums.SdkError;
import io.welralin.sdk.enums.ServiceEvent;
import io.welralin.sdk.enums.ServiceType;
import io.welralin.sdk.interfaces.ICoreCallback;
import io.welralin.sdk.interfaces.IScannerCallback;
import io.welralin.sdk.interfaces.IServiceCallback;
import io.welralin.sdk.services.BaseService;
import io.welralin.simulator.SimulatedSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;

/**
 * Sets up Android's Bluetooth for the SDK, puts a simulated sensor in range and waits for what
 * the SDK reports, idling the main looper where the SDK's callbacks run.
 */
public final class SensorHarness {
    public static final String MAC = "C4:7F:51:00:12:34";
    /** 15 characters: the SDK takes characters 12.. as the device code. */
    public static final String NAME = "WELRALIN-01-A7B";
    /** The services that the sensor offers. */
    public static final ServiceType[] SENSOR_SERVICES = Arrays.copyOf(ServiceType.values(), 7);

    private SensorHarness() {
    }

    /** Bluetooth on with LE, the permissions granted, and the SDK initialized once per process. */
    public static Application setUpBluetooth(boolean rawDataLogging) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // The SDK is initialized only once per process. Later calls keep the first rawDataLogging
        // value whatever they pass.
        if (!WelralinSdk.isInitialized()) {
            WelralinSdk.initialize(false, rawDataLogging, android.util.Log.WARN, true);
        }
        return app;
    }

    public static SimulatedSensor sensor(Application app) {
        // The advertised aspect value is what makes scans report CORE_SOLO_SNAP.
        return new SimulatedSensor(app, MAC, NAME, DeviceAspect.CORE_SOLO_SNAP.getValue());
    }

    /** Idles the main looper in step with real time until condition holds, or fails after timeoutMs. */
    public static void await(String what, long timeoutMs, BooleanSupplier condition) {
        // Wall-clock deadline. The condition is checked before each step, so a condition already
        // true returns without idling.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            // Ten-millisecond steps. A timeout of 15000 allows about 1500 checks, fewer when the
            // sleeps overrun.
            idle(10);
        }
    }

    public static void idle(long millis) {
        try {
            // Sleeps real time first, so SDK threads can progress, then advances the looper's
            // clock by the same amount. For example, idle(300) sleeps 300 ms and then runs the
            // main-thread tasks due within the next 300 ms.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Threads alive in this JVM with a stack frame that matches. */
    public static long liveThreads(Predicate<StackTraceElement> frame) {
        // Each thread counts once, however many of its frames match.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame)).count();
    }

    /** Runs a blocking SDK call off the main thread, idling the main looper while it runs. */
    public static <T> T offMain(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        // A separate thread runs the call while this thread idles the looper, delivering the
        // callbacks the call waits on.
        new Thread(task).start();
        // Allows 40 s, since a call may chain several reads.
        await("a blocking call", 40000, task::isDone);
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The sensor's descriptor, as a scan finds it. */
    public static DeviceDescriptor scan(Application app) {
        Recorder scanEvents = new Recorder();
        Scanner scanner = new Scanner(scanEvents, app);
        scanEvents.await(ScannerEvent.READY);
        scanner.startScan(0);
        // Stops as soon as any device is found, not at the end of a timed scan.
        await("the sensor in a scan", 15000, () -> !scanner.getDeviceDiscoveredList().isEmpty());
        scanner.stopScan();
        scanner.dispose();
        // The list is read after dispose, so this depends on dispose keeping what was found.
        return scanner.getDeviceDiscoveredList().get(0);
    }

    /** A Core connected to the sensor found by a scan. */
    public static Core connectedCore(Application app, Recorder recorder) {
        Core core = new Core(recorder, app);
        recorder.await(CoreEvent.INITIALIZED);
        // Connects with the scanned descriptor, not one built from the device, as a real app
        // would.
        core.connect(scan(app));
        recorder.await(CoreEvent.CONNECTED);
        return core;
    }

    /** The service of this type, started with delegate and connected until READY. */
    @SuppressWarnings("unchecked")
    public static <T extends BaseService> T readyService(Core core, ServiceType type, Recorder delegate) throws InterruptedException {
        BaseService service = core.getServiceByType(type);
        service.start(delegate, RuntimeEnvironment.getApplication());
        service.connect();
        // Awaits the same text that didServiceEvent records, for example "BATTERY_SERVICE READY".
        delegate.await(type + " " + ServiceEvent.READY);
        return (T) service;
    }

    /** Records every event the SDK reports, as text, in order. */
    public static class Recorder implements IScannerCallback, ICoreCallback, IServiceCallback {
        /**
         * add, has and count lock the recorder; tests that read the list directly see it without
         * that lock.
         */
        public final List<String> events = new ArrayList<>();
        /**
         * Holds only the latest map reported; earlier ones survive only as "map ..." text in
         * events.
         */
        public volatile Map<ServiceType, Boolean> serviceMap;
        public volatile int rssi;

        public synchronized void add(String event) {
            events.add(event);
        }

        public synchronized boolean has(String event) {
            return events.contains(event);
        }

        public synchronized int count(String event) {
            int n = 0;
            for (String e : events) {
                if (e.equals(event)) n++;
            }
            return n;
        }

        /**
         * Accepts an enum or a string by using toString, and allows 15 s.
         */
        public void await(Object event) {
            SensorHarness.await(event.toString(), 15000, () -> has(event.toString()));
        }

        @Override
        public void didScannerEvent(Scanner scanner, ScannerEvent event) {
            add(event.toString());
        }

        @Override
        public void didDeviceDiscovered(Scanner scanner, DeviceDescriptor device, boolean isUpdate, boolean isGone) {
            // Gives texts such as "new A7B", "updated A7B" or "gone A7B". Gone takes precedence
            // when both flags are set.
            add((isGone ? "gone " : isUpdate ? "updated " : "new ") + device.deviceCode);
        }

        @Override
        public void didScannerError(Scanner scanner, SdkError error) {
            add(error.toString());
        }

        @Override
        public void didCoreEvent(Core core, DeviceDescriptor device, CoreEvent event) {
            add(event.toString());
        }

        @Override
        public void didCoreError(Core core, DeviceDescriptor device, SdkError error) {
            add(error.toString());
        }

        @Override
        public void didServiceStatusChange(Core core, DeviceDescriptor device, Map<ServiceType, Boolean> map) {
            serviceMap = map;
            add("map " + map);
        }

        @Override
        public void didRemoteRssiRead(Core core, DeviceDescriptor device, int rssi) {
            this.rssi = rssi;
            add("rssi");
        }

        @Override
        public void didServiceError(DeviceDescriptor device, ServiceType type, String uuid, String action, SdkError error, String info) {
            // Gives texts such as "BATTERY_SERVICE onServicesDiscovered ERROR_SERVICE_NOT_FOUND".
            add(type + " " + action + " " + error);
        }

        @Override
        public void didServiceEvent(DeviceDescriptor device, ServiceType type, ServiceEvent event) {
            add(type + " " + event);
        }
    }
}
