/*
 * Wraps a single DeviceAspect so it can pass through an Android Parcel as one byte. That byte is
 * written from getValue and read back through DeviceAspect.valueOf.
 */
package io.welralin.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import io.welralin.sdk.enums.DeviceAspect;

public class ManufacturerData implements Parcelable {

    private DeviceAspect deviceAspect;

    /**
     * With no argument, the aspect starts as UNKNOWN rather than null.
     */
    public ManufacturerData() {
        deviceAspect = DeviceAspect.UNKNOWN;
    }

    public ManufacturerData(DeviceAspect deviceAspect) {
        this.deviceAspect = deviceAspect;
    }

    public static final Parcelable.Creator<ManufacturerData> CREATOR = new Parcelable.Creator<ManufacturerData>() {
        @Override
        public ManufacturerData createFromParcel(Parcel in) {
            return new ManufacturerData(in);
        }

        @Override
        public ManufacturerData[] newArray(int size) {
            return new ManufacturerData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    private ManufacturerData(Parcel in) {
        // Reads the one byte that writeToParcel writes.
        deviceAspect = DeviceAspect.valueOf(in.readByte());
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) deviceAspect.getValue());
    }

    public void setDeviceAspect(DeviceAspect deviceAspect) {
        this.deviceAspect = deviceAspect;
    }

    public DeviceAspect getDeviceAspect() {
        return this.deviceAspect;
    }
}
