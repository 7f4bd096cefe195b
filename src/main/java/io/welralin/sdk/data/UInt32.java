/*
 * Represents an unsigned 32-bit number built along two separate paths. The long and String
 * constructors set value and leave localBuffer null. The byte-array constructors fill localBuffer
 * and isBigEndian and leave value at 0. compareTo, equals, hashCode, byteValue, doubleValue and
 * toString read value. intValue, longValue, shortValue and floatValue decode localBuffer.
 */
package io.welralin.sdk.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UInt32 extends Number implements Comparable<UInt32> {
    public static final long MIN_VALUE = 0;
    public static final long MAX_VALUE = 4294967295L;

    private long value;
    private byte[] localBuffer = null;
    private boolean isBigEndian = true;


    /**
     * @param value negative values are mapped above Integer.MAX_VALUE
     */
    public UInt32(long value) {
        // A negative value maps to Integer.MAX_VALUE plus its magnitude, so -1 becomes 2147483648
        // and -2147483648 becomes 4294967295. Anything lower exceeds MAX_VALUE and throws.
        if (value < 0) {
            this.value = Integer.MAX_VALUE + Math.abs(value);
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
     * Text that Long.parseLong cannot read also throws NumberFormatException.
     */
    public UInt32(final String value) {
        this(Long.parseLong(value));
    }

    /**
     * Defaults to offset 0, big-endian order, and four bytes.
     */
    public UInt32(byte[] buffer) {
        this(buffer, 0);
    }

    public UInt32(byte[] buffer, int offset) {
        this(buffer, offset, true);
    }

    public UInt32(byte[] buffer, int offset, boolean isBigEndian) {
        this(buffer, offset, isBigEndian, Integer.SIZE / Byte.SIZE);
    }

    /**
     * Copies length bytes starting at offset. ByteBuffer.put throws IndexOutOfBoundsException if
     * buffer has fewer than offset + length bytes. The buffer's order does not affect the copy, so
     * only the stored isBigEndian flag guides later decoding.
     */
    public UInt32(byte[] buffer, int offset, boolean isBigEndian, int length) {
        ByteBuffer localBytes = null;

        if (isBigEndian) {
            localBytes = ByteBuffer.allocate(length).order(ByteOrder.BIG_ENDIAN);
        } else {
            localBytes = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        }

        localBytes.put(buffer, offset, length);
        localBuffer = localBytes.array();
        this.isBigEndian = isBigEndian;
    }

    @Override
    public byte byteValue() {
        return (byte) value;
    }

    /**
     * Long.compare orders the values without the overflow risk of subtraction.
     */
    @Override
    public int compareTo(UInt32 other) {
        return Long.compare(this.value, other.value);
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof UInt32) && (((UInt32) o).value == value);
    }

    /**
     * ByteBuffer.wrap reads in big-endian order and does not consult isBigEndian. It takes the
     * first four bytes as an IEEE 754 float.
     */
    @Override
    public float floatValue() {
        return ByteBuffer.wrap(localBuffer).getFloat();
    }

    @Override
    public int hashCode() {
        return (int) value;
    }

    @Override
    public int intValue() {
        // In big-endian order, at most four bytes are folded in, most significant first, so {0x00,
        // 0x00, 0x01, 0x02} gives 258. In little-endian order, byte i lands at bit 8*i, and the +=
        // narrows the long sum back to int.
        int retVal = 0;
        if (isBigEndian) {
            for (int i = 0; i < localBuffer.length && i < Integer.SIZE / Byte.SIZE; i++) {
                retVal <<= 8;
                retVal += (localBuffer[i]) & 0x000000FF;
            }
        } else {
            for (int i = 0; i < localBuffer.length; i++) {
                retVal += ((long) localBuffer[i] & 0x000000FF) << (8 * i);
            }

        }
        return retVal;
    }

    @Override
    public long longValue() {
        // In big-endian order, this reads up to eight bytes. Because the result is a long, {0xFF,
        // 0xFF, 0xFF, 0xFF} gives a positive 4294967295 rather than -1.
        long retVal = 0;

        if (isBigEndian) {
            for (int i = 0; i < localBuffer.length && i < Long.SIZE / Byte.SIZE; i++) {
                retVal <<= 8;
                retVal += (localBuffer[i]) & 0x000000FF;
            }
        } else {
            for (int i = 0; i < localBuffer.length; i++) {
                retVal += ((long) localBuffer[i] & 0x000000FF) << (8 * i);
            }
        }
        return retVal;
    }

    @Override
    public short shortValue() {
        // In big-endian order, only the first two bytes are read, so {0x01, 0x02, ...} gives 258.
        // In little-endian order, the final short cast keeps the low 16 bits, which come from the
        // first two bytes.
        int retVal = 0;
        if (isBigEndian) {
            for (int i = 0; i < localBuffer.length && i < Short.SIZE / Byte.SIZE; i++) {
                retVal <<= 8;
                retVal += localBuffer[i] & 0x000000FF;
            }
        } else {
            for (int i = 0; i < localBuffer.length; i++) {
                retVal += (localBuffer[i] & 0x000000FFL) << (8 * i);
            }

        }
        return (short)retVal;
    }

    @Override
    public String toString() {
        return "" + value;
    }
}
