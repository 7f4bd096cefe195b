/*
 * One timestamped sensor sample: eight channel values, three-axis accelerometer, gyroscope and
 * magnetometer readings, sampling frequencies, a tick counter and a lost-packet count. It can
 * cross an Android Parcel, with the private Parcel constructor reading fields in exactly the order
 * writeToParcel writes them. It can also be rendered as a CSV row whose columns line up with
 * getRawDataHeaders.
 */
package io.welralin.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import io.welralin.sdk.enums.ProtocolType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataPoint implements Parcelable {

    /**
     * Stamps the sample with the current wall-clock time in epoch milliseconds.
     */
    public DataPoint(){
        this.timestamp = System.currentTimeMillis();
    }
    public DataPoint(long timestamp){
        this.timestamp = timestamp;
    }

    /**
     * The sizes are fixed here, and the Parcel constructor reads into these same arrays. A parcel
     * holding a different length therefore makes readIntArray or readDoubleArray throw.
     */
    public int[] channels = new int[8];
    public long timestamp;
    public int nominalSamplingFrequency;
    public int actualSamplingFrequency;
    public double[] accelerometer = new double[3];
    public double[] gyroscope = new double[3];
    public double[] magnetometer = new double[3];
    public int tick = 0;
    public int packetsLost = 0;
    public ProtocolType protocolType = ProtocolType.UNKNOWN;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeIntArray(channels);
        dest.writeDoubleArray(accelerometer);
        dest.writeDoubleArray(gyroscope);
        dest.writeDoubleArray(magnetometer);

        dest.writeInt(tick);
        dest.writeInt(packetsLost);
        dest.writeInt(actualSamplingFrequency);
        dest.writeInt(nominalSamplingFrequency);
        // The protocol type travels as one byte and is restored with ProtocolType.get.
        dest.writeByte(protocolType.getByteVal());
    }

    public static String getRawDataHeaders(){

        return "Tag,AutoTag,Tick,T,S0,S1,S2,Ax,Ay,Az,Gx,Gy,Gz,Mx,My,Mz,HRM,S3,S4,S5,S6,S7,Yaw,Pitch,Roll,RSSI,Timestamp";
    }


    /**
     * Leaves Tag, AutoTag, HRM, Yaw, Pitch, Roll and RSSI empty. Locale.US keeps the decimal
     * separator a dot, so the floats add no extra commas to the row.
     */
    public String toRawDataString(){
        // The T column is 1000 * tick / nominalSamplingFrequency in integer math, so tick 250 at a
        // nominal frequency of 100 gives 2500. A zero nominal frequency yields -1 instead of
        // dividing by zero.
        return String.format(Locale.US,
                ",,%d,%d,%d,%d,%d,%f,%f,%f,%f,%f,%f,%f,%f,%f,,%d,%d,%d,%d,%d,,,,,%s",
                tick,
                (nominalSamplingFrequency==0 ? -1 : ( 1000 * tick ) / nominalSamplingFrequency),
                channels[0],
                channels[1],
                channels[2],
                accelerometer[0],
                accelerometer[1],
                accelerometer[2],
                gyroscope[0],
                gyroscope[1],
                gyroscope[2],
                magnetometer[0],
                magnetometer[1],
                magnetometer[2],
                channels[3],
                channels[4],
                channels[5],
                channels[6],
                channels[7],
                getTimestampString()
        );
    }

    private DataPoint(Parcel in) {
        this.timestamp = in.readLong();
        in.readIntArray(channels);
        in.readDoubleArray(accelerometer);
        in.readDoubleArray(gyroscope);
        in.readDoubleArray(magnetometer);
        tick = in.readInt();
        packetsLost = in.readInt();
        actualSamplingFrequency = in.readInt();
        nominalSamplingFrequency = in.readInt();
        protocolType = ProtocolType.get(in.readByte());
    }

    private String getTimestampString(){
        // No zone is set on the SimpleDateFormat, so it formats in the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        Date dateTime = new Date(timestamp);
        return dateFormat.format(dateTime);
    }

    public static final Parcelable.Creator<DataPoint> CREATOR = new Parcelable.Creator<DataPoint>() {
        @Override
        public DataPoint createFromParcel(Parcel in) {
            return new DataPoint(in);
        }

        @Override
        public DataPoint[] newArray(int size) {
            return new DataPoint[size];
        }
    };
}
