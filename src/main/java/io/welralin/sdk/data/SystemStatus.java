/*
 * Holds the device status flags decoded from a four-byte status payload, and carries them between
 * Android components as a Parcelable. The byte-array constructor takes each flag from a single
 * bit. The Parcel constructor and writeToParcel move all 23 flags as one byte each, in one fixed
 * order. The no-argument constructor leaves every flag false.
 */
package io.welralin.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SystemStatus implements Parcelable {

    public boolean batteryReadingActive = false;
    public boolean hasNandMemoryModule = false;
    public boolean SPIM2Comfigured = false;
    public boolean SPIM1Configured = false;
    public boolean SPIS0Configured = false;
    public boolean dataLoggerActive = false;
    public boolean batteryLevelUnderThreshold = false;
    public boolean coreInChangingMode = false;
    public boolean samplingReady = false;
    public boolean fileTableBuilt = false;
    public boolean listeningToEventChannel = false;
    public boolean listeningToChannel2 = false;
    public boolean listeningToChannel1 = false;
    public boolean listeningToChannel0 = false;
    public boolean coreConnectedViaBle = false;
    public boolean AD7Enabled = false;
    public boolean AD6Enabled = false;
    public boolean AD5Enabled = false;
    public boolean AD4Enabled = false;
    public boolean AD3Enabled = false;
    public boolean AD2Enabled = false;
    public boolean AD1Enabled = false;
    public boolean AD0Enabled = false;

    public SystemStatus() {
    }


    /**
     * Reads bytes[0] to bytes[3], so an array shorter than four bytes throws
     * ArrayIndexOutOfBoundsException. Example: bytes[0] = 0x05 sets coreInChangingMode (bit 0) and
     * dataLoggerActive (bit 2), and leaves the other bytes[0] flags false.
     */
    public SystemStatus(byte[] bytes) {
        coreInChangingMode = (bytes[0] & 0x01) == 1; //Core in Changing Mode
        batteryLevelUnderThreshold = ((bytes[0] >> 1) & 0x01) == 1; //bit 1
        dataLoggerActive = ((bytes[0] >> 2) & 0x01) == 1; //bit 2
        SPIS0Configured = ((bytes[0] >> 3) & 0x01) == 1; //bit 3
        SPIM1Configured = ((bytes[0] >> 4) & 0x01) == 1; //bit 4
        SPIM2Comfigured = ((bytes[0] >> 5) & 0x01) == 1; //bit 5
        hasNandMemoryModule = ((bytes[0] >> 6) & 0x01) == 1; //bit 6
        // The byte is sign-extended to int before the shift, but masking with 0x01 still isolates
        // bit 7. For 0x80 (-128), this gives 1.
        batteryReadingActive = ((bytes[0] >> 7) & 0x01) == 1; //bit 7
        // Only bits 0 and 1 of bytes[1] are read. The remaining six bits are ignored.
        samplingReady = (bytes[1] & 0x01) == 1; // is bit 0 1
        fileTableBuilt = ((bytes[1] >> 1) & 0x01) == 1; // is bit 1 1
        // bytes[2] uses bits 0 to 4, and bits 5 to 7 are ignored.
        coreConnectedViaBle = (bytes[2] & 0x01) == 1; // is Bit 0 1
        listeningToChannel0 = ((bytes[2] >> 1) & 0x01) == 1;//bit 1
        listeningToChannel1 = ((bytes[2] >> 2) & 0x01) == 1;//bit 2
        listeningToChannel2 = ((bytes[2] >> 3) & 0x01) == 1;//bit 3
        listeningToEventChannel = ((bytes[2] >> 4) & 0x01) == 1;//bit 4
        // In bytes[3], bit n sets ADnEnabled. For example, 0x81 enables AD0 and AD7 only.
        AD0Enabled = (bytes[3] & 0x01) == 1; // is bit 0 1
        AD1Enabled = ((bytes[3] >> 1) & 0x01) == 1; // is bit 1 1
        AD2Enabled = ((bytes[3] >> 2) & 0x01) == 1; // is bit 2 1
        AD3Enabled = ((bytes[3] >> 3) & 0x01) == 1; // is bit 3 1
        AD4Enabled = ((bytes[3] >> 4) & 0x01) == 1; // is bit 4 1
        AD5Enabled = ((bytes[3] >> 5) & 0x01) == 1; // is bit 5 1
        AD6Enabled = ((bytes[3] >> 6) & 0x01) == 1; // is bit 6 1
        AD7Enabled = ((bytes[3] >> 7) & 0x01) == 1; // is bit 7 1
    }

    /**
     * Reads in exactly the order writeToParcel writes. If one side is reordered without the other,
     * flags land on the wrong fields. Any nonzero byte reads as true.
     */
    public SystemStatus(Parcel in) {
        batteryReadingActive = in.readByte() != 0;
        hasNandMemoryModule = in.readByte() != 0;
        SPIM2Comfigured = in.readByte() != 0;
        SPIM1Configured = in.readByte() != 0;
        SPIS0Configured = in.readByte() != 0;
        dataLoggerActive = in.readByte() != 0;
        batteryLevelUnderThreshold = in.readByte() != 0;
        coreInChangingMode = in.readByte() != 0;
        samplingReady = in.readByte() != 0;
        fileTableBuilt = in.readByte() != 0;
        listeningToEventChannel = in.readByte() != 0;
        listeningToChannel2 = in.readByte() != 0;
        listeningToChannel1 = in.readByte() != 0;
        listeningToChannel0 = in.readByte() != 0;
        coreConnectedViaBle = in.readByte() != 0;
        AD7Enabled = in.readByte() != 0;
        AD6Enabled = in.readByte() != 0;
        AD5Enabled = in.readByte() != 0;
        AD4Enabled = in.readByte() != 0;
        AD3Enabled = in.readByte() != 0;
        AD2Enabled = in.readByte() != 0;
        AD1Enabled = in.readByte() != 0;
        AD0Enabled = in.readByte() != 0;
    }

    /**
     * Parcelable requires this factory to rebuild instances, and it delegates to the Parcel
     * constructor.
     */
    public static final Creator<SystemStatus> CREATOR = new Creator<SystemStatus>() {
        @Override
        public SystemStatus createFromParcel(Parcel in) {
            return new SystemStatus(in);
        }

        @Override
        public SystemStatus[] newArray(int size) {
            return new SystemStatus[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes 23 bytes, each 1 or 0, in the order the Parcel constructor reads them. The flags
     * argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (batteryReadingActive ? 1 : 0));
        dest.writeByte((byte) (hasNandMemoryModule ? 1 : 0));
        dest.writeByte((byte) (SPIM2Comfigured ? 1 : 0));
        dest.writeByte((byte) (SPIM1Configured ? 1 : 0));
        dest.writeByte((byte) (SPIS0Configured ? 1 : 0));
        dest.writeByte((byte) (dataLoggerActive ? 1 : 0));
        dest.writeByte((byte) (batteryLevelUnderThreshold ? 1 : 0));
        dest.writeByte((byte) (coreInChangingMode ? 1 : 0));
        dest.writeByte((byte) (samplingReady ? 1 : 0));
        dest.writeByte((byte) (fileTableBuilt ? 1 : 0));
        dest.writeByte((byte) (listeningToEventChannel ? 1 : 0));
        dest.writeByte((byte) (listeningToChannel2 ? 1 : 0));
        dest.writeByte((byte) (listeningToChannel1 ? 1 : 0));
        dest.writeByte((byte) (listeningToChannel0 ? 1 : 0));
        dest.writeByte((byte) (coreConnectedViaBle ? 1 : 0));
        dest.writeByte((byte) (AD7Enabled ? 1 : 0));
        dest.writeByte((byte) (AD6Enabled ? 1 : 0));
        dest.writeByte((byte) (AD5Enabled ? 1 : 0));
        dest.writeByte((byte) (AD4Enabled ? 1 : 0));
        dest.writeByte((byte) (AD3Enabled ? 1 : 0));
        dest.writeByte((byte) (AD2Enabled ? 1 : 0));
        dest.writeByte((byte) (AD1Enabled ? 1 : 0));
        dest.writeByte((byte) (AD0Enabled ? 1 : 0));
    }
}
