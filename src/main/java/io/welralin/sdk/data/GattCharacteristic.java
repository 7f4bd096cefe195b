/*
 * Turns a received Android characteristic into an item for the SDK's queue. The constructor copies
 * the UUID, properties, permissions and value bytes and keeps the GATT status, and asComplexObject
 * hands back the instance itself.
 */
package io.welralin.sdk.data;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import io.welralin.sdk.interfaces.IQueueableComplexObject;

/**
 * A snapshot of a characteristic and the GATT status it came with, queued for a waiting command.
 * The value is copied, since Android reuses the source characteristic for later events.
 */
public class GattCharacteristic extends BluetoothGattCharacteristic implements IQueueableComplexObject {
    private final int status;

    public GattCharacteristic(BluetoothGattCharacteristic characteristic, int status) {
        super(characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());
        byte[] value = characteristic.getValue();
        // A null source value leaves the snapshot's value unset, so getValue on the snapshot also
        // returns null.
        if (value != null) {
            setValue(value.clone());
        }
        this.status = status;
    }

    /**
     * For callers that have no status to pass, the status is recorded as GATT_SUCCESS.
     */
    public GattCharacteristic(BluetoothGattCharacteristic characteristic) {
        this(characteristic, BluetoothGatt.GATT_SUCCESS);
    }

    public int getStatus() {
        return status;
    }

    @Override
    public IQueueableComplexObject asComplexObject() {
        // The snapshot is its own complex object, so whatever takes it from the queue gets the
        // characteristic itself.
        return this;
    }
}
