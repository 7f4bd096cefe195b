package io.welralin.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import io.welralin.sdk.data.BundleObject;
import io.welralin.sdk.enums.CoreEvent;
import io.welralin.sdk.enums.CoreStatus;
import io.welralin.sdk.enums.SdkError;
import io.welralin.sdk.enums.ServiceType;
import io.welralin.sdk.exceptions.SdkException;
import io.welralin.sdk.interfaces.IBundleServiceCallback;
import io.welralin.sdk.interfaces.ICoreCallback;
import io.welralin.sdk.services.BaseService;
import io.welralin.sdk.services.BatteryService;
import io.welralin.sdk.services.ControlPointService;
import io.welralin.sdk.services.DeviceInformationService;
import io.welralin.sdk.services.GenericAccessService;
import io.welralin.sdk.services.GenericAttributeService;
import io.welralin.sdk.services.HealthThermometerService;
import io.welralin.sdk.services.StreamingService;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * This is the bridge between the SDK and the Bluetooth auxiliary layer
 */
@SuppressLint({"MissingPermission", "DefaultLocale"})
public class Core implements IBundleServiceCallback, Serializable{

    private static final String TAG=Core.class.getSimpleName();

    /**
     * The actual delegate we use
     **/
    private final ICoreCallback coreDelegate;

    /**
     * Status of the core
     **/
    private CoreStatus status=CoreStatus.NOT_INITIALIZED;

    /**
     * In case we disconnect, we push the parent status here, so we can re-use it when restoring
     */
    private CoreStatus oldStatus=CoreStatus.NOT_INITIALIZED;

    /**
     * The core context
     **/
    private final Context context;

    /**
     * Device descriptor
     */
    private DeviceDescriptor deviceDescriptor;

    /**
     * Autoreconnect
     */
    private boolean autoReconnect=false;

    /**
     * The gatt
     */
    private BluetoothGatt connectedGatt;

    /**
     * I want to keep a list of the services that I found
     */
    private final CopyOnWriteArrayList<BaseService> serviceDiscoveredList=new CopyOnWriteArrayList<>();

    /**
     * Some UUID for services that are always present
     * Generic access
     */
    private final UUID UUID_GENERIC_ACCESS_SERVICE=UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    /**
     * Generic attribute service
     */
    private final UUID UUID_GENERIC_ATTRIBUTE_SERVICE=UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    /**
     * Device information service
     */
    private final UUID UUID_DEVICE_INFORMATION_SERVICE=UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    /**
     * Some UUID for services that are discoverable
     * Battery service
     */
    private final UUID UUID_BATTERY_SERVICE=UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /**
     * Health thermometer service
     */
    private final UUID UUID_HEALTH_THERMOMETER_SERVICE=UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");

    /**
     * Welralin core streaming service
     */
    private final UUID UUID_WELRALIN_CORE_STREAMING_SERVICE=UUID.fromString("1cac0001-656e-696c-4b5f-6e6572726157");

    /**
     * Welralin core (control point)  service
     * not to be confused with control point service defined by bluetooth
     */
    private final UUID UUID_WELRALIN_CORE_CONTROL_POINT_SERVICE=UUID.fromString("1cac0001-656e-696c-4b5f-5f6e6167654e");

    /**
     * DFU service, currently not used
     */
    private final UUID UUID_NORDIC_DFU_SERVICE=UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");




    /**
     * The Gatt Callback
     */
    private final BluetoothGattCallback gattCallback;

    /**
     * This is needed for connection from within a callback
     */
    private boolean connectionConfirmed=false;

    /**
     * The associative array between services and their UUID
     */
    private final EnumMap<ServiceType, UUID> serviceUUID=new EnumMap<>(ServiceType.class);

    /**
     * Service connected array
     */
    private final Map<ServiceType, Boolean> serviceMap;

    /**
     * The lock object used by synchronize()
     */
    private final Object lockObject;

    /**
     * The queue for bundle object
     */
    private final BlockingQueue<BundleObject> bundleQueue;

    /**
     * This will serve to notify about core status
     */
    private final BroadcastReceiver broadcastReceiver;

    /**
     * A reference for the this pointer
     */
    private final Core This;

    /**
     * String that holds the tag name of each connection
     */
    private String Tag;

    /**
     * The thread that drains bundleQueue, and the one that waits for the permission in start()
     */
    private Thread queueThread, startThread;


    ///////////////////////////////////////////////////
    // THIS SECTION HAS CONTRUCTOR/INITIALIZATION CODE
    ///////////////////////////////////////////////////

