package io.welralin.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.content.ContextCompat;

import io.welralin.sdk.enums.ScannerEvent;
import io.welralin.sdk.enums.ScannerStatus;
import io.welralin.sdk.enums.SdkError;
import io.welralin.sdk.interfaces.IScannerCallback;
import io.welralin.sdk.utils.BluetoothUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Scanner class - provides methods to scan for Welralin Devices
 */
@SuppressLint({"MissingPermission", "DefaultLocale"})
public class Scanner {
    private static final String TAG = Scanner.class.getSimpleName();

    /**
     * Welralin SDK Bluetooth manufacturer ID
     */
    @SuppressWarnings("unused")
    public static final int WELRALIN_BLUETOOTH_MANUFACTURER_ID = 2973;

    /**
     * Tag for debug prints (includes a unique ID)
     */
    private String Tag;

    /**
     * Context on which the scanner was created and on which the Bluetooth state receiver is registered.
     */
    private final Context context;

    /**
     * A scanner can be in one of several states (enum ScannerStatus)
     * At the beginning it is NOT_INITIALIZED because before scanning, it is necessary
     * to check for Bluetooth and Bluetooth Low Energy.
     * If everything is fine, it will be READY, otherwise an appropriate error will be raised
     * and the scanner stays NOT_INITIALIZED
     */
    private volatile ScannerStatus status = ScannerStatus.NOT_INITIALIZED;
    // Only one previous state is kept. Each pushStatus overwrites it, and popStatus does not clear
    // it.
    private ScannerStatus oldStatus = ScannerStatus.NOT_INITIALIZED;
    /**
     * Reference to this class so that the Scanner instance can be returned in client's callbacks
     */
    private final Scanner This;

    private final BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScannerCompat bleScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private ScanCallback nordicCallback = null;
    /**
     * The thread that waits for the scan permission in start()
     */
    private Thread startThread;
    /**
     * Delegate for Scanner class callbacks and implements methods for Scanner's notifications
     */
    private final IScannerCallback scannerDelegate;

    /**
     * List of devices discovered by the Scanner
     */
    private CopyOnWriteArrayList<DeviceDescriptor> deviceDiscoveredList = new CopyOnWriteArrayList<>();

    private final String WelralinServiceUuidString = "1cac0001-656e-696c-4b5f-6e6572726157";
    private final String UUID_MASK = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";


    /**
     * Creates a new scanner that will use the provided delegate to notify about callbacks
     * {@link IScannerCallback}. The delegate is also used as context.
     *
     * @param delegate Callback delegate
     * @throws IllegalStateException Thrown if WelralinSdk has not been initialized
     */
    @SuppressWarnings({"unused"})
    public Scanner(IScannerCallback delegate) throws IllegalStateException {
        // Throws ClassCastException if the delegate does not also extend Context.
        this(delegate, (Context) delegate);
    }

