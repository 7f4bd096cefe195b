package io.welralin.sdk.interfaces;

import io.welralin.sdk.Core;
import io.welralin.sdk.DeviceDescriptor;
import io.welralin.sdk.enums.CoreEvent;
import io.welralin.sdk.enums.SdkError;
import io.welralin.sdk.enums.ServiceType;

import java.util.Map;

/**
 * Receives events from a Core. Every method passes the Core that raised it, so one implementation
 * can tell several Core instances apart. In didServiceStatusChange, the map holds one Boolean per
 * service type; the interface does not say how a service type missing from the map should be read.
 */
public interface ICoreCallback {

    /**
     * This callback is is triggered asynchronously once event has been triggered from Core.
     *
     * @param deviceDescriptor  The descriptor for the respective device where event has been detected.
     * @param coreEvent         The event supported by the application.
     */
    void didCoreEvent(Core core, DeviceDescriptor deviceDescriptor, CoreEvent coreEvent);

    /**
     * This callback is is triggered asynchronously once device error has been detected.
     *
     * @param core              The Core object that is reporting this error
     * @param deviceDescriptor  The descriptor for the respective device where event has been detected.
     * @param error             The error that should be reported to the end user
     */
    void didCoreError(Core core, DeviceDescriptor deviceDescriptor, SdkError error);

    /**
     * This callback is is triggered asynchronously once SDK services has been discovered on device.
     *
     * @param deviceDescriptor  The descriptor for the respective device where discovery status has changed.
     * @param serviceTypeMap    The map of services with a current status
     */
    void didServiceStatusChange(Core core, DeviceDescriptor deviceDescriptor, Map<ServiceType, Boolean> serviceTypeMap);

    /**
     * This callback is is triggered asynchronously when the RSSI of a connected device has been read.
     *
     * @param deviceDescriptor  The descriptor for the respective device.
     * @param rssi              The RSSI of the current connection
     */
    void didRemoteRssiRead(Core core, DeviceDescriptor deviceDescriptor, int rssi);
}
