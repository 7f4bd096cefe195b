/*
 * Wraps the Generic Access GATT service of one device. Reads of device name, appearance, preferred
 * connection parameters and the two address flags run on the caller's thread. Name and appearance
 * writes are queued and carried out by a separate writer thread. Each operation builds a Command
 * for its characteristic, checks that discovery put that characteristic in characteristicMap,
 * registers the command as a listener, issues the GATT request, then asks the command for its
 * result and reports failures through the service delegate. The writer thread starts once services
 * are discovered and is replaced on disconnect, so writes queued while disconnected wait in the
 * queue for the next writer.
 */
package io.welralin.sdk.services;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import io.welralin.sdk.DeviceDescriptor;
import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.commands.AppearanceCommand;
import io.welralin.sdk.commands.CentralAddressResolutionSupportCommand;
import io.welralin.sdk.commands.Command;
import io.welralin.sdk.commands.DeviceNameCommand;
import io.welralin.sdk.commands.PeripheralPreferredConnectionParametersCommand;
import io.welralin.sdk.commands.ResolvablePrivateAddressOnlyCommand;
import io.welralin.sdk.data.BundleObject;
import io.welralin.sdk.data.PeripheralPreferredConnectionParameters;
import io.welralin.sdk.enums.Appearance;
import io.welralin.sdk.enums.SdkError;
import io.welralin.sdk.enums.ServiceStatus;
import io.welralin.sdk.enums.ServiceType;
import io.welralin.sdk.interfaces.IGenericAccessServiceCallback;
import io.welralin.sdk.interfaces.IServiceCallback;
import io.welralin.sdk.utils.BluetoothUtils;

import java.io.Serializable;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Suppressing MissingPermission stops lint from flagging the GATT calls below; the Bluetooth
 * permissions still have to be granted at runtime for those calls to succeed.
 */
@SuppressLint({"MissingPermission", "DefaultLocale"})
public class GenericAccessService extends BaseService implements Serializable {

    //////////////////////////////////////////////////////////////////////////////////
    // Attributes
    //////////////////////////////////////////////////////////////////////////////////

    private final UUID UUID_GENERIC_ACCESS_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");

    // Work queue shared by the public write methods, which produce items, and the writer thread,
    // which is its only consumer; it holds DeviceName, AppearanceClass and StopObject items. The
    // queue has no practical bound, so put only fails if the calling thread is interrupted.
    private final LinkedBlockingQueue<Object> mwcQueue = new LinkedBlockingQueue<>();

    // Set in start only when the delegate also implements IGenericAccessServiceCallback and stays
    // null otherwise, which is why the success callbacks check it before use.
    private IGenericAccessServiceCallback genericAccessServiceDelegate;

    //////////////////////////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////////////////////////

    public GenericAccessService(String deviceMac) {
        super(deviceMac);

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "ctor");