    /**
     * Creates a new scanner that will use the provided delegate to notify about callbacks
     * {@link IScannerCallback}
     *
     * @param delegate Callback delegate
     * @param context  registered to this scanner
     * @throws IllegalStateException Thrown if WelralinSdk has not been initialized
     */
    @SuppressWarnings({"unused"})
    public Scanner(IScannerCallback delegate, Context context) throws IllegalStateException {

        // Checked before anything else, so a failed construction registers no receiver.
        if (!WelralinSdk.isInitialized()) {
            WelralinSdk.sdkLog(Log.ERROR, Tag, "SDK NOT initialized - call WelralinSdk.initialize() first");
            throw new IllegalStateException("SDK NOT initialized - call WelralinSdk.initialize() first");
        }

        if (null == delegate) {
            throw new IllegalArgumentException("delegate cannot be null");
        }

        if (null == context) {
            throw new IllegalArgumentException("context cannot be null");
        }

        scannerDelegate = delegate;
        this.context = context;
        // The identity hash makes log tags unique per instance, e.g. "Scanner@1b2c3d".
        Tag = String.format("%s@%x", TAG, System.identityHashCode(this));

        // Passed as the scanner argument in every delegate callback.
        This = this;

        //Register broadcast receiver to listen to Bluetooth state changes
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver is registered before any adapter checks, so dispose() must be called even
        // when Bluetooth is unsupported or disabled.
        this.context.registerReceiver(broadcastReceiver, filter);

        BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Test if BT is supported by the device
        if (bluetoothAdapter == null) {
            WelralinSdk.runCallback(() -> scannerDelegate.didScannerError(This, SdkError.ERROR_BLUETOOTH_NOT_SUPPORTED));
        } else {
            // Test if BT is switched off and if so report an error
            if (!bluetoothAdapter.isEnabled()) {
                WelralinSdk.runCallback(() -> scannerDelegate.didScannerError(This, SdkError.ERROR_BLUETOOTH_DISABLED));
            }

            // When the adapter is disabled, start() is skipped. Initialization resumes from the
            // STATE_ON broadcast instead.
            if (bluetoothAdapter.isEnabled()) {
                // Test if the device supports BLE
                if (!this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    WelralinSdk.runCallback(() -> scannerDelegate.didScannerError(This, SdkError.ERROR_BLUETOOTH_LE_NOT_SUPPORTED));
                } else {
                    start();
                }
            }
        }
    }

