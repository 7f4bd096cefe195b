package io.welralin.sdk.interfaces;

import io.welralin.sdk.DeviceDescriptor;
import io.welralin.sdk.enums.SdkError;
import io.welralin.sdk.enums.ServiceEvent;
import io.welralin.sdk.enums.ServiceType;

/**
 * Base callback for services. The battery, control point, generic access, health thermometer and
 * streaming callbacks all extend it, so any method added here must be implemented by all of their
 * implementers. uuid and action are passed as Strings.
 */
public interface IServiceCallback {
    /**
     * This callback is triggered asynchronously whenever service operation fails.
     *
     * @param deviceDescriptor      The descriptor for the respective device.
     * @param serviceType   Current service type
     * @param uuid          The UUID of operation that failed
     * @param action        The UUID of Action being executed in context of which error had occurred
     * @param error         The SdkError that defines error that has occurred
     * @param additionalInfo  The additional information regarding the problem
     */
    void didServiceError(DeviceDescriptor deviceDescriptor, ServiceType serviceType, String uuid, String action, SdkError error, String additionalInfo);

    /**
     * This callback is triggered asynchronously whenever service event occurs
     *
     * @param deviceDescriptor      The descriptor for the respective device.
     * @param serviceType   Current service type
     * @param event         Service event defined by ServiceEvent enum
     */
    void didServiceEvent(DeviceDescriptor deviceDescriptor, ServiceType serviceType, ServiceEvent event);
}
