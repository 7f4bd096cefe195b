/*
 * Carries the six short values of a device self-test command, namely command, LED colour, blink
 * count, on and off times and a reset value. It also holds channel-style settings and lets the
 * whole set cross an Android Parcel. The public constructor sets the flags to enabled, transmit
 * over BLE and no local logging, with protocol H20. The setters can change those afterwards.
 */
package io.welralin.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import io.welralin.sdk.enums.ProtocolType;

public class SmokeTestPayload implements Parcelable {

    /**
     * These six fields have no setters in this class; they are assigned by the constructor or the
     * parcel and read through the return-prefixed getters.
     */
    short command;
    short ledColor;
    short blinkCount;
    short onTime;
    short offTime;
    short reset;

    private short channel;
    private ProtocolType protocol;
    private boolean enabled;
    private boolean transmitViaBle;
    private boolean logToLocalMemory;


    public SmokeTestPayload(short command, short ledColor, short blinkCount, short onTime, short offTime, short reset) {

        this.command = command;
        this.ledColor = ledColor;
        this.blinkCount = blinkCount;
        this.onTime = onTime;
        this.offTime = offTime;
        this.reset = reset;

        // The flags and protocol get fixed defaults because the constructor takes no arguments for
        // them.
        this.enabled = true;
        this.transmitViaBle = true;
        this.logToLocalMemory = false;
        this.protocol = ProtocolType.H20;
    }

    /**
     * Reads the fields in writeToParcel's order, so change both together.
     */
    private SmokeTestPayload(Parcel in) {
        enabled = in.readByte() != 0;
        transmitViaBle = in.readByte() != 0;
        logToLocalMemory = in.readByte() != 0;
        // Shorts travel as ints and are narrowed back on read.
        command = (short) in.readInt();
        ledColor = (short) in.readInt();
        blinkCount = (short) in.readInt();
        onTime = (short) in.readInt();
        offTime = (short) in.readInt();
        reset = (short) in.readInt();
        channel = (short) in.readInt();
        // The protocol comes last and uses Java serialization through readSerializable, mirroring
        // writeSerializable.
        protocol = (ProtocolType) in.readSerializable();
    }

    public static final Creator<SmokeTestPayload> CREATOR = new Creator<SmokeTestPayload>() {
        @Override
        public SmokeTestPayload createFromParcel(Parcel in) {
            return new SmokeTestPayload(in);
        }

        @Override
        public SmokeTestPayload[] newArray(int size) {
            return new SmokeTestPayload[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (transmitViaBle ? 1 : 0));
        dest.writeByte((byte) (logToLocalMemory ? 1 : 0));
        dest.writeInt(command);
        dest.writeInt(ledColor);
        dest.writeInt(blinkCount);
        dest.writeInt(onTime);
        dest.writeInt(offTime);
        dest.writeInt(reset);
        dest.writeInt(channel);
        dest.writeSerializable(protocol);
    }

    public short returnCommand() {
        return command;
    }

    public short returnLedColor() {
        return ledColor;
    }

    public short returnBlinkCount() {
        return blinkCount;
    }

    public short returnOnTime() {
        return onTime;
    }

    public short returnOffTime() {
        return offTime;
    }

    public short returnReset() {
        return reset;
    }


    /**
     * Setters exist only for the protocol and flags; the six command values are fixed once
     * constructed.
     */
    public void setProtocol(ProtocolType protocol) {
        this.protocol = protocol;
    }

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


    /**
     * Autoboxed from a primitive, so never null.
     */
    public Boolean getEnabled() {
        return this.enabled;
    }


    public short getChannel() {
        return channel;
    }
}
