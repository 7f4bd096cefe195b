/*
 * Maps three channel operations to command bytes.
 */
package io.welralin.sdk.enums;

public enum ChannelBits {
    Enable((byte) 0x06),
    Send((byte) 0x07),
    Store((byte) 0x08);

    private byte byteVal;

    private ChannelBits(byte byteVal) {
        this.byteVal = byteVal;
    }

    public byte getByteVal() {
        return byteVal;
    }

    /**
     * Scans the constants linearly and returns null for any unlisted byte, such as 0x00.
     */
    public static ChannelBits get(byte value) {
        for (ChannelBits cbe : ChannelBits.values()) {
            if (cbe.getByteVal() == value)
                return cbe;
        }
        return null;
    }
}
