/*
 * Wraps an int kept within 0 to 65535 as a Number. GetCommand turns it into two big-endian bytes
 * and logs them in hex through the SDK logger. Negative inputs are remapped before the range
 * check, and anything still out of range throws NumberFormatException.
 */
package io.welralin.sdk.data;

import android.util.Log;

import io.welralin.sdk.WelralinSdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UInt16 extends Number {
    private static final String TAG = UInt16.class.getSimpleName();

    static final int MAX_VALUE = 65535;
    static final int MIN_VALUE = 0;

    private int value;


    /**
     * @param value negative values are mapped above Short.MAX_VALUE
     */
    public UInt16(final int value) {
        // A negative value maps to Short.MAX_VALUE plus its magnitude, so -1 becomes 32768 and
        // -32768 becomes 65535. Anything below -32768 exceeds MAX_VALUE and throws.
        if (value < 0) {
            this.value = Short.MAX_VALUE + Math.abs(value);
        } else {
            this.value = value;
        }

        if (this.value >= MIN_VALUE && this.value <= MAX_VALUE) {
            // OK
        } else {
            throw new NumberFormatException("Invalid UInt16 value");
        }
    }

    /**
     * Non-numeric text also fails with NumberFormatException, from Integer.parseInt.
     */
    UInt16(final String value) {
        this(Integer.parseInt(value));
    }

    @Override
    public byte byteValue() {
        return (byte) value;
    }

    /**
     * Both operands lie in 0 to 65535, so the difference cannot overflow int.
     */
    int compareTo(UInt16 other) {
        return (value - other.value);
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof UInt16) && (((UInt16) o).value == value);
    }

    @Override
    public float floatValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public int intValue() {
        return value;
    }

    @Override
    public long longValue() {
        return value;
    }

    @Override
    public short shortValue() {
        return (short) value;
    }

    @Override
    public String toString() {
        return "" + value;
    }

    /**
     * Writes value as four big-endian bytes and keeps the last two. For example, 0x1234 yields
     * {0x12, 0x34}, the low 16 bits with the high byte first.
     */
    public byte[] GetCommand() {
        ByteBuffer returnByte = ByteBuffer.allocate(2);
        ByteBuffer buffer = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(value);
        returnByte.put(buffer.array(), 2, 2);
        WelralinSdk.sdkLog(Log.VERBOSE, TAG, "Bytes value is:" + ToHexString(returnByte.array()));
        return returnByte.array();
    }

    /**
     * Prints each byte as two lowercase hex digits. A negative byte prints as its unsigned value,
     * so -1 prints as ff.
     */
    private String ToHexString(byte[] in) {
        StringBuilder builder = new StringBuilder();
        for (byte b : in) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
