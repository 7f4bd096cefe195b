/*
 * Lists the device aspects with integer codes. A map filled once in the static initializer
 * resolves a code back to its constant.
 */
package io.welralin.sdk.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * enum for Aspects/type of device.
 */
public enum DeviceAspect {
    UNKNOWN(-1),
    CORE_STANDARD(0),
    CORE_SOLO_FM(1),
    CORE_SOLO_SNAP(2),
    CORE_SOLO_TWIST(3),
    CORE_SOLO_TWIST_COMPACT(4);

    private static final Map<Integer, DeviceAspect> map = new HashMap<>();

    static {
        for (DeviceAspect deviceAspect : DeviceAspect.values()) {
            map.put(deviceAspect.value, deviceAspect);
        }
    }

    /**
     * Returns null for unregistered codes, such as 5. This overloads, rather than replaces, the
     * generated valueOf(String).
     */
    public static DeviceAspect valueOf(int deviceAspect) {
        return map.get(deviceAspect);
    }


    private final int value;
    private DeviceAspect(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
