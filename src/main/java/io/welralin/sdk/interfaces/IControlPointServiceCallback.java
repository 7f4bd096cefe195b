package io.welralin.sdk.interfaces;

import io.welralin.sdk.DeviceDescriptor;
import io.welralin.sdk.enums.ServiceType;
import io.welralin.sdk.services.ControlPointService;

/**
 * Extends IServiceCallback, so implementers must also handle didServiceError and didServiceEvent.
 * How many values didSettingChanged passes in args, and of what type, depends on the Setting
 * value; this interface fixes no layout.
 */
public interface IControlPointServiceCallback extends IServiceCallback {
    /**
     * This callback is is triggered asynchronously whenever Control Point Service did setting change for supported settings.
     * @param deviceDescriptor  The descriptor for the respective device.
     * @param serviceType       The service type ControlPoint for the did setting operation
     * @param event             The setting that has been modified
     * @param args              The arguments for the resulting setting values
     */
    void didSettingChanged(DeviceDescriptor deviceDescriptor, ServiceType serviceType, ControlPointService.Setting event, Object[] args);

    /**
     * This callback is is triggered asynchronously whenever Control Point Service did request device system reset
     * @param deviceDescriptor  The descriptor for the respective device.
     * @param serviceType       The service type ControlPoint for the did setting operation
     */
    void didSystemReset(DeviceDescriptor deviceDescriptor, ServiceType serviceType);
}
