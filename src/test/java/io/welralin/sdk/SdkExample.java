/*
 * Walks an app through the whole SDK in order: permissions, scan, connect, reading the information
 * services, the control point, a recorded streaming session, then disconnect and dispose. The
 * class is its own callback for every SDK interface. Callbacks note event text in seen and collect
 * data points, while waitFor idles the looper until a given text appears. Blocking reads go
 * through SensorHarness.offMain so that callbacks keep flowing.
 */
package io.welralin.sdk;

import android.app.Application;
import android.os.Environment;

import io.welralin.sdk.data.*;
import io.welralin.sdk.enums.*;
import io.welralin.sdk.interfaces.*;
import io.welralin.sdk.services.*;
import io.welralin.simulator.SimulatedSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * An app's use of the SDK, start to finish, printing what the SDK reports. It runs under
 * Robolectric with the simulated sensor: mvn -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample implements IPermissionsCallback, IScannerCallback, ICoreCallback, IBatteryServiceCallback,
        IGenericAccessServiceCallback, IControlPointServiceCallback, IStreamingServiceCallback {
    /**
     * Written by SDK callbacks and read by waitFor, possibly on different threads, hence a
     * concurrent set.
     */
    private final Set<String> seen = ConcurrentHashMap.newKeySet();
    /**
     * Copy-on-write, so the printing loop can iterate while the streaming callback keeps adding
     * points.
     */
    private final List<DataPoint> points = new CopyOnWriteArrayList<>();
    private Application context;

    @Test
    public void anAppUsesTheSdk() throws Exception {
        // Initializing here first means setUpBluetooth finds the SDK initialized and skips its own
        // initialize call.
        WelralinSdk.initialize(true); // raw data logging on
        // Robolectric's phone: Bluetooth on, permissions granted, storage mounted; a sensor in range.
        context = SensorHarness.setUpBluetooth(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SimulatedSensor sensor = SensorHarness.sensor(context);

        System.out.println("1. Permissions");
        // The results arrive through the didPermissions callbacks below, each printing the names
        // sorted.
        WelralinSdk.checkRequiredPermissions(context, this);

        System.out.println("2. Scan");
        Scanner scanner = new Scanner(this, context);
        waitFor("scanner READY");
        scanner.startScan(3000);
        waitFor("scanner SCANNING_COMPLETED");
        // The scan has completed, so the list holds what was found. get(0) assumes the sensor is
        // among them.
        DeviceDescriptor found = scanner.getDeviceDiscoveredList().get(0);
        System.out.printf("  found %s, MAC %s, code %s, aspect %s, RSSI %d%n",
                found.deviceName, found.deviceMac, found.deviceCode, found.deviceAspect, found.rssiAtScanTime);
        // The scanner is disposed before the Core is created. The descriptor stays usable for
        // connect afterwards.
        scanner.dispose();

        System.out.println("3. Connect");
        Core core = new Core(this, context);
        waitFor("core INITIALIZED");
        core.connect(found);
        waitFor("core CONNECTED");
        for (BaseService s : core.getServiceDiscoveredList()) System.out.println("  service " + s.getType());

        System.out.println("4. Device Information, Battery, Generic Access");
        // Each service is started with this object as its callback and connected before its reads
        // run.
        DeviceInformationService info = ready(core, ServiceType.DEVICE_INFORMATION_SERVICE);
        BatteryService battery = ready(core, ServiceType.BATTERY_SERVICE);
        GenericAccessService access = ready(core, ServiceType.GENERIC_ACCESS_SERVICE);
        // The reads block until the sensor answers, which needs the main looper to run. Running
        // them on another thread lets offMain keep idling it.
        SensorHarness.offMain(() -> { // blocking reads run off the callback (main) thread
            System.out.println("  manufacturer " + info.readManufacturerName()
                    + ", serial " + info.readSerialNumber() + ", hardware " + info.readHardwareRevision()
                    + ", firmware " + info.readFirmwareRevision());
            System.out.println("  battery level " + battery.readBatteryLevel() + " %");
            System.out.println("  name " + access.readDeviceName() + ", appearance " + access.readAppearance());
            return null;
        });

        System.out.println("5. Control point");
        ControlPointService control = ready(core, ServiceType.WELRALIN_CONTROL_POINT_SERVICE);
        SensorHarness.offMain(() -> {
            ChannelSettings c = control.readChannelSettings((short) 0);
            System.out.printf("  channel 0: %s every %d ms, enabled %s, BLE %s%n",
                    c.getProtocol(), c.getSamplingPeriod(), c.getEnabled(), c.getTransmitViaBle());
            SystemStatus s = control.readSystemStatus();
            System.out.println("  status: sampling ready " + s.samplingReady + ", BLE " + s.coreConnectedViaBle
                    + ", " + control.getChargingState());
            return null;
        });

        System.out.println("6. Recorded session");
        SessionInfo session = WelralinSdk.startSession(context);
        StreamingService streaming = ready(core, ServiceType.WELRALIN_STREAMING_SERVICE);
        // Waits up to 20 s for at least 50 points. That also guarantees the three read by subList
        // below.
        SensorHarness.await("a second of data", 20000, () -> points.size() >= 50);
        System.out.println("  " + points.size() + " data points, the first three:");
        for (DataPoint p : points.subList(0, 3)) {
            System.out.printf(Locale.US, "  %s tick %d: channels %d %d %d, accel %.2f %.2f %.2f%n",
                    p.protocolType, p.tick, p.channels[0], p.channels[1], p.channels[2],
                    p.accelerometer[0], p.accelerometer[1], p.accelerometer[2]);
        }
        WelralinSdk.endSession();
        // Lists the files the session wrote into its root folder, choosing them by the session's
        // file prefix.
        for (File csv : session.getRootFolder().listFiles((dir, name) -> name.startsWith(session.getFilePrefix()))) {
            int lines = Files.readAllLines(csv.toPath()).size();
            System.out.println("  CSV " + csv.toPath().normalize() + ", " + lines + " lines");
        }

        System.out.println("7. Disconnect and dispose");
        // Each service is disconnected and its DISCONNECTED awaited before stop, then the next one
        // follows. Core is disconnected only after all five.
        for (BaseService s : List.of(streaming, control, access, battery, info)) {
            s.disconnect();
            waitFor(s.getType() + " DISCONNECTED");
            s.stop();
        }
        core.disconnect();
        waitFor("core DISCONNECTED");
        core.dispose();
        sensor.shutdown();
    }

    /** Starts and connects the Core's service of this type, until READY. */
    @SuppressWarnings("unchecked")
    private <T extends BaseService> T ready(Core core, ServiceType type) throws InterruptedException {
        // The text awaited, for example "BATTERY_SERVICE READY", matches what didServiceEvent
        // records as type, space and event.
        BaseService service = core.getServiceByType(type);
        service.start(this, context);
        service.connect();
        waitFor(type + " READY");
        // Unchecked: T is taken from the caller's variable, so naming the wrong service class
        // fails with ClassCastException at the assignment.
        return (T) service;
    }

    // The SDK's callbacks: print what it reports, note the events waited for.
    void on(String event) {
        // Events are never removed, so waiting again for a text already seen returns at once.
        seen.add(event);
        System.out.println("  - " + event);
    }

    void waitFor(String event) {
        SensorHarness.await(event, 20000, () -> seen.contains(event));
    }

    void print(String kind, String[] names) {
        // Sorts in place the array the SDK passed in.
        Arrays.sort(names);
        System.out.println("  " + kind + ": " + Arrays.toString(names));
    }

    public void didPermissionsGranted(String[] p) { print("granted", p); }
    public void didPermissionsToBeRequested(String[] p) { print("to request", p); }
    public void didPermissionsDisabled(String[] p) { print("disabled", p); }
    public void didPermissionsOptionalRationaleRequested(String[] p) { print("rationale", p); }
    public void didScannerEvent(Scanner s, ScannerEvent e) { on("scanner " + e); }
    public void didScannerError(Scanner s, SdkError e) { on("scanner " + e); }
    /**
     * Callbacks that nothing waits for are left empty.
     */
    public void didDeviceDiscovered(Scanner s, DeviceDescriptor d, boolean update, boolean gone) { }
    public void didCoreEvent(Core c, DeviceDescriptor d, CoreEvent e) { on("core " + e); }
    public void didCoreError(Core c, DeviceDescriptor d, SdkError e) { on("core " + e); }
    public void didServiceStatusChange(Core c, DeviceDescriptor d, Map<ServiceType, Boolean> map) { }
    public void didRemoteRssiRead(Core c, DeviceDescriptor d, int rssi) { }
    public void didServiceEvent(DeviceDescriptor d, ServiceType t, ServiceEvent e) { on(t + " " + e); }
    public void didServiceError(DeviceDescriptor d, ServiceType t, String uuid, String action, SdkError e, String info) {
        // The action is part of the recorded text, so a wait can name the step that failed.
        on(t + " " + action + " " + e);
    }
    public void didServiceDeviceNameSet(DeviceDescriptor d, ServiceType t, String name) { }
    public void didServiceAppearanceSet(DeviceDescriptor d, ServiceType t, Appearance a) { }
    public void didSettingChanged(DeviceDescriptor d, ServiceType t, ControlPointService.Setting s, Object[] args) { }
    public void didSystemReset(DeviceDescriptor d, ServiceType t) { }
    public void didUpdateData(DeviceDescriptor d, ServiceType t, DataPoint p) { points.add(p); }
    public void didChangeStreaming(DeviceDescriptor d, ServiceType t, boolean started) { on("streaming " + started); }
}
