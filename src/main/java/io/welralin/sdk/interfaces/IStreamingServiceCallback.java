package io.welralin.sdk.interfaces;

import io.welralin.sdk.DeviceDescriptor;
import io.welralin.sdk.data.DataPoint;
import io.welralin.sdk.enums.ServiceType;

/**
 * didUpdateData delivers one DataPoint per call. didChangeStreaming reports both start and stop,
 * told apart by the isStarted flag.
 */
public interface IStreamingServiceCallback extends IServiceCallback {
    /**
     * This callback is triggered asynchronously whenever a data point has been received.
     *
     * @param deviceDescriptor      The descriptor for the respective device.
     * @param serviceType   Current service type
     * @param dataPoint     The single data point received
     */
    void didUpdateData(DeviceDescriptor deviceDescriptor, ServiceType serviceType, DataPoint dataPoint);

    /**
     * This callback is triggered asynchronously whenever streaming has been started or stopped.
     *
     * @param deviceDescriptor      The descriptor for the respective device.
     * @param serviceType   Current service type
     * @param isStarted     TRUE if streaming is started
     */
    void didChangeStreaming(DeviceDescriptor deviceDescriptor, ServiceType serviceType, boolean isStarted);
}
