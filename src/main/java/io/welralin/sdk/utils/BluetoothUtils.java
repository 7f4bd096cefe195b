package io.welralin.sdk.utils;

import java.util.UUID;

/**
 * @file BluetoothUtils
 * @brief Util class to perform and store BLE related operations, functions & constants
 */
public class BluetoothUtils {

    // Parts of the Bluetooth Base UUID used to expand 16-bit UUIDs
    public static final long BT_UUID_UPPER_BITS = 0x1000;
    /**
     * Together with BT_UUID_UPPER_BITS this forms the Bluetooth Base UUID
     * 00000000-0000-1000-8000-00805F9B34FB. The 16-bit value goes into bits 32-47 of the upper
     * half.
     */
    public static final long BT_UUID_LOWER_BITS = 0x800000805F9B34FBL;

    /**
     * Private constructor to ensure that this class ONLY has static functions.
     */
    private BluetoothUtils() {
    }

    /**
     * Returns the 128-bit Bluetooth UUID of a 16-bit UUID
     * @param uuid16 16-bit UUID
     * @return 128-bit UUID
     */
    public static UUID get128BitBluetoothUUID( long uuid16 ) {
        // The upper field holds the 16-bit UUID shifted into place plus the base UUID upper bits.
        // The lower field is the constant lower half of the Bluetooth Base UUID.
        long bleUuid16Upper = (uuid16 << 32) + BT_UUID_UPPER_BITS;
        // For example, 0x180D gives an upper half of 0x0000180D00001000, which is UUID
        // 0000180d-0000-1000-8000-00805f9b34fb.
        return new UUID(bleUuid16Upper, BT_UUID_LOWER_BITS);
    }

    /**
     * Returns the 16-bit UUID of a 128-bit Bluetooth UUID
     *
     * @param uuid 128-bit UUID
     * @return 16-bit UUID
     */
    public static long get16BitBluetoothUUID(UUID uuid) {
        // Lets get the upper field first.
        long result = uuid.getMostSignificantBits();
        // Now remove the base UUID upper bits.
        result -= BT_UUID_UPPER_BITS;
        // Drop the lower 32 bits.
        result = result >> 32;
        // The lower half is never compared with the base, so a UUID that is not built on the base
        // still yields a number.
        return result;
    }

    /**
     * Returns the hex string representation for a byte array
     *
     * @param byteArray byte array
     * @return hex string representation
     */
    public static String byteArrayToHexString(byte[] byteArray) {
        // A null array passes length 0 and ends up as "".
        return byteArrayToHexString(byteArray, byteArray == null ? 0 : byteArray.length);
    }

    /**
     * Returns the hex string representation for a byte array
     *
     * @param byteArray  byte array
     * @param length     length to check until
     * @return hex string representation
     */
    public static String byteArrayToHexString(byte[] byteArray, int length) {
        if (byteArray == null) { return ""; }
        final StringBuilder stringBuilder = new StringBuilder(length);
        // The length is clamped so that a length larger than the array cannot read past its end. A
        // length of zero or less gives "".
        if (byteArray.length < length) {
            length = byteArray.length;
        }
        for (int i = 0; i < length; i++) {
            // Each byte is written as two uppercase hex digits followed by a space, so {0x0A,
            // (byte)0xFF} becomes "0A FF " with a trailing space.
            stringBuilder.append(String.format("%02X ", byteArray[i]));
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the 2 byte hex string representation for a short
     *
     * @param in short
     * @return hex string representation
     */
    public static String shortToHexString(short in) {
        // The result is at least two digits. Values above 0xFF print up to four digits, and
        // negative shorts print as unsigned, so -1 becomes "FFFF".
        return String.format("%02X", in);
    }

    /**
     * Returns whether two byte buffers match
     *
     * @param byteArray1 byte array 1
     * @param byteArray2 byte array 2
     * @return whether two byte buffers match
     */
    public static boolean byteArrayEquals(byte[] byteArray1, byte[] byteArray2) {
        // A null on either side gives false, even when both are null. Two empty arrays compare
        // equal.
        return (byteArray1 != null && byteArray2 != null) && BluetoothUtils.byteArrayToHexString(byteArray1).equals(BluetoothUtils.byteArrayToHexString(byteArray2));
    }
}
