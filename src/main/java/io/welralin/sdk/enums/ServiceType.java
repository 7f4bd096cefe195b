package io.welralin.sdk.enums;

/**
 * The first five constants are standard Bluetooth GATT services and the WELRALIN_ ones are vendor
 * services. No UUID or code is attached, so name() and ordinal() are the only values, and
 * reordering changes ordinals.
 */
public enum ServiceType {

    /**
     * The Generic Access Service is used to configure connection parameters such as connection interval,
     * transmission power levels, etc., and is mandatory for all Bluetooth low energy devices.
     * It also exposes two characteristics that help a remote device identify the main device by its
     * manufacturer name and model number (the information is presented as strings).
     */
    GENERIC_ACCESS_SERVICE,

    /**
     * The Generic Attribute Service exposes characteristics for service changed events.
     */
    GENERIC_ATTRIBUTE_SERVICE,

    /**
     * Provides a purpose for the environment in which the devices are being used
     */
    DEVICE_INFORMATION_SERVICE,

    /**
     * Provides the battery status of the device.
     */
    BATTERY_SERVICE,

    /**
     * Health thermometer service.
     */
    HEALTH_THERMOMETER_SERVICE,

    /**
     * Service UUID for streaming
     */
    WELRALIN_STREAMING_SERVICE,

    /**
     * Service UUID for control point
     */
    WELRALIN_CONTROL_POINT_SERVICE,

    /**
     * Service UUID for customer configuration
     */
    WELRALIN_CUSTOM_CONFIGURATION_SERVICE,

    /**
     * Service UUID for smoke test
     */
    WELRALIN_SMOKE_TEST_SERVICE;
}
