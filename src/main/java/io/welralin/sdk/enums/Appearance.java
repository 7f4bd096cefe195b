/*
 * Maps the 16-bit Bluetooth appearance codes the SDK recognises to constants, and back through
 * get. For example, WATCH_SPORTS_WATCH 0x00C1 splits into category 0x00C1 >> 6 = 3 and subcategory
 * 0x00C1 & 0x3F = 1. GENERIC_WATCH 0x00C0 is the same category with subcategory 0.
 */
package io.welralin.sdk.enums;

/**
 * Bluetooth appearance values: the category in bits 15-6, the subcategory in bits 5-0.
 */
public enum Appearance {
    UNKNOWN((short) 0x0000),
    GENERIC_PHONE((short) 0x0040),
    GENERIC_COMPUTER((short) 0x0080),
    GENERIC_WATCH((short) 0x00C0),
    WATCH_SPORTS_WATCH((short) 0x00C1),
    GENERIC_CLOCK((short) 0x0100),
    GENERIC_DISPLAY((short) 0x0140),
    GENERIC_REMOTE_CONTROL((short) 0x0180),
    GENERIC_EYE_GLASSES((short) 0x01C0),
    GENERIC_TAG((short) 0x0200),
    GENERIC_KEYRING((short) 0x0240),
    GENERIC_MEDIA_PLAYER((short) 0x0280),
    GENERIC_BARCODE_SCANNER((short) 0x02C0),
    GENERIC_THERMOMETER((short) 0x0300),
    THERMOMETER_EAR((short) 0x0301),
    GENERIC_HEART_RATE_SENSOR((short) 0x0340),
    HEART_RATE_BELT((short) 0x0341),
    GENERIC_BLOOD_PRESSURE((short) 0x0380),
    BLOOD_PRESSURE_ARM((short) 0x0381),
    BLOOD_PRESSURE_WRIST((short) 0x0382),
    GENERIC_HID((short) 0x03C0),
    GENERIC_GLUCOSE_METER((short) 0x0400),
    GENERIC_RUNNING_WALKING_SENSOR((short) 0x0440),
    GENERIC_CYCLING((short) 0x0480),
    GENERIC_PULSE_OXIMETER((short) 0x0C40),
    GENERIC_WEIGHT_SCALE((short) 0x0C80),
    GENERIC_OUTDOOR_SPORTS_ACTIVITY((short) 0x1440);

    private final short shortVal;

    Appearance(short shortVal) {
        this.shortVal = shortVal;
    }

    public short getShortVal() {
        return shortVal;
    }

    /**
     * Returns null, not UNKNOWN, for an unmatched value.
     */
    public static Appearance get(short value) {
        // Linear search over the 27 constants, comparing the raw short codes for equality.
        for (Appearance appearance : Appearance.values()) {
            if (appearance.getShortVal() == value)
                return appearance;
        }
        // Any code not in the table gives null, even one whose category is listed. For example,
        // 0x00C2 is a watch category with an unlisted subcategory, so it gives null; callers must
        // check for it.
        return null;
    }
}
