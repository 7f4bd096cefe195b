package io.welralin.sdk.interfaces;

/**
 * Adds no methods beyond the error and event callbacks inherited from IServiceCallback.
 */
public interface IBatteryServiceCallback extends IServiceCallback {

    // No custom methods so far

}