    /**
     * Creates the core and starts the Bluetooth initialization
     *
     * @param delegate Your callback class that receives core events
     * @param context The context used for Bluetooth access
     */
    public Core(@NonNull ICoreCallback delegate, Context context) {

        //Basics
        serviceUUID.put(ServiceType.GENERIC_ACCESS_SERVICE, UUID_GENERIC_ACCESS_SERVICE);
        serviceUUID.put(ServiceType.GENERIC_ATTRIBUTE_SERVICE, UUID_GENERIC_ATTRIBUTE_SERVICE);
        serviceUUID.put(ServiceType.DEVICE_INFORMATION_SERVICE, UUID_DEVICE_INFORMATION_SERVICE);
        serviceUUID.put(ServiceType.BATTERY_SERVICE, UUID_BATTERY_SERVICE);
        serviceUUID.put(ServiceType.HEALTH_THERMOMETER_SERVICE, UUID_HEALTH_THERMOMETER_SERVICE);
        //Welralin
        serviceUUID.put(ServiceType.WELRALIN_STREAMING_SERVICE, UUID_WELRALIN_CORE_STREAMING_SERVICE);
        serviceUUID.put(ServiceType.WELRALIN_CONTROL_POINT_SERVICE, UUID_WELRALIN_CORE_CONTROL_POINT_SERVICE);


        // The map is written on the queue thread and read by the delegate. The synchronized
        // wrapper makes each single put or get atomic.
        this.serviceMap= Collections.synchronizedMap(new EnumMap<>(ServiceType.class));
        // Every type starts as false, so the delegate always sees all seven keys.
        serviceMap.put(ServiceType.GENERIC_ACCESS_SERVICE,false);
        serviceMap.put(ServiceType.GENERIC_ATTRIBUTE_SERVICE,false);
        serviceMap.put(ServiceType.DEVICE_INFORMATION_SERVICE,false);
        serviceMap.put(ServiceType.BATTERY_SERVICE,false);
        serviceMap.put(ServiceType.HEALTH_THERMOMETER_SERVICE,false);
        serviceMap.put(ServiceType.WELRALIN_STREAMING_SERVICE,false);
        serviceMap.put(ServiceType.WELRALIN_CONTROL_POINT_SERVICE,false);


        // Guards connectionConfirmed between connect(), disconnect() and the async connect task.
        lockObject=new Object();

        this.broadcastReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                WelralinSdk.sdkLog(Log.DEBUG,Tag+"/BroadcastActions", "Action " + action + " received");

                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // The default of -1 matches no case, so the broadcast is ignored.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            WelralinSdk.sdkLog(Log.DEBUG,Tag+"/BroadcastActions", "Bluetooth is off");
                            //Report de-initialization first, then the disabled Bluetooth error
                            pushStatus(CoreStatus.NOT_INITIALIZED);

                            WelralinSdk.runCallback(()->{
                                coreDelegate.didCoreEvent(This,deviceDescriptor,CoreEvent.DE_INITIALIZED);
                                coreDelegate.didCoreError(This,deviceDescriptor,SdkError.ERROR_BLUETOOTH_DISABLED);
                            });

                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            WelralinSdk.sdkLog(Log.DEBUG,Tag+"/BroadcastActions", "Bluetooth is turning on");
                            //Nothing to do yet
                            break;
                        case BluetoothAdapter.STATE_ON:
                            WelralinSdk.sdkLog(Log.DEBUG,Tag+"/BroadcastActions", "Bluetooth is on");
                            // pushStatus() saved the status from before Bluetooth went off into
                            // oldStatus, so this restores it. For example, CONNECTED goes to
                            // NOT_INITIALIZED (old CONNECTED) on STATE_OFF and back to CONNECTED
                            // here. Only one level is kept, so any pushStatus() in between
                            // replaces what is restored.
                            popStatus();

                            switch (status){
                                case NOT_INITIALIZED:
                                    Core.this.start();
                                    break;
                                case CONNECTING:
                                case DISCONNECTING:
                                case DISCONNECTED:
                                    Core.this.pushStatus(CoreStatus.DISCONNECTED);
                                    // Here the delegate is called directly on the receiver's
                                    // thread, not through runCallback.
                                    coreDelegate.didCoreEvent(This,deviceDescriptor,CoreEvent.DISCONNECTED);
                                    break;
                                case CONNECTED:
                                    coreDelegate.didCoreEvent(This,deviceDescriptor,CoreEvent.CONNECTED);
                                    break;
                            }

                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            WelralinSdk.sdkLog(Log.DEBUG,Tag+"/BroadcastActions", "Bluetooth is turning off");
                            break;
                    }
                }
            }
        };

        this.gattCallback = new BluetoothGattCallback() {


            /**
             * This method converts a gatt connection state to a string for log only puposes
             * @param state The gatt connection state
             * @return A readable name of the state
             */
            private String connectionState(int state){
                switch (state){
                    case BluetoothGatt.STATE_DISCONNECTED: return "Disconnected";
                    case BluetoothGatt.STATE_CONNECTING: return "Connecting";
                    case BluetoothGatt.STATE_CONNECTED: return "Connected";
                    case BluetoothGatt.STATE_DISCONNECTING: return "Disconnecting";
                    default: return String.valueOf(state);
                }
            }
            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi,int status) {
                WelralinSdk.sdkLog(Log.DEBUG, Tag, "Core:onReadRemoteRssi: "+status+ " -> RSSI: " + rssi);
                if (status==BluetoothGatt.GATT_SUCCESS) {
                    WelralinSdk.runCallback(()->coreDelegate.didRemoteRssiRead(This,deviceDescriptor,rssi));
                } else {
                    WelralinSdk.runCallback(()->coreDelegate.didCoreError(This,deviceDescriptor,SdkError.ERROR_FAILURE));
                }
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                WelralinSdk.sdkLog(Log.DEBUG,Tag,String.format(Locale.getDefault(),
                        "onConnectionStateChange: Gatt status = %d, new connection state: %s, API level = %d",
                        status, connectionState(newState), android.os.Build.VERSION.SDK_INT));

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        // We successfully connected, proceed with service discovery
                        if (!gatt.discoverServices()) {
                            //start service discovery failed, maybe we're already disconnected?
                            WelralinSdk.runCallback(()->{
                                WelralinSdk.sdkLog(Log.ERROR, Tag, "Core:onConnectionStateChange: gatt.discoverServices() failed to start");
                                disconnect();
                                coreDelegate.didCoreEvent(This,deviceDescriptor,CoreEvent.ABORTING);
                            });
                        }
                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        // Inside this callback the parameter named status is the GATT status, so
                        // the core state has to be read as Core.this.status.
                        switch (Core.this.status){
                            case DISCONNECTING:
                                onDisconnected();
                                break;
                            case CONNECTED:
                                onSignalLost();
                                break;
                            default:
                                onInvalidState();
                                break;
                        }
                    }
                } else {
                    // Known link loss statuses on a disconnect are handled as signal lost
                    if ((status == 8 | status == 133 | status==34 | status ==22 | status == BluetoothGatt.GATT_FAILURE) && newState == BluetoothGatt.STATE_DISCONNECTED) {
                        onSignalLost();
                    } else {
                        // The exception is built and caught right away only to log status and
                        // newState with a trace. Nothing propagates to the caller.
                        try {
                            throw new SdkException.UnmanagedConnectionException(status,newState);
                        } catch (SdkException.UnmanagedConnectionException e) {
                            e.printStackTrace();
                        }
                        // Any other status that ends the link is a link loss too
                        if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                            onSignalLost();
                        }
                    }
                }
            }

            /**
             * The onConnectionStateChange() happen in some undefined state
             * Reports aborting and handles it as a disconnect
             */
            private void onInvalidState() {
                WelralinSdk.sdkLog(Log.ERROR,Tag,"onConnectionStateChange() happened in improper state, aborting and forcing a disconnect()");
                WelralinSdk.runCallback(()-> coreDelegate.didCoreEvent(This, deviceDescriptor, CoreEvent.ABORTING));
                // ABORTING is requested before the DISCONNECTED event that onDisconnected() sends.
                onDisconnected();
            }

            /**
             * The onConnectionStateChange() happen properly when user requests disconnect
             */
            private void onDisconnected() {
                // Requires connectedGatt to be non-null. It is closed and dropped here, and the
                // next connect() opens a new one.
                pushStatus(CoreStatus.DISCONNECTED);
                connectedGatt.close();//close connection, there is nothing to do with it
                connectedGatt=null;
                WelralinSdk.runCallback(()-> coreDelegate.didCoreEvent(This ,deviceDescriptor,CoreEvent.DISCONNECTED));
            }

            /**
             * The connection was lost while connected
             * We close the gatt and if autoreconnect is set, we attempt a reconnect
             */
            private void onSignalLost() {

                // Status must already be DISCONNECTED before connect() runs in the callback.
                // connect() is a NOOP on CONNECTED or CONNECTING and an error on DISCONNECTING.
                pushStatus(CoreStatus.DISCONNECTED);
                connectedGatt.close();//close connection, there is nothing to do with it
                connectedGatt=null;

                WelralinSdk.runCallback(()-> {
                    if (autoReconnect) {
                        WelralinSdk.sdkLog(Log.DEBUG,Tag,"signal lost, auto-reconnect");
                        // The reconnect passes true, so auto-reconnect stays on for the next loss.
                        // serviceDiscoveredList is not cleared here, so the service objects found
                        // before are reused after the reconnect.
                        connect(deviceDescriptor, true);
                        WelralinSdk.sdkLog(Log.DEBUG,Tag,"after connect");
                    }
                    coreDelegate.didCoreEvent(This ,deviceDescriptor,CoreEvent.SIGNAL_LOST);
                });
            }


            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                WelralinSdk.sdkLog(Log.DEBUG,Tag,"Core:OnServicesDiscovered, status:"+status);
                if (status==BluetoothGatt.GATT_SUCCESS) {
                    boolean someServiceStarted=false;
                    List<BluetoothGattService> services=gatt.getServices();
                    for (BluetoothGattService service : services) {
                        WelralinSdk.sdkLog(Log.DEBUG,Tag,"Service Discovered: "+service.getUuid().toString());

                        // Create a service object for each known UUID, once per type
                        if (service.getUuid().compareTo(UUID_GENERIC_ACCESS_SERVICE)==0) {
                            someServiceStarted=true;
                            // There is at most one service object per type. The list survives a
                            // signal-lost reconnect, so a later discovery reuses the existing
                            // object instead of adding a second one.
                            boolean needsNewService=true;
                            for(BaseService thisService : serviceDiscoveredList) {
                                if (thisService.getType()==ServiceType.GENERIC_ACCESS_SERVICE) {
                                    needsNewService=false;
                                    break;
                                }
                            }
                            if (needsNewService) {
                                BaseService newService = new GenericAccessService(deviceDescriptor, bundleQueue);
                                serviceDiscoveredList.add(newService);
                            }
                        }
                        if (service.getUuid().compareTo(UUID_GENERIC_ATTRIBUTE_SERVICE)==0) {
                            someServiceStarted=true;
                            boolean needsNewService=true;
                            for(BaseService thisService : serviceDiscoveredList) {
                                if (thisService.getType()==ServiceType.GENERIC_ATTRIBUTE_SERVICE) {
                                    needsNewService=false;
                                    break;
                                }
                            }
                            if (needsNewService) {
                                // Unlike the other services, this one gets the callback handler
                                // and the core instead of bundleQueue.
                                BaseService newService = new GenericAttributeService(deviceDescriptor, WelralinSdk.getCallbackHandler(),This);
                                serviceDiscoveredList.add(newService);
                            }
                        }
                        if (service.getUuid().compareTo(UUID_DEVICE_INFORMATION_SERVICE)==0) {
                            someServiceStarted=true;
                            boolean needsNewService=true;
                            for(BaseService thisService : serviceDiscoveredList) {
                                if (thisService.getType()==ServiceType.DEVICE_INFORMATION_SERVICE) {
                                    needsNewService=false;
                                    break;
                                }
                            }
                            if (needsNewService) {
                                BaseService newService = new DeviceInformationService(deviceDescriptor, bundleQueue);
                                serviceDiscoveredList.add(newService);
                            }
                        }
                        if (service.getUuid().compareTo(UUID_BATTERY_SERVICE)==0) {
                            someServiceStarted=true;
                            boolean needsNewService=true;
                            for(BaseService thisService : serviceDiscoveredList) {
                                if (thisService.getType()==ServiceType.BATTERY_SERVICE) {
                                    needsNewService=false;
                                    break;
                                }
                            }
                            if (needsNewService) {
                                BaseService newService = new BatteryService(deviceDescriptor, bundleQueue);
                                serviceDiscoveredList.add(newService);
                            }
                        }
                        if (service.getUuid().compareTo(UUID_HEALTH_THERMOMETER_SERVICE)==0) {
                            someServiceStarted=true;
                            boolean needsNewService=true;
                            for(BaseService thisService : serviceDiscoveredList) {
                                if (thisService.getType()==ServiceType.HEALTH_THERMOMETER_SERVICE) {
                                    needsNewService=false;
                                    break;
                                }
                            }
                            if (needsNewService) {
                                BaseService newService = new HealthThermometerService(deviceDescriptor, bundleQueue);
                                serviceDiscoveredList.add(newService);
                            }
                        }
                        if (service.getUuid().compareTo(UUID_WELRALIN_CORE_STREAMING_SERVICE)==0) {
                            someServiceStarted=true;
                            boolean needsNewService=true;
                            for(BaseService thisService : serviceDiscoveredList) {
                                if (thisService.getType()==ServiceType.WELRALIN_STREAMING_SERVICE) {
                                    needsNewService=false;
                                    break;
                                }
                            }
                            if (needsNewService) {
                                BaseService newService = new StreamingService(deviceDescriptor, bundleQueue);
                                serviceDiscoveredList.add(newService);
                            }
                        }
                        if (service.getUuid().compareTo(UUID_WELRALIN_CORE_CONTROL_POINT_SERVICE)==0) {
                            someServiceStarted=true;
                            boolean needsNewService=true;
                            for(BaseService thisService : serviceDiscoveredList) {
                                if (thisService.getType()==ServiceType.WELRALIN_CONTROL_POINT_SERVICE) {
                                    needsNewService=false;
                                    break;
                                }
                            }
                            if (needsNewService) {
                                BaseService newService = new ControlPointService(deviceDescriptor, bundleQueue);
                                serviceDiscoveredList.add(newService);
                            }
                        }

                    }

                    // If any of the service were started
                    if (someServiceStarted){
                        // If no known UUID matched, or discovery failed, the status stays
                        // CONNECTING and no event is sent.
                        Core.this.pushStatus(CoreStatus.CONNECTED);
                        // Now we are connected, so we issue a didCoreConnected notification
                        WelralinSdk.runCallback(()-> coreDelegate.didCoreEvent(This,deviceDescriptor,CoreEvent.CONNECTED));

                    }
                }
            }
        };


        // These checks come before registerReceiver() and before the queue thread starts, so a
        // failed construction leaves no receiver registered and no thread running.
        if (!WelralinSdk.isInitialized()) {
            WelralinSdk.sdkLog(Log.ERROR,Tag,"SDK NOT initialized - call WelralinSdk.initialize() first");
            throw new IllegalStateException("SDK NOT initialized - call WelralinSdk.initialize() first");
        }

        if (delegate==null) {
            throw new IllegalArgumentException("delegate cannot be null");
        }
        if (context==null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        this.coreDelegate=delegate;
        this.context=context;


        //Nullify the device descriptor
        this.deviceDescriptor=null;

        //Set a nice "this" tag
        Tag = String.format("%s@%x",TAG ,System.identityHashCode(this));

        // Lambdas and the anonymous receiver and gatt callback report this instance through This,
        // because inside an anonymous class "this" is the inner object.
        this.This=this;

        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Stays registered until dispose(). Bluetooth state changes drive start() and the status
        // restore.
        context.registerReceiver(broadcastReceiver, filter);


        // Services post BundleObjects here. One thread drains the queue, so the on* service
        // handlers below run one at a time on that thread, not on the caller's thread.
        this.bundleQueue=new LinkedBlockingDeque<>();
        // take() blocks while the queue is empty. The loop ends only when the thread is
        // interrupted, which dispose() does.
        queueThread=new Thread(()->{
            boolean runThread=true;
            while (runThread) {
                BundleObject threadObject=null;
                try {
                    threadObject=bundleQueue.take();

                    // Operations not listed here are taken off the queue and ignored.
                    switch (threadObject.getOperation()){
                        case SERVICE_CONNECTED:
                            onServiceConnected(threadObject.getDevice(),threadObject.getServiceType());
                            break;
                        case SERVICE_STARTED:
                            onServiceStarted(threadObject.getDevice(),threadObject.getServiceType());
                            break;
                        case SERVICE_DISCONNECTED:
                            onServiceDisconnected(threadObject.getDevice(),threadObject.getServiceType());
                            break;
                        case SERVICE_SIGNAL_LOST:
                            onServiceSignalLost(threadObject.getDevice(),threadObject.getServiceType());
                            break;
                        case SERVICE_ERROR:
                            onServiceError(threadObject.getDevice(),threadObject.getServiceType(),threadObject.getError());
                            break;
                        case SERVICE_STOPPED:
                            onServiceStopped(threadObject.getDevice(),threadObject.getServiceType());
                            break;
                    }
                } catch (InterruptedException e) {
                    runThread=false;
                    WelralinSdk.sdkLog(Log.DEBUG,Tag,"FINISH THREAD!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                }
            }
        });
        queueThread.start();

        // Use this check to determine whether BLE is supported on the device
        BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        //Step 1: Can we actually start?
        if (bluetoothAdapter == null) {
            //Bluetooth NOT SUPPORTED
            coreDelegate.didCoreError(this, deviceDescriptor, SdkError.ERROR_BLUETOOTH_NOT_SUPPORTED);
        } else {
            //Bluetooth supported, but is it enabled?
            if (!bluetoothAdapter.isEnabled()) {
                //Bluetooth NOT ENABLED ***
                coreDelegate.didCoreError(this, deviceDescriptor, SdkError.ERROR_BLUETOOTH_DISABLED);
            }
            // When Bluetooth is disabled here, init finishes later. On STATE_ON, popStatus()
            // restores NOT_INITIALIZED and the receiver calls start().
            if (bluetoothAdapter.isEnabled()) {
                //Bluetooth supported, check features
                if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    //Bluetooth LE not supported
                    coreDelegate.didCoreError(this, deviceDescriptor, SdkError.ERROR_BLUETOOTH_LE_NOT_SUPPORTED);
                } else {
                    //**** HAPPY PATH****
                    //Bluetooth is enabled, we are ready to go
                    start();
                }
            }
        }
    }

    /**
     * Call to initialize the connection engine
     *
     * @param delegate Your delegate class that will receive callbacks from the connection flow
     */
    public Core(@NonNull ICoreCallback delegate) throws IllegalStateException{
        // The delegate must also be a Context; otherwise the cast throws ClassCastException.
        this(delegate, (Context)delegate);
    }


    /**
     * Unregisters the Bluetooth state receiver, disconnects if connected, cancels a connection
     * still being made and ends the core's threads
     */
    public void dispose(){
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so dispose() may be called only once.
        context.unregisterReceiver(broadcastReceiver);
        synchronized (lockObject) {
            // A connect whose async task has not run yet opens nothing
            connectionConfirmed=false;
        }
        if (status==CoreStatus.CONNECTED){
            disconnect();
        } else if (status==CoreStatus.CONNECTING) {
            // No callback ends a connection that is still being made: it is cancelled and closed here
            connectedGatt.disconnect();
            connectedGatt.close();
            connectedGatt=null;
            pushStatus(CoreStatus.DISCONNECTED);
        }
        if (startThread!=null) startThread.interrupt();
        queueThread.interrupt();
    }


    ///////////////////////////////////////////////////
    // THIS SECTION HAS PROPERTY GETTERS
    ///////////////////////////////////////////////////

    /**
     * Get the current status of the core
     * @return Return the current status of the core
     */
    public CoreStatus getStatus() {
        return status;
    }

    /**
     * Get the current device descriptor
     * @return Returns the current device descriptor (or NULL if none assigned)
     */
    public DeviceDescriptor getDeviceDescriptor() {
        return deviceDescriptor;
    }


    ///////////////////////////////////////////////////
    // THIS SECTION HAS SIMPLE HELPER METHODS
    ///////////////////////////////////////////////////

    /**
     * Waits in background for the needed permission, then reports the core as initialized
     */
    private void start(){
        WelralinSdk.sdkLog(Log.DEBUG,Tag+"/start()","state: "+status);
        Runnable runnable=()->{
            // BLUETOOTH_SCAN is needed on API 31 and above, and ACCESS_FINE_LOCATION below that.
            String permission=Build.VERSION.SDK_INT>=Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;
            // This polls every 100 ms with no time limit; an interrupt from dispose() or a later
            // start() ends the wait. INITIALIZED is never reported until the permission is granted.
            while (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // A dispose() that came before the grant was seen still ends it
            if (Thread.currentThread().isInterrupted()) return;
            // DISCONNECTED marks the core as initialized and idle. connect() rejects
            // NOT_INITIALIZED until this point.
            pushStatus(CoreStatus.DISCONNECTED);
            // No device is bound yet, so the descriptor passed is null.
            WelralinSdk.runCallback(()->coreDelegate.didCoreEvent(This,null,CoreEvent.INITIALIZED));
        };

        if (startThread!=null) startThread.interrupt();
        startThread=new Thread(runnable);
        startThread.start();

    }





    ///////////////////////////////////////////////////
    //THIS SECTION HAS USER CALLABLE METHODS
    ///////////////////////////////////////////////////


    /**
     * Returns the list of discovered services
     * @return Returns a concurrent-safe list of discovered services
     */
    public CopyOnWriteArrayList<BaseService> getServiceDiscoveredList() {
        // Returns the live list, not a copy. disconnect() clears it under the caller, while an
        // iteration already in progress keeps its snapshot.
        return serviceDiscoveredList;
    }

    /**
     * Scans the service discovered list for a given type and returns it
     * @param serviceType The service type you are looking for
     * @return Returns a service object (e.g. BatteryService) or null if there is no service available
     */
    public BaseService getServiceByType(ServiceType serviceType) {
        // With at most one object per type, the first match is the only match.
        for (BaseService service : serviceDiscoveredList) {
            if (service.getType()==serviceType) {
                return service;
            }
        }
        return null;
    }

    /**
     * Initiate a RSSI read operation
     * @throws IllegalStateException Thrown when the device is not connected
     */
    public void readRemoteRssi() throws IllegalStateException {
        WelralinSdk.sdkLog(Log.DEBUG,Tag,"readRemoteRssi()");
        if (status!=CoreStatus.CONNECTED) {
            throw new IllegalStateException("Device is not connected");
        } else {
            if (connectedGatt==null) {
                throw new IllegalStateException("Internal state is corrupted, device is connected but Gatt is null");
            } else {
                // The result arrives in onReadRemoteRssi() as didRemoteRssiRead, or as
                // ERROR_FAILURE when the read fails.
                connectedGatt.readRemoteRssi();
            }
        }
    }

    /**
     * Connect to a device using ble connection
     *
     * @param deviceDescriptor This is the device descriptor you should get from a scanner
     * @param autoReconnect true iff auto-reconnect is desirable
     */
    public void connect(DeviceDescriptor deviceDescriptor, boolean autoReconnect) {
        // Null object might crash the SDK async callback routine
        if (deviceDescriptor==null) {
            // A null descriptor is reported synchronously with a null device, and nothing else
            // changes.
            coreDelegate.didCoreError(this, null, SdkError.ERROR_NO_DEVICE_FOUND);
            return;
        }


        WelralinSdk.sdkLog(Log.DEBUG, Tag, "connect(" + deviceDescriptor.deviceName + ", autoReconnect:" + autoReconnect+"), current status = "+status);

        //check if we are not initialized
        if (status==CoreStatus.NOT_INITIALIZED) {
            coreDelegate.didCoreError(this,null, SdkError.ERROR_INITIALIZATION_NOT_COMPLETED_WAIT);
            return;
        }

        if (status==CoreStatus.DISCONNECTING) {
            coreDelegate.didCoreError(this,null,SdkError.ERROR_INVALID_STATE);
            return;
        }

        // NOOP on connected or already connecting
        if (status==CoreStatus.CONNECTED || status==CoreStatus.CONNECTING) {
            WelralinSdk.sdkLog(Log.ERROR, Tag, "already in connected/connecting state, NOOP");
            return;
        }



        this.autoReconnect = autoReconnect;
        synchronized (lockObject) {
            // The async task consumes this flag once. A disconnect() that comes before the task
            // runs clears the flag, so connectGatt() is skipped.
            connectionConfirmed = true;
        }
        this.deviceDescriptor=deviceDescriptor;
        // Log tags from now on carry the device name.
        Tag=String.format("%s@%x/%s",TAG, System.identityHashCode(this),deviceDescriptor.deviceName);

        try {
            connectAsync(context);
        } catch (IllegalArgumentException e) {
            coreDelegate.didCoreError(this, this.deviceDescriptor, SdkError.ERROR_INVALID_MAC_ADDRESS);
            pushStatus(CoreStatus.DISCONNECTED);
        }
    }


    // Auto-reconnect is on by default.
    public void connect(DeviceDescriptor deviceDescriptor) {
        connect(deviceDescriptor, true);
    }

    /**
     * This method runs the connection and binds the connection to context
     * @param context The context the gatt connection is bound to
     */
    private void connectAsync(Context context) {

        //run the connection callback on the designated handler
        WelralinSdk.runCallback(() -> {
            boolean doExecute;
            // The flag is read and cleared under the lock, so even if connect() is called twice
            // before the tasks run, only one task calls connectGatt().
            synchronized (lockObject){
                doExecute=connectionConfirmed;
                connectionConfirmed=false;
            }

            if (doExecute) {
                WelralinSdk.sdkLog(Log.DEBUG,Tag, "connectAsync() async execution");
                try {
                    // autoConnect=false asks for a direct connection, and TRANSPORT_LE forces LE
                    // on dual-mode devices. The result arrives in gattCallback.
                    connectedGatt=deviceDescriptor.device.connectGatt(context,false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                    pushStatus(CoreStatus.CONNECTING);
                    coreDelegate.didCoreEvent(This,deviceDescriptor,CoreEvent.CONNECTING);
                } catch (IllegalArgumentException e) {
                    coreDelegate.didCoreError(This,deviceDescriptor, SdkError.ERROR_INVALID_OR_NULL_CALLBACK);
                    // On failure the descriptor and tag are reset and the status stays
                    // DISCONNECTED, so connect() can be called again.
                    deviceDescriptor=null;
                    Tag=String.format("%s@%x",TAG, System.identityHashCode(this));
                }
            }
        });
    }

    /**
     * Check if we are connected
     * @return Return true iff the core is connected
     */
    public boolean isConnected() {
        return status==CoreStatus.CONNECTED;
    }

    /**
     * Client wants to disconnect, so we attempt a disconnect
     */
    public void disconnect() {

        //check if we are  not initialized
        if (status == CoreStatus.NOT_INITIALIZED) {
            coreDelegate.didCoreError(This,null, SdkError.ERROR_INITIALIZATION_NOT_COMPLETED_WAIT);
            return;
        }

        if (status == CoreStatus.DISCONNECTED || status == CoreStatus.DISCONNECTING) {
            WelralinSdk.sdkLog(Log.ERROR, Tag, "already in disconnected/disconnecting state, NOOP");
            // A connect whose async task has not run yet is still cancelled
            synchronized (lockObject) {
                connectionConfirmed=false;
            }
            return;
        }

        // Holding the lock orders this against the async connect task that reads
        // connectionConfirmed.
        synchronized (lockObject) {
            WelralinSdk.sdkLog(Log.DEBUG,Tag, "disconnect()");
            // This cancels a connect whose async task has not run yet. In that case connectedGatt
            // is still null and the status does not change.
            connectionConfirmed=false;
            if (connectedGatt != null) {
                pushStatus(CoreStatus.DISCONNECTING);
                // Clearing the list means the next connection creates new service objects.
                serviceDiscoveredList.clear();
                // Completion comes in onConnectionStateChange() with DISCONNECTED, and because the
                // status is DISCONNECTING it goes to onDisconnected().
                connectedGatt.disconnect();
                WelralinSdk.runCallback(()->coreDelegate.didCoreEvent(this,deviceDescriptor,CoreEvent.DISCONNECTING));
            }
        }
    }

    /**
     * Set a new active state, keeping the current one as previous
     * @param newStatus Status to be set as active
     */
    private void pushStatus(CoreStatus newStatus) {
        WelralinSdk.sdkLog(Log.INFO,Tag,String.format("Internal state changed from %s to %s",status,newStatus));
        // Only one previous status is kept, and each push overwrites it.
        oldStatus=status;
        status=newStatus;
    }

    /**
     * Restore the previous state as active
     */
    private void popStatus() {
        WelralinSdk.sdkLog(Log.INFO,Tag,String.format("Internal state changed from %s to %s",status,oldStatus));
        // oldStatus is left as is, so a second pop gives the same status.
        status=oldStatus;
    }


    ///////////////////////////////////////////////////
    //THIS SECTION HAS ISERVICECALLBACK IMPLEMENTATION
    ///////////////////////////////////////////////////

    @Override
    public void onServiceConnected(DeviceDescriptor device, ServiceType serviceType) {
        WelralinSdk.sdkLog(Log.DEBUG,Tag,String.format("Core:onServiceConnected: %s",getServiceByType(serviceType)));
        // The map is updated before the device check, and a device mismatch is only logged.
        serviceMap.put(serviceType,true);

        if (!device.deviceMac.equals(deviceDescriptor.deviceMac)) {
            WelralinSdk.sdkLog(Log.ERROR,Tag,String.format("BUG!!! onServiceConnected called with mismatching device, device from event = %s,  this.device = %s",device.deviceName,deviceDescriptor.deviceName));
        }

        // The delegate receives the live synchronized map, which keeps changing with later service
        // events.
        WelralinSdk.runCallback(()->coreDelegate.didServiceStatusChange(This,device,serviceMap));
    }

    @Override
    public void onServiceDisconnected(DeviceDescriptor device, ServiceType serviceType) {
        WelralinSdk.sdkLog(Log.DEBUG,Tag,String.format("Core:onServiceDisconnected: %s",getServiceByType(serviceType)));
        serviceMap.put(serviceType, false);

        if (!device.deviceMac.equals(deviceDescriptor.deviceMac)) {
            WelralinSdk.sdkLog(Log.ERROR,Tag,String.format("BUG!!! onServiceDisconnected called with mismatching device, device from event = %s,  this.device = %s\"",device.deviceName,deviceDescriptor.deviceName));
        }
        WelralinSdk.runCallback(()->coreDelegate.didServiceStatusChange(This,device,serviceMap));
    }

    @Override
    public void onServiceSignalLost(DeviceDescriptor device, ServiceType serviceType) {
        WelralinSdk.sdkLog(Log.WARN,Tag,String.format("Core:onServiceSignalLost: %s",getServiceByType(serviceType)));
        serviceMap.put(serviceType, false);

        if (!device.deviceMac.equals(deviceDescriptor.deviceMac)) {
            WelralinSdk.sdkLog(Log.ERROR,Tag,String.format("BUG!!! onServiceDisconnected called with mismatching device, device from event = %s,  this.device = %s\"",device.deviceName,deviceDescriptor.deviceName));
        }
        WelralinSdk.runCallback(()->coreDelegate.didServiceStatusChange(This,device,serviceMap));
    }

    @Override
    public void onServiceError(DeviceDescriptor device, ServiceType serviceType, SdkError error) {
        WelralinSdk.sdkLog(Log.WARN,Tag,String.format("Core:OnServiceError: %s",getServiceByType(serviceType)));
        // Unlike the other handlers, this compares descriptor references rather than MAC
        // addresses.
        if (device != deviceDescriptor) {
            WelralinSdk.sdkLog(Log.ERROR,Tag,String.format("BUG!!! OnServiceError called with mismatching device, device from event = %s,  this.device = %s",device.deviceName,deviceDescriptor.deviceName));
        }

        // An error does not change serviceMap; only the delegate is told.
        WelralinSdk.runCallback(()->coreDelegate.didCoreError(This,device,error));
    }

    @Override
    public void onServiceStarted(DeviceDescriptor device, ServiceType serviceType) {
        // Only logged; the delegate gets no event for a started or stopped service.
        WelralinSdk.sdkLog(Log.DEBUG,Tag,String.format("Core:onServiceStarted: %s",getServiceByType(serviceType)));
    }

    @Override
    public void onServiceStopped(DeviceDescriptor device, ServiceType serviceType) {
        WelralinSdk.sdkLog(Log.DEBUG,Tag,String.format("Core:onServiceStopped: %s",getServiceByType(serviceType)));
    }

}
