/*
 * Holds the four values of a Bluetooth LE peripheral preferred connection parameters record in
 * their raw units and converts them to time on read. The two interval getters multiply by 1.25 and
 * the supervision timeout getter by 10, matching the Bluetooth specification's 1.25 ms and 10 ms
 * units. Slave latency is returned unchanged, as a count of connection events.
 */
package io.welralin.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PeripheralPreferredConnectionParameters  implements Parcelable {
    private short minimumConnectionInterval;
    private short maximumConnectionInterval;
    private short slaveLatency;
    private short connectionSupervisionTimeoutMultiplier;


    public PeripheralPreferredConnectionParameters(short minimumConnectionInterval, short maximumConnectionInterval, short slaveLatency, short connectionSupervisionTimeoutMultiplier) {
        this.minimumConnectionInterval = minimumConnectionInterval;
        this.maximumConnectionInterval = maximumConnectionInterval;
        this.slaveLatency = slaveLatency;
        this.connectionSupervisionTimeoutMultiplier = connectionSupervisionTimeoutMultiplier;
    }

    /**
     * Each short is carried as an int in the parcel and narrowed back, in the same order
     * writeToParcel uses.
     */
    protected PeripheralPreferredConnectionParameters(Parcel in) {
        minimumConnectionInterval = (short) in.readInt();
        maximumConnectionInterval = (short) in.readInt();
        slaveLatency = (short) in.readInt();
        connectionSupervisionTimeoutMultiplier = (short) in.readInt();
    }

    public static final Creator<PeripheralPreferredConnectionParameters> CREATOR = new Creator<PeripheralPreferredConnectionParameters>() {
        @Override
        public PeripheralPreferredConnectionParameters createFromParcel(Parcel in) {
            return new PeripheralPreferredConnectionParameters(in);
        }

        @Override
        public PeripheralPreferredConnectionParameters[] newArray(int size) {
            return new PeripheralPreferredConnectionParameters[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(minimumConnectionInterval);
        dest.writeInt(maximumConnectionInterval);
        dest.writeInt(slaveLatency);
        dest.writeInt(connectionSupervisionTimeoutMultiplier);
    }

    /**
     * A raw value of 24 returns 30.0, that is 24 units of 1.25 ms.
     */
    public float getMaximumConnectionInterval(){
        return this.maximumConnectionInterval * 1.25F;
    }
    public float getMinimumConnectionInterval(){ return this.minimumConnectionInterval * 1.25F; }
    public short getSlaveLatency(){ return this.slaveLatency; }
    /**
     * A raw value of 400 returns 4000 ms. The multiplication happens in int, so a large raw value
     * does not wrap at short range.
     */
    public int getConnectionSupervisionTimeoutMultiplier(){ return 10 * this.connectionSupervisionTimeoutMultiplier; }
}
