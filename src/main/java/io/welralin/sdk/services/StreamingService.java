/*
 * Connects to a sensor's streaming GATT service in two phases and turns its notifications into
 * data points for the delegates. connect() marks the service CONNECTING. Then, on one worker
 * HandlerThread, it starts and connects a ControlPointService, reads channel settings in up to ten
 * tries to learn the protocol type and sampling period, and builds the matching
 * StreamingProtocolCommand; only then does it open the LE GATT link and start a receive thread.
 * The GATT callback finds the streaming characteristic, enables its notifications, sets CONNECTED
 * and hands every notified value to that command; the command's data-point events come back
 * through receiveDataPoint to the raw data logger and the delegates. serviceStatus is the shared
 * gate: the channel-settings step and service discovery both check it, so a disconnect() or signal
 * loss part-way keeps later steps from opening or announcing the link. pauseStreaming() and
 * resumeStreaming() only toggle notifications and require CONNECTED.
 */
package io.welralin.sdk.services;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import io.welralin.sdk.DeviceDescriptor;
import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.commands.D20ProtocolCommand;
import io.welralin.sdk.commands.E20ProtocolCommand;
import io.welralin.sdk.commands.F20ProtocolCommand;
import io.welralin.sdk.commands.G20ProtocolCommand;
import io.welralin.sdk.commands.H20ProtocolCommand;
import io.welralin.sdk.commands.I20ProtocolCommand;
import io.welralin.sdk.commands.J20ProtocolCommand;
import io.welralin.sdk.commands.K20ProtocolCommand;
import io.welralin.sdk.commands.StreamingProtocolCommand;
import io.welralin.sdk.data.BundleObject;
import io.welralin.sdk.data.ChannelSettings;
import io.welralin.sdk.data.DataPoint;
import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.enums.ProtocolType;
import io.welralin.sdk.enums.SdkError;
import io.welralin.sdk.enums.ServiceEvent;
import io.welralin.sdk.enums.ServiceStatus;
import io.welralin.sdk.enums.ServiceType;
import io.welralin.sdk.interfaces.IServiceCallback;
import io.welralin.sdk.interfaces.IStreamingServiceCallback;
import io.welralin.sdk.loggers.RawDataLogger;
import io.welralin.sdk.utils.BluetoothUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

@SuppressLint({"MissingPermission", "DefaultLocale"})
public class StreamingService extends BaseService implements Serializable {
    // Service UUID passed to the base class as serviceUuid by both constructors and looked up
    // again in onServicesDiscovered.
    private final UUID UUID_WELRALIN_CORE_STREAMING_SERVICE = UUID.fromString("1cac0001-656e-696c-4b5f-6e6572726157");
    // UUID of the characteristic whose notifications carry the stream; UUID.fromString reads hex
    // digits in either case, so the upper-case spelling still matches through compareTo in
    // onServicesDiscovered.
    private final UUID UUID_WELRALIN_CORE_STREAMING_CHARACTERISTIC = UUID.fromString("1CAC0003-656E-696C-4B5F-6E6572726157");
    // Stays null until a service discovery finds the stream characteristic; disconnect, pause and
    // resume turn notifications on or off for whatever it holds, and this class never sets it back
    // to null.
    private BluetoothGattCharacteristic mCharacteristicRX = null;

    // Protocol decoder built by initializeCommand from the channel settings; it is registered as a
    // listener, fed by onCharacteristicChanged and read by the receive thread's readDataPoint
    // call.
    private StreamingProtocolCommand command;
    // Created on the first connect() and reused afterwards; every connection step runs on its
    // single looper, so posted tasks run one at a time in the order they were posted.
    private MyWorkerThread mWorkerThread;

    // Helper used only while connecting, to read channel settings; each connect makes a new one
    // and disconnects it as soon as the settings read ends.
    private ControlPointService welralinControlPointService;

    // The start() delegate cast to the streaming interface, or null when it does not implement it;
    // data and streaming-change callbacks are skipped while it is null.
    private IStreamingServiceCallback streamingServiceDelegate;

    // Waits for serviceReady, then calls command.readDataPoint(); a new one is made for each
    // successful protocol setup and it is interrupted on a GATT disconnect or a failed discovery.
    private Thread receiveThread = null;
    // Protocol read from the channel settings; reset to null at the start of each connect and used
    // in the error messages of the READY task.
    private ProtocolType protocolType = null;
    // Set true at the start of each connect, cleared once channel settings are read, and set again
    // if no command can be built, so a setup that never finishes counts as failed.
    private boolean initializationFailed = false;
    // True from a successful service discovery until a GATT disconnect; pauseStreaming and
    // resumeStreaming also set it.
    private boolean isStreaming = false;