    public void dispose() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so
        // dispose() must be called only once.
        context.unregisterReceiver(broadcastReceiver);
        if (startThread != null) {
            startThread.interrupt();
        }
        if (status == ScannerStatus.SCANNING) {
            this.stopScan();
        }
    }

    /**
     * BroadcastReceiver that listens to changes (status) in Bluetooth adapter
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            WelralinSdk.sdkLog(Log.DEBUG, Tag + "/BroadcastActions", "Action " + action + " received");
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // -1 is returned when the extra is missing. It matches no case, so such an intent
                // is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        WelralinSdk.sdkLog(Log.DEBUG, Tag + "/BroadcastActions", "Bluetooth is off");
                        // pushStatus stores the current state in oldStatus, so the STATE_ON branch
                        // can restore what the scanner was doing before Bluetooth went off.
                        pushStatus(ScannerStatus.NOT_INITIALIZED);
                        WelralinSdk.runCallback(() -> {
                            scannerDelegate.didScannerEvent(This, ScannerEvent.DE_INITIALIZED);
                            scannerDelegate.didScannerError(This, SdkError.ERROR_BLUETOOTH_DISABLED);
                        });
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        WelralinSdk.sdkLog(Log.DEBUG, Tag + "/BroadcastActions", "Bluetooth is turning off");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        WelralinSdk.sdkLog(Log.DEBUG, Tag + "/BroadcastActions", "Bluetooth is on");
                        // Restores the state saved when Bluetooth went off. If the adapter was off
                        // from construction, this is NOT_INITIALIZED and start() runs now.
                        popStatus();
                        switch (status) {
                            case NOT_INITIALIZED:
                                start();
                                break;
                            case READY:
                                WelralinSdk.runCallback(() -> scannerDelegate.didScannerEvent(This, ScannerEvent.READY));
                                break;
                            // An interrupted scan is not restarted. The scanner drops to READY and
                            // the client must call startScan again.
                            case SCANNING:
                                pushStatus(ScannerStatus.READY);
                                WelralinSdk.runCallback(() -> scannerDelegate.didScannerEvent(This, ScannerEvent.READY));
                                break;
                        }

                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        WelralinSdk.sdkLog(Log.DEBUG, Tag + "/BroadcastActions", "Bluetooth is turning on");
                        break;
                }
            }
        }
    };
    /**
     * Callback BLE scan
     *
     * @return ScanCallback
     */
    private ScanCallback getScanCallBack() {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                WelralinSdk.sdkLog(Log.INFO,Tag + "/onScanResult", "CALLBACK TYPE " + callbackType);
                WelralinSdk.sdkLog(Log.INFO,Tag + "/onScanResult", result.toString());
                // Used only when results are not batched; with the report delay set in start(),
                // batches go to onBatchScanResults.
                onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord());
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                WelralinSdk.sdkLog(Log.VERBOSE,Tag + "/onBatchScanResults", "CALLBACK");
                onBatchLeScan(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                WelralinSdk.sdkLog(Log.ERROR,Tag + "/Scan Failed", "Error Code: " + errorCode);
                SdkError error;
                switch (errorCode) {
                    case SCAN_FAILED_ALREADY_STARTED:
                        error = SdkError.ERROR_SCAN_ALREADY_STARTED;
                        break;
                    case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                        error = SdkError.ERROR_SCAN_APPLICATION_REGISTRATION_FAILED;
                        break;
                    case SCAN_FAILED_INTERNAL_ERROR:
                        error = SdkError.ERROR_SCAN_INTERNAL_ERROR;
                        break;
                    case SCAN_FAILED_FEATURE_UNSUPPORTED:
                        // The library's unsupported-feature code maps to
                        // ERROR_FEATURE_NOT_IMPLEMENTED.
                        error = SdkError.ERROR_FEATURE_NOT_IMPLEMENTED;
                        break;
                    default:
                        // Any code not listed above is reported as a generic failure.
                        error = SdkError.ERROR_FAILURE;
                }
                WelralinSdk.runCallback(() -> scannerDelegate.didScannerError(This, error));
            }
        };
    }

    /**
     * Callback BLE scan
     *
     * @param device     Scanned device
     * @param rssi       rssi
     * @param scanRecord scanRecord
     */
    private void onLeScan(BluetoothDevice device, int rssi, ScanRecord scanRecord) {
        String deviceName = device.getName();
        String foundDeviceMac = device.getAddress();
        String foundDeviceCode;


        try {
            // The device code is the name from index 12 onward, so a 15-character name gives its
            // last 3 characters. A null name or one shorter than 12 characters throws, and the MAC
            // address is used as the code instead.
            foundDeviceCode = deviceName.substring(12);
        } catch (Exception e) {
            foundDeviceCode = foundDeviceMac;
        }

        DeviceDescriptor deviceDescriptor = new DeviceDescriptor(bluetoothAdapter.getRemoteDevice(device.getAddress()), scanRecord, rssi);

        // Duplicates are detected by device code. A known device only gets its RSSI updated in the
        // list, while the callback receives the new descriptor with the update flag set.
        if (!foundDeviceCodeInArray(foundDeviceCode)) {
            deviceDiscoveredList.add(deviceDescriptor);
            WelralinSdk.runCallback(() -> scannerDelegate.didDeviceDiscovered(This, deviceDescriptor, false, false));
        } else {
            updateDeviceInArray(foundDeviceCode, rssi);
            WelralinSdk.runCallback(() -> scannerDelegate.didDeviceDiscovered(This, deviceDescriptor, true, false));
        }
    }

    /**
     * Callback BLE scan
     *
     * @param results scanresults with list of devices
     */
    private void onBatchLeScan(List<ScanResult> results) {
        // Each batch fully replaces the discovered list. A device missing from one batch is
        // reported as gone, with both flags true, even if it shows up again a second later.
        CopyOnWriteArrayList<DeviceDescriptor> updatedDeviceList = new CopyOnWriteArrayList<>();
        // Holds the previous list so it can still be compared after the field is reassigned below.
        CopyOnWriteArrayList<DeviceDescriptor> oldDeviceList = deviceDiscoveredList;
        String deviceName;
        int rssi;
        ScanRecord scanRecord;
        for (ScanResult r : results) {
            BluetoothDevice d = r.getDevice();
            deviceName = d.getName();
            rssi = r.getRssi();

            scanRecord = r.getScanRecord();
            DeviceDescriptor dd = new DeviceDescriptor(bluetoothAdapter.getRemoteDevice(d.getAddress()), scanRecord, rssi);

            WelralinSdk.sdkLog(Log.INFO, Tag + "/onBatchScanResults",
                    String.format("Device Name: %s, Device Aspect: %s, Scan Result: %s, Scan Record: %s",
                            deviceName == null ? "null" : deviceName, dd.deviceAspect.toString(), r, BluetoothUtils.byteArrayToHexString(r.getScanRecord().getBytes())));
            updatedDeviceList.add(dd);
        }

        // The list reference is swapped, not mutated. A list obtained earlier from
        // getDeviceDiscoveredList keeps the previous snapshot and never sees later batches.
        deviceDiscoveredList = updatedDeviceList;
        for (final DeviceDescriptor dd : updatedDeviceList) {
            // check if new are added
            if (!oldDeviceList.contains(dd)) {
                WelralinSdk.runCallback(() -> scannerDelegate.didDeviceDiscovered(This, dd, false, false));
            }
            // device was already known, so it is updated
            else {
                WelralinSdk.runCallback(() -> scannerDelegate.didDeviceDiscovered(This, dd, true, false));
            }
        }

        for (final DeviceDescriptor dd : oldDeviceList) {
            // check if some devices are gone
            if (!updatedDeviceList.contains(dd)) {
                WelralinSdk.runCallback(() -> scannerDelegate.didDeviceDiscovered(This, dd, true, true));
            }
        }
    }

    private void start() {
        WelralinSdk.sdkLog(Log.DEBUG, Tag + "/start()", "state: " + status);
        // Runs on its own thread because the loop below blocks until the scan permission is
        // granted. It polls every 100 ms; an interrupt from dispose() or a later start() ends the
        // wait.
        Runnable startRunnable = () -> {
            // Wait until the scan permission has been granted
            String permission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
                    Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;

            while (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // A dispose() that came before the grant was seen still ends it
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            bleScanner = BluetoothLeScannerCompat.getScanner();
            // With a 1000 ms report delay, results arrive through onBatchScanResults about once
            // per second, not through onScanResult. Hardware batching is off, so the library does
            // the batching.
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(1000)
                    .setUseHardwareBatchingIfSupported(false)
                    .build();

            filters = new ArrayList<>();
            // The all-F mask requires every bit of the advertised service UUID to match, so only
            // this exact service passes the filter.
            ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString(WelralinServiceUuidString), ParcelUuid.fromString(UUID_MASK))
                    .build();
            filters.add(filter);

            // READY is set only after the scanner, settings and filters exist. Until then
            // startScan reports ERROR_INITIALIZATION_NOT_COMPLETED_WAIT instead of using unset
            // fields.
            pushStatus(ScannerStatus.READY);
            WelralinSdk.runCallback(() -> scannerDelegate.didScannerEvent(This, ScannerEvent.READY));
        };

        if (startThread != null) {
            startThread.interrupt();
        }
        startThread = new Thread(startRunnable);
        startThread.start();
    }

    /**
     * Scan for specified timeout period all devices advertising the Welralin service.
     *
     * @param timeout in ms to scan for devices or 0 if the scan should continue until it is manually stopped by calling {@link #stopScan()}
     */
    @SuppressWarnings({"unused"})
    public void startScan(long timeout) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "Scanner:startScan: status is " + status);

        if (status == ScannerStatus.NOT_INITIALIZED) {
            WelralinSdk.runCallback(() -> scannerDelegate.didScannerError(This, SdkError.ERROR_INITIALIZATION_NOT_COMPLETED_WAIT));
        } else if (status == ScannerStatus.READY) {
            // Called directly, not through runCallback, so the delegate runs on the caller's
            // thread while status is still READY.
            scannerDelegate.didScannerEvent(This, ScannerEvent.SCANNING);
            pushStatus(ScannerStatus.SCANNING);
            // Results from a previous scan are dropped, so every device in the new scan is
            // reported as newly discovered.
            deviceDiscoveredList.clear();
            // A fresh callback for every scan. stopScan must pass this same instance for the
            // library to stop the right scan.
            nordicCallback = getScanCallBack();
            // The scan is started off the calling thread, so startScan returns immediately. A
            // stopScan that comes first leaves this scan unstarted.
            final ScanCallback callback = nordicCallback;
            Thread start = new Thread(() -> {
                synchronized (This) {
                    if (status == ScannerStatus.SCANNING && nordicCallback == callback) {
                        bleScanner.startScan(filters, settings, callback);
                    }
                }
            });

            start.start();

            if (timeout > 0) {
                // Runs stopScan after timeout ms. If the scan was already stopped, the status
                // check in stopScan makes this call do nothing.
                WelralinSdk.runCallback(this::stopScan, timeout);
            }

        } else if (status == ScannerStatus.SCANNING) {
            WelralinSdk.sdkLog(Log.INFO, Tag, "Core:startScan: already scanning, ignoring call");
        }
    }

    /**
     * Checks if device Code ({@link DeviceDescriptor#deviceCode} exists in deviceDiscoveredList
     *
     * @param code code to search for
     * @return true if the code has been found
     */
    private boolean foundDeviceCodeInArray(String code) {
        boolean found = false;

        for (DeviceDescriptor dd : deviceDiscoveredList) {
            if (dd.deviceCode.equals(code)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Updates the RSSI of the device with the given code ({@link DeviceDescriptor#deviceCode}) in deviceDiscoveredList
     *
     * @param code code to search for
     * @param rssi RSSI
     */
    private void updateDeviceInArray(String code, int rssi) {
        for (DeviceDescriptor dd : deviceDiscoveredList) {
            if (dd.deviceCode.equals(code)) {
                // Mutates the stored descriptor in place. The copy-on-write list keeps iteration
                // safe, but the change is visible to anyone holding that descriptor.
                dd.rssiAtScanTime = rssi;
                break;
            }
        }
    }

    /**
     * If there is a scan in progress ({@link #getStatus()}), it stops it immediately.
     */
    @SuppressWarnings({"unused"})
    public synchronized void stopScan() {
        if (status == ScannerStatus.SCANNING) {
            // Status changes first, so a second stopScan or the timeout call finds READY and does
            // nothing.
            pushStatus(ScannerStatus.READY);
            bleScanner.stopScan(nordicCallback);
            WelralinSdk.runCallback(() -> scannerDelegate.didScannerEvent(This, ScannerEvent.SCANNING_COMPLETED));
        }
    }

    /**
     * Returns a list of devices discovered
     */
    @SuppressWarnings({"unused"})
    public CopyOnWriteArrayList<DeviceDescriptor> getDeviceDiscoveredList() {
        return deviceDiscoveredList;
    }

    /**
     * @return True if the scanner has been initialized and is ready to start a scan
     */
    @SuppressWarnings({"unused"})
    public boolean isReady() {
        return status == ScannerStatus.READY;
    }

    /**
     * @return True if a scan is in progress
     */
    @SuppressWarnings({"unused"})
    public boolean isScanning() {
        return status == ScannerStatus.SCANNING;
    }

    /**
     * Returns status of the Scanner
     *
     * @return ScannerStatus
     */
    @SuppressWarnings({"unused"})
    public  ScannerStatus getStatus() {
        return status;
    }

    private void pushStatus(ScannerStatus newState) {
        WelralinSdk.sdkLog(Log.INFO, Tag, String.format("Internal state changed from %s to %s", status, newState));
        oldStatus = status;
        status = newState;
    }

    // Restores only the single saved state. oldStatus keeps its value, so popping twice returns
    // the same state.
    private void popStatus() {
        WelralinSdk.sdkLog(Log.INFO, Tag, String.format("Internal state changed from %s to %s", status, oldStatus));
        status = oldStatus;
    }
}
