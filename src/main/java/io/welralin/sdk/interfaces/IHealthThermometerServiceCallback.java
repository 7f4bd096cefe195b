package io.welralin.sdk.interfaces;

/**
 * didUpdateTemperature gets only the value, with no device descriptor or service type.
 */
public interface IHealthThermometerServiceCallback extends IServiceCallback {
    /**
     * This callback is triggered asynchronously whenever Health thermometer Service receives temperature value
     */
    void didUpdateTemperature(float temp);
}
