/*
 * Holds one sensor channel's configuration, meaning protocol, sampling period, channel number and
 * three on/off flags. It moves that configuration between a compact device byte form and an
 * Android Parcel. The byte-array constructor decodes the packed flags using the same bit positions
 * that channelBooleans2Byte encodes, so flags read from the device re-encode unchanged.
 */
package io.welralin.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import io.welralin.sdk.enums.ProtocolType;

public class ChannelSettings implements Parcelable {
    private ProtocolType protocol = ProtocolType.H20; //uint8
    private short samplingPeriod;     // uint8
    private short channel;
    private boolean enabled = true;
    private boolean transmitViaBle = true;
    private boolean logToLocalMemory = false;

    public ChannelSettings(short channel, short samplingPeriod, ProtocolType protocolType, boolean enabled, boolean transmitViaBle, boolean logToLocalMemory) {
        this.channel = channel;
        this.samplingPeriod = samplingPeriod;
        this.protocol = protocolType;
        this.enabled = enabled;
        this.transmitViaBle = transmitViaBle;
        this.logToLocalMemory = logToLocalMemory;
    }

    /**
     * Expects at least three bytes: value[0] is the sampling period, value[1] the protocol code
     * and value[2] the flag bits. A shorter array throws ArrayIndexOutOfBoundsException.
     */
    public ChannelSettings(byte[] value){
        this.protocol = ProtocolType.get(value[1]);
        // Masking with 0xFF reads the byte as unsigned, so a raw byte of -56 becomes a period of
        // 200 instead of a negative one.
        this.samplingPeriod = (short)(value[0] & 0xFF);
        // Bit 0 is enabled, bit 2 is logToLocalMemory and bit 3 is transmitViaBle; bit 1 is not
        // read.
        this.enabled = ((value[2] & 0x01) == 0x01);
        this.transmitViaBle= (((value[2] >> 3) & 0x01) == 0x01);
        this.logToLocalMemory = (((value[2] >> 2) & 0x01) == 0x01);
    }

    public static final Parcelable.Creator<ChannelSettings> CREATOR = new Parcelable.Creator<ChannelSettings>() {
        @Override
        public ChannelSettings createFromParcel(Parcel in) {
            return new ChannelSettings(in);
        }

        @Override
        public ChannelSettings[] newArray(int size) {
            return new ChannelSettings[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Reads the fields in the order writeToParcel writes them. Reorder both together.
     */
    private ChannelSettings(Parcel in) {
        enabled = in.readByte() != 0;
        transmitViaBle = in.readByte() != 0;
        logToLocalMemory = in.readByte() != 0;
        protocol = (ProtocolType) in.readSerializable();
        // Sampling period and channel travel as ints and are narrowed back to short here.
        samplingPeriod = (short) in.readInt();
        channel = (short) in.readInt();
    }


    public void writeToParcel(Parcel dest, int flags) {

        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (transmitViaBle ? 1 : 0));
        dest.writeByte((byte) (logToLocalMemory ? 1 : 0));
        dest.writeSerializable(protocol);
        dest.writeInt(samplingPeriod);
        dest.writeInt(channel);
    }

    public void setProtocol(ProtocolType protocol) {
        this.protocol = protocol;
    }
    public void setSamplingPeriod(short samplingPeriod){ this.samplingPeriod = samplingPeriod; }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public void setTransmitViaBle(boolean transmitViaBle) {
        this.transmitViaBle = transmitViaBle;
    }
    public void setLogToLocalMemory(boolean logToLocalMemory) {
        this.logToLocalMemory = logToLocalMemory;
    }

    public ProtocolType getProtocol() {
        return protocol;
    }
    public short getSamplingPeriod(){ return this.samplingPeriod; }

    /**
     * Returns a Boolean autoboxed from a primitive field, so it is never null.
     */
    public Boolean getEnabled() {
        return this.enabled;
    }
    public Boolean getTransmitViaBle() {
        return this.transmitViaBle;
    }
    public Boolean getLogToLocalMemory() {
        return this.logToLocalMemory;
    }

    /**
     * Packs the flags into the bits the byte constructor reads: transmitViaBle counts 8,
     * logToLocalMemory 4 and enabled 1. All three true gives 13 (0x0D), and enabled alone gives 1.
     */
    public byte channelBooleans2Byte(){ return (byte) (( (transmitViaBle? 1 : 0) * 8 ) + ( (logToLocalMemory? 1 : 0) * 4 ) + (enabled? 1 : 0)); }

    public short getChannel(){ return channel; }
}