    /**
     * Background thread with its own handler used to run the connection steps
     */
    private static class MyWorkerThread extends HandlerThread {
        /**
         * Null until prepareHandler runs, so calling postTask before that throws a
         * NullPointerException.
         */
        private Handler mWorkerHandler;

        MyWorkerThread(String name) {
            super(name);
        }

        /**
         * Queues the task on this thread's looper; queued tasks run one after another, never in
         * parallel.
         */
        void postTask(Runnable task) {
            mWorkerHandler.post(task);
        }

        /**
         * Must follow start(): getLooper() waits for the looper while the thread is alive and
         * returns null if the thread was never started.
         */
        void prepareHandler() {
            mWorkerHandler = new Handler(getLooper());
        }
    }

    // Builds the service from a MAC address alone; it sets the same name and streaming service
    // UUID as the other constructor.
    public StreamingService(String macAddress) {
        super(macAddress);
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "ctor");
        this.serviceName = "Welralin Core Streaming Service";
        this.serviceUuid = UUID_WELRALIN_CORE_STREAMING_SERVICE;
    }

    // Builds the service from a device descriptor and a bundle queue, both handed to the base
    // class.
    public StreamingService(DeviceDescriptor deviceDescriptor, BlockingQueue<BundleObject> bundleQueue) {
        super(deviceDescriptor, bundleQueue);
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "ctor");
        this.serviceName = "Welralin Core Streaming Service";
        this.serviceUuid = UUID_WELRALIN_CORE_STREAMING_SERVICE;
    }


    /**
     * Returns true if the service is currently receiving data from the sensor
     *
     * @return true if the service is currently receiving data from the sensor
     */
    public boolean isStreaming() {
        return this.isStreaming;
    }

    @Override
    public ServiceType getType() {
        return ServiceType.WELRALIN_STREAMING_SERVICE;
    }

    @Override
    protected void serviceReady() {
        // receiveDataPoint writes each successful data point to the logger created here.
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "instantiating data logger for streaming service");
        // The log file name is the device name with everything but ASCII letters, digits and
        // hyphens removed, so "Welralin Core #1" becomes "WelralinCore1". The logger is created
        // before the base class is told the service is ready.
        dataLogger = new RawDataLogger(deviceDescriptor, deviceDescriptor.deviceName.replaceAll("[^A-Za-z0-9\\-]",""));
        super.serviceReady();
    }

    /**
     * Start the service
     */
    @Override
    public boolean start(IServiceCallback delegate, Context context) throws InterruptedException {
        // The base result is returned unchanged; the check below only decides whether streaming
        // callbacks can be made.
        boolean res = super.start(delegate, context);

        // isAssignableFrom on the runtime class is true when the delegate also implements
        // IStreamingServiceCallback; if not, the service still runs, but data points and streaming
        // changes reach no one.
        if (!IStreamingServiceCallback.class.isAssignableFrom(delegate.getClass())) {
            WelralinSdk.sdkLog(Log.WARN, Tag,
                    String.format("Delegate %s should also implement IStreamingServiceCallback, callback for it will not be called", delegate));
            WelralinSdk.runCallback(() -> delegate.didServiceError(deviceDescriptor, getType(), serviceName, "start", SdkError.ERROR_NULL_OR_NOT_IMPLEMENTED_SERVICE_INTERFACE,"delegate must also implement SAServiceStreamingServiceInterface for full functionality"));
            streamingServiceDelegate = null;
        } else {
            streamingServiceDelegate = (IStreamingServiceCallback) delegate;
        }
        return res;
    }

    @Override
    public boolean stop() {
        // The listener is removed only when the base class accepts the stop, so a refused stop
        // leaves the command listening.
        if(!super.stop()){
            // super class did not successfully initiate stop
            return false;
        }
        // Null when no connect has yet got as far as building a protocol command.
        if (command != null)
            this.removeListener(command);
        return true;
    }

    // The streaming service keeps no optional writer, so both hooks are empty; disconnect still
    // calls deleteOptionalWriter.
    @Override
    protected void setOptionalWriter(boolean create)  {}

    @Override
    protected void deleteOptionalWriter() {}

    @Override
    public boolean connect() throws InterruptedException {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "connect() request");

        // Only a fully DISCONNECTED service may connect; any other status returns false with only
        // a log entry and no delegate callback.
        if(!this.serviceStatus.compare(ServiceStatus.DISCONNECTED)){
            String errorInfo = String.format("Service is not in a valid state to connect: %s", this.serviceStatus.get());
            WelralinSdk.sdkLog(Log.WARN, Tag, errorInfo);
            WelralinSdk.sdkLog(Log.DEBUG, Tag, "connect() request completed");
            return false;
        }
        // Clearing the protocol and assuming failure up front means the READY task must prove
        // success; if the control point never reports READY, the flag stays true.
        protocolType = null;
        initializationFailed = true;

        // create the worker thread on first use
        if(mWorkerThread == null) {
            mWorkerThread = new MyWorkerThread("StreamingService_Connect");
            mWorkerThread.start();
            mWorkerThread.prepareHandler();
        }

        // Opens the streaming GATT link; it is posted only after the protocol command has been
        // built, so notifications find a command to feed.
        Runnable connectTask = () -> {
            WelralinSdk.sdkLog(Log.DEBUG, Tag, "connectAsync(), connecting...");
            try {
                // The first connection creates the BluetoothGatt with autoConnect false, LE
                // transport and the callback from getGattCallBack; later connections reuse that
                // object and its callback through connect().
                if (connectedGatt == null) {
                    connectedGatt = deviceDescriptor.device.connectGatt(this.context, false, this.getGattCallBack(), BluetoothDevice.TRANSPORT_LE);
                } else {
                    connectedGatt.connect();
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from the connect call is reported to the bundle and
                // the delegate as an invalid callback, and the status is left as it was.
                try {
                    if(bundle != null){
                        bundle.onServiceError(deviceDescriptor, getType(), SdkError.ERROR_INVALID_OR_NULL_CALLBACK);
                    }
                    WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "connect", SdkError.ERROR_INVALID_OR_NULL_CALLBACK, null));
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        };


        // Phase one, the first task on the worker thread: start a ControlPointService with its own
        // callback and connect it; everything after that happens when the callback reports READY.
        Runnable controlPointTask = () -> {
            // Shared by the READY task, which counts failed reads, and didServiceError, which
            // stays silent until the count reaches MAX_RETRIES; the AtomicReference lets both
            // lambdas change one effectively final variable.
            final AtomicReference<Short> retry = new AtomicReference<>((short) 0);
            final short MAX_RETRIES = 10;
            ///////////////////////////////////////////////////////////////////////////////////////
            ///      connectAsync step/stages - determine protocol type
            /// connectAsync stage2 - important - determine protocol type
            WelralinSdk.sdkLog(Log.INFO, Tag, "connectAsync(), performing ControlPoint operations");
            /// determine streaming protocol type from control point info
            WelralinSdk.sdkLog(Log.DEBUG, Tag, "connectAsync(), checking protocol type...");
            // A fresh helper is made on each connect from the MAC address alone.
            welralinControlPointService = new ControlPointService(this.deviceMac);

            try {
                welralinControlPointService.start(new IServiceCallback() {
                    @Override
                    public void didServiceError(DeviceDescriptor deviceDescriptor, ServiceType serviceType, String serviceName, String functionName, SdkError errorCode, String innerErrorCode) {
                        // This callback implements only IServiceCallback, so reports carrying the
                        // not-implemented-interface code are dropped outright.
                        if (errorCode == SdkError.ERROR_NULL_OR_NOT_IMPLEMENTED_SERVICE_INTERFACE) return;
                        // errors are only forwarded once the retries are exhausted
                        if (retry.get() >= MAX_RETRIES)
                            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, serviceType, serviceName, functionName, errorCode, innerErrorCode));
                    }

                    @Override
                    public void didServiceEvent(DeviceDescriptor device, ServiceType serviceType, ServiceEvent event) {
                        switch (event) {
                            // A control point disconnect, including the one asked for after the
                            // settings read, only stops the helper and leaves this service's
                            // status unchanged.
                            case DISCONNECTED:
                                ///////////////////////////////////////////////////////////////////
                                // event disconnection
                                ///////////////////////////////////////////////////////////////////
                                welralinControlPointService.stop();
                                break;
                            ///////////////////////////////////////////////////////////////////////
                            ///        Service is connected to gatt so manage event signal lost
                            ///////////////////////////////////////////////////////////////////////
                            case SIGNAL_LOST:
                                // Losing the helper's signal ends the whole connect: DISCONNECTED
                                // makes a pending READY task skip opening the streaming link, and
                                // the bundle and the delegate are told SIGNAL_LOST.
                                welralinControlPointService.stop();
                                serviceStatus.set(ServiceStatus.DISCONNECTED);
                                if (bundle != null) {
                                    try {
                                        bundle.onServiceSignalLost(deviceDescriptor, getType());
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                WelralinSdk.runCallback(() -> serviceDelegate.didServiceEvent(deviceDescriptor, getType(), ServiceEvent.SIGNAL_LOST));
                                break;

                            ///////////////////////////////////////////////////////////////////////
                            ///        Service is ready for operation
                            ///////////////////////////////////////////////////////////////////////
                            case READY:
                                /// read the channel settings on the worker thread rather than in the callback
                                mWorkerThread.postTask(() -> {
                                    ChannelSettings cs = null;
                                    while (true) {
                                        // Channel 0's settings carry the protocol type and
                                        // sampling period; a null result counts as a failed read.
                                        cs = welralinControlPointService.readChannelSettings((short) 0);
                                        if (cs != null) {
                                            initializationFailed = false;
                                            break;
                                        }
                                        // With MAX_RETRIES at 10 the loop makes at most ten reads:
                                        // after the tenth failure retry becomes 10 and the loop
                                        // ends with no further sleep, so there are at most nine
                                        // 100 ms pauses.
                                        retry.updateAndGet(v -> (short) (v + 1));
                                        if (retry.get() == MAX_RETRIES)
                                            break;

                                        try {
                                            WelralinSdk.sdkLog(Log.WARN, Tag, "Failed to get protocol type, retrying in 100 millis...");
                                            // An interrupted sleep is only logged; the loop keeps
                                            // counting toward the limit.
                                            Thread.sleep(100);
                                        } catch (final InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // cs is null here only when every one of the ten reads failed.
                                    if (cs == null) {
                                        WelralinSdk.sdkLog(Log.ERROR, Tag, String.format("Initialization failed: protocol type %s not implemented", protocolType));
                                        WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(device, getType(), serviceName, "connect", SdkError.ERROR_FAILURE, "Unable to read the channel settings after multiple retries"));
                                    } else {
                                        // The protocol picks the decoder class and the sampling
                                        // period is handed to it; an unsupported type sets
                                        // initializationFailed back to true.
                                        protocolType = cs.getProtocol();

                                        /// initialize the packet command for the protocol
                                        if (!initializeCommand(protocolType, cs.getSamplingPeriod())) {
                                            initializationFailed = true;
                                            WelralinSdk.sdkLog(Log.ERROR, Tag, String.format("Initialization failed: protocol type %s not implemented", protocolType));
                                            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(device, getType(), serviceName, "connect", SdkError.ERROR_INVALID_CHANNEL_PROTOCOL, "The protocol " + protocolType + " is not supported in this release of Welralin Streaming Service SDK"));
                                        } else {
                                            initializationFailed = false;
                                        }
                                    }
                                    // The helper is disconnected whether or not setup worked; its
                                    // DISCONNECTED event then only stops it.
                                    welralinControlPointService.disconnect();
                                    // Failure ends the connect here; a status other than
                                    // CONNECTING means disconnect() or a signal loss came first,
                                    // so neither the link nor the receive thread is started.
                                    if (initializationFailed) {
                                        WelralinSdk.sdkLog(Log.ERROR, Tag, "Unable to initialize protocol, aborting connection");
                                        serviceStatus.set(ServiceStatus.DISCONNECTED);
                                    } else if (serviceStatus.compare(ServiceStatus.CONNECTING)) {
                                        WelralinSdk.sdkLog(Log.INFO, Tag, String.format("Protocol determined: %s", protocolType));
                                        ///////////////////////////////////////////////////////////////////////////////
                                        ///    Protocol is supported perform real connection
                                        ///////////////////////////////////////////////////////////////////////////////
                                        /// connect to gatt (actual streaming part of service)
                                        mWorkerThread.postTask(connectTask);
                                        // connectTask runs only after this task returns, so the
                                        // receive thread starts before the GATT link opens and
                                        // relies on its serviceReady wait.
                                        startReceivingThread();
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                    }
                }, this.context);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // Connecting the helper is what leads to its READY event; start() above registered
                // the callback first.
                welralinControlPointService.connect();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        };

        // CONNECTING is set before the task is posted so that the READY task's status check sees
        // it; the true returned below only means the connect was queued.
        this.serviceStatus.set(ServiceStatus.CONNECTING);
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "connect() request completed, proceeding to connectAsync() operations...");
        /// connect step 1 - connect to control point
        mWorkerThread.postTask(controlPointTask);
        return true;
    }


    // Polls serviceReady every 10 ms on a new thread, then makes one readDataPoint() call on the
    // command; an interrupt during the wait ends the thread without reading.
    private void startReceivingThread(){
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "startReceiving");

        receiveThread = new Thread(() -> {
            while(!serviceReady){
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
            command.readDataPoint();
        });
        receiveThread.start();
    }

    private void stopReceivingThread(){
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "stopReceiving");
        // A thread that has already finished keeps its reference here until the next
        // startReceivingThread replaces it.
        if(receiveThread != null && receiveThread.isAlive()) {
            // interrupt() ends the thread directly only while it is still sleeping in the wait;
            // once readDataPoint is running it just sets the interrupt flag for that code.
            receiveThread.interrupt();
            receiveThread = null;
        }
    }

    /**
     * Disconnect the service from the peripheral
     */
    @Override
    public boolean disconnect() {

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "disconnect() request");

        // Disconnect is accepted while CONNECTING too, so a connect still waiting on channel
        // settings can be called off.
        if(!this.serviceStatus.compare(ServiceStatus.CONNECTED) &&
                !this.serviceStatus.compare(ServiceStatus.CONNECTING)){
            String errorInfo = String.format("Service is not in a valid state to connect: %s", this.serviceStatus.get());
            WelralinSdk.sdkLog(Log.WARN, Tag, errorInfo);
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "disconnect", SdkError.ERROR_INVALID_STATE, errorInfo));
            WelralinSdk.sdkLog(Log.DEBUG, Tag, "disconnect() request completed");
            return false;
        }

        try {
            // Notifications go off first; with no GATT this reports ERROR_GATT_NOT_INITIALIZED, a
            // null characteristic ends in a caught NullPointerException, and the disconnect goes
            // on either way.
            setCharacteristicNotification(mCharacteristicRX, false);
        } catch (InterruptedException | NullPointerException e) {
            e.printStackTrace();
        }
        deleteOptionalWriter();

        if (command != null) {
            // The command stops reading before the link is taken down.
            command.stopRead();
        }

        // With a GATT object the status becomes DISCONNECTING and the rest waits for the
        // connection-state callback, which also stops the receive thread.
        if (connectedGatt != null) {
            connectedGatt.disconnect();
            serviceStatus.set(ServiceStatus.DISCONNECTING);
        } else {
            // No streaming link exists yet, so no GATT callback ends the disconnect: it ends here,
            // and the control point step opens no link once it sees the service DISCONNECTED.
            serviceStatus.set(ServiceStatus.DISCONNECTED);
            if (bundle != null) {
                try {
                    bundle.onServiceDisconnected(deviceDescriptor, getType());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceEvent(deviceDescriptor, getType(), ServiceEvent.DISCONNECTED));
        }
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "disconnect() request completed, waiting for GATT callback...");
        return true;
    }

    /**
     * Switch to pause streaming
     */
    public boolean pauseStreaming(){
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "pauseStreaming() request");
        // isSuccess reflects only the state check; the result of setCharacteristicNotification is
        // not consulted.
        boolean isSuccess = false;

        /// if not connected report error
        if(!this.serviceStatus.compare(ServiceStatus.CONNECTED)){
            String errorInfo = String.format("Service is not in a valid state to pause streaming: %s", this.serviceStatus.get());
            WelralinSdk.sdkLog(Log.WARN, Tag, errorInfo);
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "pauseStreaming", SdkError.ERROR_INVALID_STATE, errorInfo));
        }else {
            ///important - this is like disconnecting only on the characteristic
            try {
                setCharacteristicNotification(mCharacteristicRX, false);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // isStreaming and the didChangeStreaming callback change once the request is issued,
            // before the asynchronous descriptor write completes.
            isStreaming = false;
            WelralinSdk.runCallback(() -> {
                if(streamingServiceDelegate != null)
                    streamingServiceDelegate.didChangeStreaming(deviceDescriptor, getType(), false);
            });
            isSuccess = true;
        }
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "pauseStreaming() request completed");
        return isSuccess;
    }

    /**
     * Resume the streaming from a paused state
     */
    public boolean resumeStreaming(){
        // Mirrors pauseStreaming: requires CONNECTED, turns notifications back on and reports
        // didChangeStreaming(true) to the streaming delegate when one is set.
        boolean isSuccess = false;
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "resumeStreaming() request");

        if(!this.serviceStatus.compare(ServiceStatus.CONNECTED)){
            String errorInfo = String.format("Service is not in a valid state to pause streaming: %s", this.serviceStatus.get());
            WelralinSdk.sdkLog(Log.WARN, Tag, errorInfo);
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "resumeStreaming", SdkError.ERROR_INVALID_STATE, errorInfo));

        }else {
            try {
                setCharacteristicNotification(mCharacteristicRX, true);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isStreaming = true;
            WelralinSdk.runCallback(() -> {
                if(streamingServiceDelegate != null)
                    streamingServiceDelegate.didChangeStreaming(deviceDescriptor, getType(), true);
            });
            isSuccess = true;
        }
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "resumeStreaming() request completed");

        return isSuccess;
    }

    // Single sink for all three DataPointEvent overloads: success logs the point and forwards it
    // to the streaming delegate, an unexpected length reports the size received, and any other
    // code is reported with no detail.
    private void receiveDataPoint(DataPoint datapoint, SdkError statusCode, Object exception){
        if(statusCode ==SdkError.ERROR_SUCCESS) {
            dataLogger.logDataPoint(datapoint);
            WelralinSdk.runCallback(() -> {
                if(streamingServiceDelegate != null)
                    streamingServiceDelegate.didUpdateData(deviceDescriptor, getType(), datapoint);
            });
        }else if(statusCode == SdkError.ERROR_UNEXPECTED_PROTOCOL_LENGTH){
            // For this code, exception must hold the received length as an Integer; an 18-byte
            // packet gives "Expected length=20 received length=18", and Locale.US keeps the digits
            // ASCII.
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "receiveDataPoint", statusCode, String.format(Locale.US, "Expected length=20 received length=%d", (Integer) exception)));
        }else{
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "receiveDatapoint", statusCode, null));
        }
    }

    // Swaps in the protocol command for a new connection: the matching class gets the sampling
    // period and an adapter that routes every event overload into receiveDataPoint, and is added
    // as a listener. Any type without a case returns false, adds no listener and leaves the old,
    // already removed command in the field.
    private boolean initializeCommand(ProtocolType protocolType, short samplingPeriod) {
        boolean retCode = true;
        // The command of an earlier connection stops listening.
        if (this.command != null)
            this.removeListener(this.command);
        switch (protocolType) {
            // The cases differ only in the command class; each adapter treats the one-argument
            // overload as a success and passes null when no exception object is given.
            case G20:
                this.command = new G20ProtocolCommand(new StreamingProtocolCommand.DataPointEvent() {
                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint) {
                        receiveDataPoint(datapoint, SdkError.ERROR_SUCCESS, null);
                    }

                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint, SdkError statusCode) {
                        receiveDataPoint(datapoint, statusCode, null);
                    }

                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint, SdkError statusCode, Object exception) {
                        receiveDataPoint(datapoint, statusCode, exception);
                    }
                }, samplingPeriod);
                break;

            case H20:
                /// set my H20 protocol
                this.command = new H20ProtocolCommand(new StreamingProtocolCommand.DataPointEvent() {
                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint) {
                        receiveDataPoint(datapoint, SdkError.ERROR_SUCCESS, null);
                    }

                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint, SdkError statusCode) {
                        receiveDataPoint(datapoint, statusCode, null);
                    }

                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint, SdkError statusCode, Object exception) {
                        receiveDataPoint(datapoint, statusCode, exception);
                    }
                }, samplingPeriod);
                break;

            case I20:
                this.command = new I20ProtocolCommand(new StreamingProtocolCommand.DataPointEvent() {
                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint) {
                        receiveDataPoint(datapoint, SdkError.ERROR_SUCCESS, null);
                    }

                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint, SdkError statusCode) {
                        receiveDataPoint(datapoint, statusCode, null);
                    }

                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint, SdkError statusCode, Object exception) {
                        receiveDataPoint(datapoint, statusCode, exception);
                    }
                }, samplingPeriod);
                break;

            case J20:
                this.command = new J20ProtocolCommand(new StreamingProtocolCommand.DataPointEvent() {
                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint) {
                        receiveDataPoint(datapoint, SdkError.ERROR_SUCCESS, null);
                    }

                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint, SdkError statusCode) {
                        receiveDataPoint(datapoint, statusCode, null);
                    }

                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint, SdkError statusCode, Object exception) {
                        receiveDataPoint(datapoint, statusCode, exception);
                    }
                }, samplingPeriod);
                break;

            case K20:
                this.command = new K20ProtocolCommand(new StreamingProtocolCommand.DataPointEvent() {
                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint) {
                        receiveDataPoint(datapoint, SdkError.ERROR_SUCCESS, null);
                    }

                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint, SdkError statusCode) {
                        receiveDataPoint(datapoint, statusCode, null);
                    }

                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint, SdkError statusCode, Object exception) {
                        receiveDataPoint(datapoint, statusCode, exception);
                    }
                }, samplingPeriod);
                break;

            case D20:
                this.command = new D20ProtocolCommand(new StreamingProtocolCommand.DataPointEvent() {
                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint) {
                        receiveDataPoint(datapoint, SdkError.ERROR_SUCCESS, null);
                    }

                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint, SdkError statusCode) {
                        receiveDataPoint(datapoint, statusCode, null);
                    }

                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint, SdkError statusCode, Object exception) {
                        receiveDataPoint(datapoint, statusCode, exception);
                    }
                }, samplingPeriod);
                break;

            case E20:
                this.command = new E20ProtocolCommand(new StreamingProtocolCommand.DataPointEvent() {
                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint) {
                        receiveDataPoint(datapoint, SdkError.ERROR_SUCCESS, null);
                    }

                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint, SdkError statusCode) {
                        receiveDataPoint(datapoint, statusCode, null);
                    }

                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint, SdkError statusCode, Object exception) {
                        receiveDataPoint(datapoint, statusCode, exception);
                    }
                }, samplingPeriod);
                break;

            case F20:
                this.command = new F20ProtocolCommand(new StreamingProtocolCommand.DataPointEvent() {
                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint) {
                        receiveDataPoint(datapoint, SdkError.ERROR_SUCCESS, null);
                    }

                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint, SdkError statusCode) {
                        receiveDataPoint(datapoint, statusCode, null);
                    }

                    @Override
                    public void onReceiveDataPoint(DataPoint datapoint, SdkError statusCode, Object exception) {
                        receiveDataPoint(datapoint, statusCode, exception);
                    }
                }, samplingPeriod);
                break;

            default:
                /// unsupported protocol
                retCode = false;
                break;
        }
        // Registering only on success keeps a failed setup from leaving any command listening.
        if (retCode)
            this.addListener(this.command);

        return retCode;
    }

    @Override
    BluetoothGattCallback getGattCallBack() {
        // A new callback object is made on each call; the one given to connectGatt stays attached
        // to connectedGatt for later connect() calls.
        return new BluetoothGattCallback() {
            /**
             * Callback indicating when GATT client has connected/disconnected to/from a remote
             * GATT server.
             * @param gatt GATT client
             * @param status_code Status of the connect or disconnect operation
             * @param state Returns the new connection state. One of BluetoothProfile.STATE_CONNECTED or BluetoothProfile.STATE_DISCONNECTED
             */
            public void onConnectionStateChange(final BluetoothGatt gatt, int status_code, final int state) {
                // Let base class broadcast new state
                actOnConnectionStateChange(gatt, status_code, state);

                // Any GATT disconnect, whatever its status code, clears isStreaming and interrupts
                // the receive thread once the base class has handled the state change.
                if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    isStreaming = false;
                    stopReceivingThread();
                }
            }

            /**
             * Callback invoked when the list of remote services, characteristics and descriptors
             * for the remote device have been updated, ie new services have been discovered.
             * @param gatt GATT client invoked {@link BluetoothGatt#discoverServices}
             * @param status 0 = SUCCESS
             */
            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
                // A non-success status or a missing streaming service ends the connect through
                // actOnServiceNotFound() below.
                WelralinSdk.sdkLog(Log.DEBUG, Tag, "onServicesDiscovered");
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    BluetoothGattService gattService;
                    if ((gattService = connectedGatt.getService(UUID_WELRALIN_CORE_STREAMING_SERVICE)) != null) {

                        // Found service
                        WelralinSdk.sdkLog(Log.INFO, Tag, "Service UUID found: " + gattService.getUuid().toString());

                        // Loop through available Characteristics
                        for (final BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                            WelralinSdk.sdkLog(Log.DEBUG, Tag, "Characteristic UUID found: " + gattCharacteristic.getUuid().toString());
                            // UUID.compareTo returns 0 only for equal values, so this matches the
                            // stream characteristic exactly.
                            if (gattCharacteristic.getUuid().compareTo(UUID_WELRALIN_CORE_STREAMING_CHARACTERISTIC) == 0) {
                                WelralinSdk.sdkLog(Log.INFO, Tag, "UUID_WELRALIN_CORE_STREAMING_CHARACTERISTIC found");
                                mCharacteristicRX = gattCharacteristic;
                                // Notifications are enabled and the search stops only when the
                                // characteristic supports NOTIFY; a match without NOTIFY still
                                // sets mCharacteristicRX and the loop goes on, so the connect
                                // completes with notifications off.
                                if ((mCharacteristicRX.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                    try {
                                        setCharacteristicNotification(mCharacteristicRX, true);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        }
                        // Without the characteristic the connect ends as DISCONNECTED after
                        // ERROR_CHARACTERISTIC_NOT_FOUND is reported; the GATT link itself is not
                        // closed here.
                        if (mCharacteristicRX == null) {
                            if(bundle != null) {
                                try {
                                    bundle.onServiceError(deviceDescriptor, getType(), SdkError.ERROR_CHARACTERISTIC_NOT_FOUND);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "onServicesDiscovered", SdkError.ERROR_CHARACTERISTIC_NOT_FOUND,null));
                            serviceStatus.set(ServiceStatus.DISCONNECTED);
                            return;
                        }
                        // isStreaming is set even when the status check below turns the callback
                        // away.
                        isStreaming = true;
                        // Only a service still CONNECTING becomes CONNECTED and announces it; if a
                        // disconnect got there first, its status is kept.
                        if(serviceStatus.compare(ServiceStatus.CONNECTING)) {
                            serviceStatus.set(ServiceStatus.CONNECTED);

                            if (bundle != null) {
                                try {
                                    bundle.onServiceConnected(deviceDescriptor, getType());
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            WelralinSdk.runCallback(() -> {
                                WelralinSdk.sdkLog(Log.DEBUG, Tag, "Service discovered and connected");
                                serviceDelegate.didServiceEvent(deviceDescriptor, getType(), ServiceEvent.CONNECTED);
                            });
                        }else{
                            WelralinSdk.sdkLog(Log.WARN, Tag, "Gatt callback came in when state was already changed, ignore");
                        }
                    }
                }
                if (status != BluetoothGatt.GATT_SUCCESS || gatt.getService(UUID_WELRALIN_CORE_STREAMING_SERVICE) == null) {
                    actOnServiceNotFound();
                    // The receive thread was started before the link opened, so a failed discovery
                    // must interrupt its serviceReady wait.
                    stopReceivingThread();
                }
            }

            /**
             * Callback reporting the RSSI for a remote device connection.
             * @param gatt GATT client
             * @param rssi The RSSI value for the remote device
             * @param status GATT_SUCCESS if the RSSI was read successfully
             */
            public void onReadRemoteRssi(final BluetoothGatt gatt, int rssi, int status) {
                // RSSI readings are only logged.
                WelralinSdk.sdkLog(Log.DEBUG, Tag, "Remote RSSI: " + rssi);
            }

            @Override
            /**
             * Callback triggered as a result of a remote characteristic notification.
             */
            public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                WelralinSdk.sdkLog(Log.VERBOSE, Tag, "onCharacteristicChanged: " + BluetoothUtils.byteArrayToHexString(characteristic.getValue()));
                // Each notified value is wrapped and handed to the protocol command built during
                // connect; its decoded points come back through the DataPointEvent adapter to
                // receiveDataPoint.
                command.setCharacteristic(new GattCharacteristic(characteristic));
            }
        };
    }

    // Returns false when no GATT exists (after reporting ERROR_GATT_NOT_INITIALIZED) or when the
    // characteristic has no descriptors; true means the descriptor write was issued, not that it
    // completed.
    private boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) throws InterruptedException {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "StreamingService:setCharacteristicNotification");

        if (connectedGatt == null) {
            if(bundle != null){
                bundle.onServiceError(deviceDescriptor, getType(), SdkError.ERROR_GATT_NOT_INITIALIZED);
            }
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "setCharacteristicNotification", SdkError.ERROR_GATT_NOT_INITIALIZED, null));
            return false;
        }
        // Enabling it locally only routes notifications to onCharacteristicChanged; the peripheral
        // starts sending them after the descriptor write below.
        connectedGatt.setCharacteristicNotification(characteristic, enable);

        // Picks the platform's standard enable or disable value for the client configuration
        // descriptor.
        byte[] enableNotification = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

        // Write the notification value to the first descriptor of the characteristic
        UUID uuidCharacteristic = characteristic.getUuid();
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "setCharacteristicNotification: UUID: " + uuidCharacteristic.toString());
        List<BluetoothGattDescriptor> bluetoothGattDescriptors = characteristic.getDescriptors();
        if ( (bluetoothGattDescriptors != null) && (bluetoothGattDescriptors.size() != 0) ) {
            // The value goes to whichever descriptor comes first in the list, without checking its
            // UUID.
            BluetoothGattDescriptor bluetoothGattDescriptor = bluetoothGattDescriptors.get(0);
            bluetoothGattDescriptor.setValue(enableNotification);
            // writeDescriptor's own boolean result is not checked, and the call returns before the
            // write completes.
            connectedGatt.writeDescriptor(bluetoothGattDescriptor);
        } else {
            return false;
        }
        return true;
    }
}
