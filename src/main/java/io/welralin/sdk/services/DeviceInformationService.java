/*
 * Reads the four Device Information strings (manufacturer name, hardware revision, firmware
 * revision and serial number) from a connected Bluetooth LE peripheral, building on BaseService.
 * Each public read creates a command object and checks that its characteristic was discovered in
 * characteristicMap. It then registers the command as a listener, starts a GATT read through
 * connectedGatt, takes the decoded string from the command and unregisters it. Failures go to
 * serviceDelegate through WelralinSdk.runCallback instead of throwing. getGattCallBack supplies
 * the callback that routes GATT events into BaseService's act handlers, with service discovery
 * tied to this service's UUID.
 */
package io.welralin.sdk.services;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import io.welralin.sdk.DeviceDescriptor;
import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.commands.Command;
import io.welralin.sdk.commands.FirmwareRevisionCommand;
import io.welralin.sdk.commands.HardwareRevisionCommand;
import io.welralin.sdk.commands.ManufacturerNameCommand;
import io.welralin.sdk.commands.SerialNumberCommand;
import io.welralin.sdk.data.BundleObject;
import io.welralin.sdk.enums.SdkError;
import io.welralin.sdk.enums.ServiceType;
import io.welralin.sdk.utils.BluetoothUtils;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

/**
 * Suppresses lint for the Bluetooth permission checks on the GATT calls and for the String.format
 * calls that build hex messages without a Locale.
 */
@SuppressLint({"MissingPermission", "DefaultLocale"})
public class DeviceInformationService extends BaseService implements Serializable {

    // The 16-bit Device Information Service id 0x180A expanded with the Bluetooth base UUID; used
    // both as serviceUuid and as the service sought in onServicesDiscovered.
    private final UUID UUID_DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    /**
     * Constructor
     * @param deviceMac MAC address of the device (11:22:33:44:55:66)
     */
    public DeviceInformationService(String deviceMac) {
        // The two constructors differ only in what reaches the base class; both then set the same
        // name and UUID.
        super(deviceMac);

        WelralinSdk.sdkLog( Log.DEBUG, Tag,"ctor");

        // Assigned after super returns, so code that runs inside the base constructor still sees
        // the base class's values for these fields, not these.
        serviceName = "Device Information Service";
        serviceUuid = UUID_DEVICE_INFORMATION_SERVICE;
    }

    /**
     * Constructor
     * @param deviceDescriptor descriptor of used device
     * @param bundleQueue queue in which to post bundles to be sent to client
     */
    public DeviceInformationService(
            DeviceDescriptor deviceDescriptor,
            BlockingQueue<BundleObject> bundleQueue)
    {
        super(deviceDescriptor, bundleQueue);

        WelralinSdk.sdkLog( Log.DEBUG, Tag,"ctor");

        serviceName = "Device Information Service";
        serviceUuid = UUID_DEVICE_INFORMATION_SERVICE;
    }

    @Override
    public ServiceType getType() {
        // Passed as the service type in every didServiceError report below.
        return ServiceType.DEVICE_INFORMATION_SERVICE;
    }

    //This service has no optional characteristics.
    @Override
    protected void setOptionalWriter(boolean initial) {
    }

    /**
     * No optional characteristics in this service
     */
    @Override
    protected void deleteOptionalWriter(){
    }

