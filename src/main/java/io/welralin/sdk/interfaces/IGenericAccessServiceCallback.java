package io.welralin.sdk.interfaces;

import io.welralin.sdk.DeviceDescriptor;
import io.welralin.sdk.enums.Appearance;
import io.welralin.sdk.enums.ServiceType;

/**
 * Extends IServiceCallback, so implementers must also handle didServiceError and didServiceEvent.
 * The two methods here pass back the device name or Appearance value that was set on the given
 * device.
 */
public interface IGenericAccessServiceCallback extends IServiceCallback {
    /**
     * This callback is is triggered asynchronously whenever Generic Access Service did set device deviceName
     * @param deviceDescriptor  The descriptor for the respective device.
     * @param serviceType       The service type GenericAccess for the did set device operation
     * @param deviceName        The value for the device deviceName that was set
     */
    void didServiceDeviceNameSet(DeviceDescriptor deviceDescriptor, ServiceType serviceType, String deviceName);

    /**
     * This callback is is triggered asynchronously whenever Generic Access Service did set device appearance
     * @param deviceDescriptor  The descriptor for the respective device.
     * @param serviceType       The service type GenericAccess for the did set device operation
     * @param appearance        The value for the Appearance that was set
     */
    void didServiceAppearanceSet(DeviceDescriptor deviceDescriptor, ServiceType serviceType, Appearance appearance);
}
