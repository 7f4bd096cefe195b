/*
 * Registers the standard Generic Attribute UUID and name with BaseService and forwards only
 * connection-state and discovery events to its shared handlers; every other GATT event falls
 * through to BluetoothGattCallback's empty defaults.
 */
package io.welralin.sdk.services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Handler;
import android.util.Log;

import io.welralin.sdk.DeviceDescriptor;
import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.enums.ServiceType;
import io.welralin.sdk.interfaces.IBundleServiceCallback;

import java.io.Serializable;
import java.util.UUID;

/**
 * Exposes the Generic Attribute service with no writer thread; its GATT callback only drives the
 * service lifecycle.
 */
public class GenericAttributeService extends BaseService implements Serializable {

    ///////////////////////////
    // Attributes
    ///////////////////////////

    private final UUID UUID_GENERIC_ATTRIBUTE_SERVICE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");

    // Constructor
    public GenericAttributeService(DeviceDescriptor deviceDescriptor, Handler handler, IBundleServiceCallback delegate) {
        super(deviceDescriptor);

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "ctor");

        serviceName = "Generic Attribute Service";
        // Only the descriptor goes to the base constructor; the delegate is kept as the base
        // service's bundle callback.
        bundle = delegate;
        serviceUuid = UUID_GENERIC_ATTRIBUTE_SERVICE;
    }

    /**
     * Both writer hooks do nothing, since this service queues no writes.
     */
    @Override
    protected void setOptionalWriter(boolean force) {
    }

    @Override
    protected void deleteOptionalWriter() {
    }

    @Override
    public ServiceType getType() {
        return ServiceType.GENERIC_ATTRIBUTE_SERVICE;
    }

    ///////////////////////////////
    // All call back.
    ///////////////////////////////

    @Override
    BluetoothGattCallback getGattCallBack() {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                actOnConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Discovery is matched against this service's own UUID.
                actOnServicesDiscovered(gatt, status, UUID_GENERIC_ATTRIBUTE_SERVICE);
            }
        };
    }
}
