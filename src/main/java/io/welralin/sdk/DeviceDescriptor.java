package io.welralin.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

import io.welralin.sdk.enums.DeviceAspect;

import java.io.Serializable;
import java.util.Objects;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;

@SuppressWarnings("unused")
@SuppressLint("MissingPermission")
public class DeviceDescriptor implements Serializable {

    //declare property of the DeviceDescriptor
    public transient BluetoothDevice device;
    /**
     * Transient, so device and scanRecord are null after deserialization.
     */
    public transient ScanRecord scanRecord;
    public DeviceAspect deviceAspect;
    public String deviceName;
    public String deviceMac;
    public String deviceCode;
    public int rssiAtScanTime;

    //hide default constructor
    protected DeviceDescriptor() { /*not allowed*/ }

    //create a device descriptor from a BluetoothDevice instance
    public DeviceDescriptor(BluetoothDevice device, ScanRecord rec, int rssi) {
        this.device = device;
        deviceName = this.device.getName();
        deviceMac =  this.device.getAddress();
        scanRecord = rec;
        deviceAspect = getDeviceAspectFrom(scanRecord);
        // With no advertised name, both the name and the code fall back to the MAC, so neither is
        // null.
        if (deviceName == null) {
            deviceName = deviceMac;
            deviceCode = deviceMac;
        } else {
            try {
                // Names shorter than 12 characters throw here and fall back to the MAC; a
                // 15-character name keeps its last 3 characters, and a 12-character name gives an
                // empty code.
                deviceCode = deviceName.substring(12);
            } catch (Exception ex) {
                deviceCode = deviceMac;
            }
        }
        rssiAtScanTime = rssi;
    }

    /**
     * Returns a String representation of a Device Descriptor
     *
     * @return String representation of a Device Descriptor
     */
    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        return deviceName + " / rssi:" + rssiAtScanTime;
    }

    /**
     * Checks if current {@link DeviceDescriptor} describes the same device as another one.
     *
     * @param other other {@link DeviceDescriptor} object
     * @return true if both {@link DeviceDescriptor} have the same MAC address and name
     */
    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;

        if (!DeviceDescriptor.class.isAssignableFrom(other.getClass()))
            return false;

        final DeviceDescriptor otherPD = (DeviceDescriptor) other;

        if (otherPD.deviceMac.compareTo(deviceMac) != 0)
            return false;

        return otherPD.deviceName.compareTo(deviceName) == 0;
    }

    /**
     * Hashes the MAC address and name that {@link #equals(Object)} compares, so equal descriptors
     * hash alike.
     *
     * @return hash of the MAC address and name
     */
    @Override
    public int hashCode() {
        return Objects.hash(deviceMac, deviceName);
    }

    /**
     * Obtain the RSSI value recorded for the current {@link DeviceDescriptor} at scan time.
     *
     * @return the RSSI value at scan time.
     */
    public int returnRSSI() {
        return rssiAtScanTime;
    }

    private DeviceAspect getDeviceAspectFrom(ScanRecord rec) {
        if (rec == null)
            return DeviceAspect.UNKNOWN;

        byte[] manufData = rec.getManufacturerSpecificData(Scanner.WELRALIN_BLUETOOTH_MANUFACTURER_ID);
        // Only the first byte is read; missing or empty data gives UNKNOWN.
        if (manufData == null || manufData.length < 1)
            return DeviceAspect.UNKNOWN;

        DeviceAspect da = DeviceAspect.valueOf(manufData[0]);
        // A null from valueOf means the first byte matched no aspect, which maps to CORE_STANDARD
        // rather than UNKNOWN.
        return da == null ?
                DeviceAspect.CORE_STANDARD :
                da;
    }
}
