/*
 * Associates protocol types with byte codes and finds a type from a byte by a linear search that
 * returns null when nothing matches.
 */
package io.welralin.sdk.enums;

public enum ProtocolType {
    UNKNOWN((byte) 0),
    G20((byte) 1),
    H20((byte) 2),
    I20((byte) 3),
    J20((byte) 4),
    K20((byte) 5),
    D20((byte) 0x0D),
    E20((byte) 0x0E),
    F20((byte) 0x0F);

    private byte byteVal;

    private ProtocolType(byte byteVal) {
        this.byteVal = byteVal;
    }

    public byte getByteVal() {
        return byteVal;
    }

    public static ProtocolType get(byte value) {
        for (ProtocolType pt : ProtocolType.values()) {
            if (pt.getByteVal() == value)
                return pt;
        }
        return null;
    }

    /**
     * Enum constants are shared instances, so this change is visible everywhere and alters later
     * get lookups.
     */
    public void setByteVal(byte byteVal) {
        this.byteVal = byteVal;
    }
}