    /**
     * Unblocking API to synchronously read the device manufacturer's name and return it as a string.
     *
     * @return On success - String containing the device manufacturers's name
     *         On error - Null string
     */
    public String readManufacturerName() {
        WelralinSdk.sdkLog( Log.DEBUG, Tag,"readManufacturerName");

        String res = null;

        ManufacturerNameCommand command = new ManufacturerNameCommand();

        // The cast boxes the key as an Integer; a boxed Short would never equal an Integer key, so
        // containsKey would always be false.
        if (characteristicMap.containsKey((int)command.getCharacteristic())) {
            // Registered before the read is started and removed afterwards, so the command is in
            // place for the whole read.
            addListener(command);
            // A false result means the read could not be started. It is reported as
            // ERROR_CHARACTERISTIC_NOT_IMPLEMENTED with the id in hex: %02X pads to two digits, so
            // 0x5 prints as "0x05" and 0x2A as "0x2A".
            if (ReadCharacteristic(command)) {
                res = command.readManufacturerName();
                // An empty value counts as a failure and is reported with the command's own last
                // error and no message, but the empty string, not null, is still returned.
                if (res.isEmpty())
                    WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, this.getType(), serviceName, "readManufacturerName", command.getLastError(), null));
            }
            else
                WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, this.getType(), serviceName, "readManufacturerName",
                        SdkError.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("Error reading Device Information Service characteristic 0x%02X ", command.getCharacteristic())));

            // Runs on both the success and the failure branch, so no command stays registered for
            // later reads.
            removeListener(command);
        }
        else {
            // Taken when discovery did not yield this characteristic; no listener is added and no
            // GATT request is made.
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, this.getType(), serviceName, "readManufacturerName",
                    SdkError.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("The mandatory characteristic 0x%02X of Device Information Service is not implemented", command.getCharacteristic())));
        }

    // Null when the characteristic is missing or the read could not start; empty string when the
    // value came back empty.
    return res;
    }

    /**
     * Unblocking API to synchronously read the device hardware revision's and return it as a string.
     *
     * @return On success - String containing the device hardware revision
     *         On error - Null string
     */
    public String readHardwareRevision() {
        WelralinSdk.sdkLog( Log.DEBUG, Tag,"readHardwareRevision");

        String res = null;
        HardwareRevisionCommand command = new HardwareRevisionCommand();

        // Same check, register, read, report and unregister sequence as readManufacturerName, with
        // "readHardwareRevision" as the method name in every error report.
        if (characteristicMap.containsKey((int)command.getCharacteristic()))
        {
            addListener(command);
            if (ReadCharacteristic(command))
            {
                res = command.readHardwareRevision();
                if (res.isEmpty())
                    WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, this.getType(), serviceName, "readHardwareRevision", command.getLastError(), null));
            }
            else
                WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, this.getType(), serviceName, "readHardwareRevision",
                        SdkError.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("Error reading Device Information Service characteristic 0x%02X ", command.getCharacteristic())));

            // Always unregistered, whether or not the read started.
            removeListener(command);
        }
        else {
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, this.getType(), serviceName, "readHardwareRevision",
                    SdkError.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("The mandatory characteristic 0x%02X of Device Information Service is not implemented", command.getCharacteristic())));
        }
        // Null on either error path, empty on an empty value.
        return res;
    }

    /**
     * Unblocking API to synchronously read the device firmware revision's and return it as a string.
     *
     * @return On success - String containing the device firmware revision's
     *         On error - Null string
     */
    public String readFirmwareRevision() {
        WelralinSdk.sdkLog( Log.DEBUG, Tag,"readFirmwareRevision");

        String res = null;
        FirmwareRevisionCommand command = new FirmwareRevisionCommand();

        // Same sequence again for the firmware revision characteristic.
        if (characteristicMap.containsKey((int)command.getCharacteristic())) {
            addListener(command);
            if (ReadCharacteristic(command))
            {
                res = command.readFirmwareRevision();
                if (res.isEmpty())
                    WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, this.getType(), serviceName, "readFirmwareRevision", command.getLastError(), null));
            }
            else
                WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, this.getType(), serviceName, "readFirmwareRevision",
                        SdkError.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("Error reading Device Information Service characteristic 0x%02X ", command.getCharacteristic())));

            // Unregistered on both branches.
            removeListener(command);
        }
        else {
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, this.getType(), serviceName, "readFirmwareRevision",
                    SdkError.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("The mandatory characteristic 0x%02X of Device Information Service is not implemented", command.getCharacteristic())));
        }
        return res;
    }

    /**
     * Unblocking API to synchronously read the device serial number and return it as a string.
     *
     * @return On success - String containing the device serial number
     *         On error - Null string
     */
    public String readSerialNumber() {
        WelralinSdk.sdkLog( Log.DEBUG, Tag,"readSerialNumber");

        String res = null;
        SerialNumberCommand command = new SerialNumberCommand();

        // Same sequence for the serial number characteristic; a missing entry returns null without
        // touching the GATT connection.
        if (characteristicMap.containsKey((int)command.getCharacteristic())) {
            addListener(command);
            if (ReadCharacteristic(command))
            {
                res = command.readSerialNumber();
                if (res.isEmpty())
                    WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, this.getType(), serviceName, "readSerialNumber", command.getLastError(), null));
            }
            else
                WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, this.getType(), serviceName, "readSerialNumber",
                        SdkError.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("Error reading Device Information Service characteristic 0x%02X ", command.getCharacteristic())));

            // Unregistered on both branches, as in the other readers.
            removeListener(command);
        }
        else {
            WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, this.getType(), serviceName, "readSerialNumber",
                    SdkError.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, String.format("The mandatory characteristic 0x%02X of Device Information Service is not implemented", command.getCharacteristic())));
        }
        return res;
    }

    /**
     * Unblocking API to read a device command characteristic.
     *
     * @return
     *         On success - True if read operation is started successfully
     *         On error - False
     */
    private boolean ReadCharacteristic(Command command) {
        // Logs the characteristic id as hex before issuing the request.
        WelralinSdk.sdkLog( Log.DEBUG, Tag,"ReadCharacteristic: " + BluetoothUtils.shortToHexString(command.getCharacteristic()));
        // Callers check the map first, so get finds an entry here. readCharacteristic returns
        // false when Android cannot start the request, for example while another GATT operation is
        // still pending.
        return connectedGatt.readCharacteristic(characteristicMap.get((int)command.getCharacteristic()));
    }

    /**
     *
     * Callback forwarding the GATT events to this service's handlers.
     *
     * @return A BluetoothGattCallback created by the eSDK to support SDK operation
     */
    @Override
    BluetoothGattCallback getGattCallBack() {
        // A new anonymous callback is built on each call. Android runs its methods on a Binder
        // thread, not the caller's thread.
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                actOnConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Passes this service's UUID so the base handler looks up the Device Information
                // Service in the discovered services.
                actOnServicesDiscovered(gatt, status, UUID_DEVICE_INFORMATION_SERVICE);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
            {
                // Forwarded even though the readers above only issue reads.
                actOnCharacteristicWrite(characteristic, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Read completions for the requests started in ReadCharacteristic arrive here and
                // go to the base class's read handler.
                actOnCharacteristicRead(characteristic, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Forwards notifications and indications unchanged to the base handler.
                actOnCharacteristicChanged(characteristic);
            }
        };
    }
}