        serviceName = "Generic Access Service";
        serviceUuid = UUID_GENERIC_ACCESS_SERVICE;
    }

    // Same setup as the MAC-address constructor, except that the descriptor and the bundle queue
    // are passed to BaseService.
    public GenericAccessService(DeviceDescriptor deviceDescriptor, BlockingQueue<BundleObject> bundleQueue) {
        super(deviceDescriptor, bundleQueue);

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "ctor");

        serviceName = "Generic Access Service";
        serviceUuid = UUID_GENERIC_ACCESS_SERVICE;
    }


    //////////////////////////////////////////////////////////////////////////////////
    // Overrides
    //////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean start(IServiceCallback delegate, Context context) throws InterruptedException {
        // The base start runs first and its result is returned unchanged, whatever the delegate
        // check finds; a delegate without the extended interface still gets error callbacks but
        // never the name or appearance success callbacks.
        boolean result = super.start(delegate, context);

        if (!IGenericAccessServiceCallback.class.isAssignableFrom(delegate.getClass())) {
            WelralinSdk.sdkLog(Log.WARN, Tag, String.format("Delegate %s should also implement IGenericAccessServiceCallback, callbacks will not be called", delegate));
            WelralinSdk.runCallback(() -> delegate.didServiceError(deviceDescriptor, getType(), serviceName, "start", SdkError.ERROR_NULL_OR_NOT_IMPLEMENTED_SERVICE_INTERFACE, "delegate must also implement IStreamingServiceCallback for full functionality"));
        } else {
            genericAccessServiceDelegate = (IGenericAccessServiceCallback) delegate;
        }

        return result;
    }

    @Override
    public ServiceType getType() {
        return ServiceType.GENERIC_ACCESS_SERVICE;
    }


    @Override
    protected void setOptionalWriter(boolean force) {
        // Only creates the writer and its thread, when none exists or force is set; the thread is
        // started later, in onServicesDiscovered.
        if (writer == null || force) {
            writer = getTheWriter();
            threadWriter = new Thread(writer);
        }
    }

    @Override
    protected void deleteOptionalWriter() {

        // Stops the writer only while connected and only after its run method has set
        // isWriterStarted. terminate queues a StopObject behind any pending writes, so join
        // returns only after those writes have been dispatched. If join is interrupted, writer and
        // threadWriter are kept.
        if (serviceStatus.compare(ServiceStatus.CONNECTED) && isWriterStarted) {
            writer.terminate();
            try {
                threadWriter.join();
                writer = null;
                threadWriter = null;
            } catch (InterruptedException e) {
            }
        }
    }

    ///////////////////////////////
    // Write Methods
    ///////////////////////////////

    private static class StopObject {
    }


    // Each call returns a new runnable, because a Java Thread cannot be started again once it has
    // ended, so every restart needs a fresh writer and thread.
    private MyRunnable getTheWriter() {
        return new MyRunnable() {
            @Override
            public void terminate() {
                // Stopping goes through the queue rather than through an interrupt, so the queue's
                // FIFO order dispatches every earlier item before the loop sees the StopObject.
                Object mwc = new StopObject();
                try {
                    mwcQueue.put(mwc);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void run() {
                // The flag is set inside the thread, so it turns true only once run has begun and
                // not when start is called; deleteOptionalWriter and the disconnect handler both
                // test it.
                isWriterStarted = true;
                try {
                    while (true) {
                        // take blocks while the queue is empty. Each write item is passed to
                        // WelralinSdk.runCallback with its captured value, and objects of any
                        // other type are skipped.
                        final Object obj = mwcQueue.take();
                        if (obj instanceof StopObject) {
                            // Stop the Thread
                            isWriterStarted = false;
                            return;

                        } else if (obj instanceof DeviceName) {
                            DeviceName dn = (DeviceName) obj;
                            WelralinSdk.runCallback(() -> writeDeviceNameEx(dn.deviceName));
                        } else if (obj instanceof AppearanceClass) {
                            AppearanceClass ac = (AppearanceClass) obj;
                            WelralinSdk.runCallback(() -> setAppearanceEx(ac.appearance));
                        }
                    }
                } catch (InterruptedException e) {
                    // Interruption ends the writer thread
                }

            }
        };
    }


    ///////////////////////////////
    // Read Methods
    ///////////////////////////////

    public String readDeviceName() {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "readDeviceName");

        String response = null;
        Command command = new DeviceNameCommand();

        // Characteristics are keyed by their 16-bit id widened to int. A missing key means
        // discovery did not find the characteristic, and this returns before any listener is
        // registered or any request is sent.
        if (!characteristicMap.containsKey((int) command.getCharacteristic())) {
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readDeviceName", SdkError.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("The mandatory characteristic 0x%02X of Generic access service is not implemented", command.getCharacteristic())));
            return null;
        }

        // The command is registered before the read is issued and removed after either outcome, so
        // it never stays registered once this method returns.
        addListener(command);

        // ReadCharacteristic only reports whether the request was issued; the name comes from the
        // command. An empty string means no name was obtained and is reported with the command's
        // last error, yet that empty string is still returned.
        if (ReadCharacteristic(command)) {
            response = ((DeviceNameCommand) command).readDeviceName();
            if (response.isEmpty()) {
                WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readDeviceName", command.getLastError(), null));
            }
        } else {
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readDeviceName", SdkError.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("Error reading Generic Access Service characteristic 0x%02X ", command.getCharacteristic())));
        }

        removeListener(command);
        return response;
    }

    ///////////////////////////////
    // Write Methods
    ///////////////////////////////

    private static class DeviceName {
        /**
         * Queue item holding the name to write; the writer loop dispatches on its type.
         */
        String deviceName;

        DeviceName(String d) {
            deviceName = d;
        }
    }

    public boolean writeDeviceName(String deviceName) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "writeDeviceName");
        // Length is counted in chars before queueing: a 20-char name is queued, and a 21-char name
        // is rejected with ERROR_INVALID_DEVICE_NAME_LENGTH and false. A true result only means
        // the name was queued; the outcome arrives later through didServiceDeviceNameSet or
        // didServiceError.
        if (deviceName.length() > 20) {
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeDeviceName", SdkError.ERROR_INVALID_DEVICE_NAME_LENGTH, String.format(Locale.US, "Found length %d, max permitted 20", deviceName.length())));
            return false;
        } else {
            DeviceName dName = new DeviceName(deviceName);
            try {
                mwcQueue.put(dName);
                return true;
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    // Runs when the writer dispatches a queued name, after writeDeviceName has already returned,
    // so its outcome can only be reported through callbacks.
    private void writeDeviceNameEx(String deviceName) {
        DeviceNameCommand command = new DeviceNameCommand(deviceName);

        if (!characteristicMap.containsKey((int) command.getCharacteristic())) {
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeDeviceName", SdkError.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("The mandatory characteristic 0x%02X of Generic access service is not implemented", command.getCharacteristic())));
            return;
        }

        addListener(command);

        // A write request that cannot be issued is reported as
        // ERROR_OPTIONAL_CHARACTERISTIC_NOT_IMPLEMENTED. Once it is issued,
        // command.writeDeviceName decides success, and only success notifies the extended delegate
        // with the requested name.
        if (WriteCharacteristic(command)) {
            if (!command.writeDeviceName()) {
                WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeDeviceName", command.getLastError(), null));
            } else {
                WelralinSdk.runCallback(() -> {
                    if (genericAccessServiceDelegate != null) {
                        genericAccessServiceDelegate.didServiceDeviceNameSet(deviceDescriptor, getType(), deviceName);
                    }
                });
            }
        } else {
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeDeviceName", SdkError.ERROR_OPTIONAL_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("Error writing Generic Access Service optional characteristic 0x%02X ", command.getCharacteristic())));
        }

        removeListener(command);
    }

    ///////////////////////////////
    // read appearance
    ///////////////////////////////

    public Appearance readAppearance() {
        // Same sequence as readDeviceName, except that a null Appearance from the command marks
        // failure; null is returned in every failure case.
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "readAppearance");
        Appearance response = null;
        Command command = new AppearanceCommand();

        if (!characteristicMap.containsKey((int) command.getCharacteristic())) {
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readAppearance", SdkError.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("The mandatory characteristic 0x%02X of Generic access service is not implemented", command.getCharacteristic())));
            return null;
        }

        addListener(command);

        if (ReadCharacteristic(command)) {
            response = ((AppearanceCommand) command).readAppearance();
            if (response == null) {
                WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readAppearance", command.getLastError(), null));
            }
        } else {
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readAppearance", SdkError.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("Error reading characteristic 0x%02X of Generic access service", command.getCharacteristic())));
        }

        removeListener(command);
        return response;
    }


    ///////////////////////////////
    // Set appearance
    ///////////////////////////////

    private static class AppearanceClass {
        Appearance appearance;

        AppearanceClass(Appearance a) {
            appearance = a;
        }
    }


    public boolean setAppearance(Appearance appearance) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "setAppearance");
        // No validation here, unlike writeDeviceName: any Appearance, including null, is wrapped
        // and queued, and true only means it was queued.
        AppearanceClass ap = new AppearanceClass(appearance);
        try {
            mwcQueue.put(ap);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    // Mirrors writeDeviceNameEx for the appearance characteristic; command.writeAppearance decides
    // success, which is reported through didServiceAppearanceSet with the requested value.
    private void setAppearanceEx(Appearance appearance) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "setAppearanceEx");

        AppearanceCommand command = new AppearanceCommand(appearance);

        if (!characteristicMap.containsKey((int) command.getCharacteristic())) {
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "setAppearance", SdkError.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("The mandatory characteristic 0x%02X of Generic access service is not implemented", command.getCharacteristic())));
            return;
        }

        addListener(command);

        if (WriteCharacteristic(command)) {
            if (!command.writeAppearance()) {
                WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "setAppearance", command.getLastError(), null));
            } else {
                WelralinSdk.runCallback(() -> {
                    if (genericAccessServiceDelegate != null) {
                        genericAccessServiceDelegate.didServiceAppearanceSet(deviceDescriptor, getType(), appearance);
                    }
                });
            }
        } else {
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "setAppearance", SdkError.ERROR_OPTIONAL_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("Error writing Generic Access Service characteristic 0x%02X ", command.getCharacteristic())));
        }

        removeListener(command);
    }

    ///////////////////////////////////////////
    // Read Peripheral Preferred Parameters
    ///////////////////////////////////////////

    public PeripheralPreferredConnectionParameters readPeripheralPreferredConnectionParameters() {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "readPeripheralPreferredConnectionParameters");
        PeripheralPreferredConnectionParameters response = null;
        Command command = new PeripheralPreferredConnectionParametersCommand();
        // Treated as optional, so absence is reported as
        // ERROR_OPTIONAL_CHARACTERISTIC_NOT_IMPLEMENTED. The method returns null on absence, on a
        // request that was not issued, and on a null result from the command.
        if (!characteristicMap.containsKey((int) command.getCharacteristic())) {
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readPeripheralPreferredConnectionParameters", SdkError.ERROR_OPTIONAL_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("The optional characteristic 0x%02X of Generic access service is not implemented", command.getCharacteristic())));
            return null;
        }

        addListener(command);

        if (ReadCharacteristic(command)) {
            response = ((PeripheralPreferredConnectionParametersCommand) command).readData();
            if (response == null) {
                WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readPeripheralPreferredConnectionParameters", command.getLastError(), null));
            }
        } else {
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readPeripheralPreferredConnectionParameters", SdkError.ERROR_OPTIONAL_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("Error reading characteristic 0x%02X of Generic access service", command.getCharacteristic())));
        }
        removeListener(command);
        return response;
    }

    ///////////////////////////////////////////
    // Read Central Address Resolution Support
    ///////////////////////////////////////////

    public Boolean readCentralAddressResolutionSupport() {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "readCentralAddressResolutionSupport");
        Boolean response = null;
        Command command = new CentralAddressResolutionSupportCommand();
        // The result has three states: false when the characteristic is absent, null when the read
        // is not issued or the command yields no value, and otherwise the device's value.
        if (!characteristicMap.containsKey((int) command.getCharacteristic())) {
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readCentralAddressResolutionSupport", SdkError.ERROR_OPTIONAL_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("The optional characteristic 0x%02X of Generic access service is not implemented", command.getCharacteristic())));
            return false;
        }

        addListener(command);

        if (ReadCharacteristic(command)) {
            response = ((CentralAddressResolutionSupportCommand) command).readData();
            if (response == null) {
                WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readCentralAddressResolutionSupport", command.getLastError(), null));
            }
        } else {
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readCentralAddressResolutionSupport", SdkError.ERROR_OPTIONAL_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("Error reading characteristic 0x%02X of Generic access service", command.getCharacteristic())));
        }
        removeListener(command);
        return response;
    }

    ///////////////////////////////////////////
    //  Resolvable Private Address Only
    ///////////////////////////////////////////

    public boolean readResolvablePrivateAddressOnly() {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "readResolvablePrivateAddressOnly");
        Boolean response = null;
        Command command = new ResolvablePrivateAddressOnlyCommand();
        // Absence returns false before any listener is registered. A device value of false gives
        // the same result, so only the error callbacks tell the cases apart.
        if (!characteristicMap.containsKey((int) command.getCharacteristic())) {
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readResolvablePrivateAddressOnly", SdkError.ERROR_OPTIONAL_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("The optional characteristic 0x%02X of Generic access service is not implemented", command.getCharacteristic())));
            return false;
        }

        addListener(command);

        if (ReadCharacteristic(command)) {
            response = ((ResolvablePrivateAddressOnlyCommand) command).readData();
            if (response == null) {
                WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readResolvablePrivateAddressOnly", command.getLastError(), null));
            }
        } else {
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readResolvablePrivateAddressOnly", SdkError.ERROR_OPTIONAL_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("Error reading characteristic 0x%02X of Generic access service", command.getCharacteristic())));
        }
        removeListener(command);
        // A failed read leaves no value; report it as false
        return response != null && response;
    }

    /////
    // Basic Read and Write methods
    /////

    private boolean ReadCharacteristic(Command command) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "ReadCharacteristic: " + BluetoothUtils.shortToHexString(command.getCharacteristic()));

        // The boolean only says whether Android accepted the read request; the value arrives later
        // through onCharacteristicRead. Callers check characteristicMap first, so this lookup
        // finds the characteristic.
        return connectedGatt.readCharacteristic(characteristicMap.get((int) command.getCharacteristic()));
    }

    private boolean WriteCharacteristic(Command command) {
        WelralinSdk.sdkLog(Log.INFO, Tag, "WriteCharacteristic: " + BluetoothUtils.shortToHexString(command.getCharacteristic()) + " value: " + command.getHex());

        BluetoothGattCharacteristic characteristic = characteristicMap.get((int) command.getCharacteristic());
        // The command copies its encoded value into the characteristic before the write is
        // requested; swapping these two steps would send whatever value the characteristic held
        // before.
        command.setValue(characteristic);
        return connectedGatt.writeCharacteristic(characteristic);
    }

    ///////////////////////////////
    // All call back.
    ///////////////////////////////


    @Override
    BluetoothGattCallback getGattCallBack() {
        // Each GATT event first goes to the matching BaseService handler; only then does this
        // service add its writer handling or logging.
        return new BluetoothGattCallback() {

            // Connection / Disconnection
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                GenericAccessService.this.actOnConnectionStateChange(gatt, status, newState);
                // On disconnect the running writer is stopped and a new, unstarted writer and
                // thread are prepared, so the next onServicesDiscovered can start a fresh thread;
                // join first waits for writes queued ahead of the StopObject.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    WelralinSdk.runCallback(() -> {
                        if (isWriterStarted) {
                            writer.terminate();
                            try {
                                threadWriter.join();
                                WelralinSdk.sdkLog(Log.DEBUG, Tag, "Thread terminated");
                                writer = getTheWriter();
                                threadWriter = new Thread(writer);
                            } catch (InterruptedException e) {
                            }
                        }
                    });
                }
            }

            // Services
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                GenericAccessService.this.actOnServicesDiscovered(gatt, status, UUID_GENERIC_ACCESS_SERVICE);

                // Starts the thread only after the base handler has marked the service connected
                // and only if the thread is not already running, so repeated discovery events do
                // not start it twice.
                if (serviceStatus.compare(ServiceStatus.CONNECTED) && !threadWriter.isAlive()) {
                    threadWriter.start();
                    WelralinSdk.sdkLog(Log.DEBUG, Tag, "THREAD is started");
                }
            }

            // Characteristic
            // clients for reading the char

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                GenericAccessService.this.actOnCharacteristicWrite(characteristic, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                GenericAccessService.this.actOnCharacteristicRead(characteristic, status);
            }

            // clients for receiving the notify
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                GenericAccessService.this.actOnCharacteristicChanged(characteristic);
                // The new value is logged only after the base handler has processed the
                // notification.
                WelralinSdk.sdkLog(Log.DEBUG, Tag, "onCharacteristicChanged: " + BluetoothUtils.byteArrayToHexString(characteristic.getValue()));

            }

        };
    }
}
