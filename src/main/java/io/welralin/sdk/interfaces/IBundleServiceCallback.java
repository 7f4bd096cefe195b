/*
 * Declares six per-service lifecycle notifications (connect, disconnect, signal loss, error,
 * start, stop), each naming the device and the service type, so one listener can follow several
 * services; every method may throw InterruptedException.
 */
package io.welralin.sdk.interfaces;

import io.welralin.sdk.DeviceDescriptor;
import io.welralin.sdk.enums.SdkError;
import io.welralin.sdk.enums.ServiceType;

public interface IBundleServiceCallback {
    void onServiceConnected(DeviceDescriptor deviceDescriptor, ServiceType serviceType) throws InterruptedException;

    void onServiceDisconnected(DeviceDescriptor deviceDescriptor, ServiceType serviceType) throws InterruptedException;

    void onServiceSignalLost(DeviceDescriptor deviceDescriptor, ServiceType serviceType) throws InterruptedException;

    /**
     * Only this notification carries an SdkError describing the failure.
     */
    void onServiceError(DeviceDescriptor deviceDescriptor, ServiceType serviceType, SdkError error) throws InterruptedException;

    void onServiceStarted(DeviceDescriptor deviceDescriptor, ServiceType serviceType) throws InterruptedException;

    void onServiceStopped(DeviceDescriptor deviceDescriptor, ServiceType serviceType) throws InterruptedException;
}
