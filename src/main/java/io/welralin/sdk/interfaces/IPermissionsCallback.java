package io.welralin.sdk.interfaces;

/**
 * Takes no device and does not extend IServiceCallback. Each method gets an array of permission
 * names, grouped by how they must be handled: cannot be enabled, ready to request, granted, or
 * needing a rationale.
 */
public interface IPermissionsCallback {


    /**
     * This callback is radioed when permissions are requested that can not be enabled by application
     * @param disabledPermissions   The permission array that has not been enabled and can not be enabled by application
     */
    void didPermissionsDisabled(String[] disabledPermissions);

    /**
     * This callback is radioed when default (mandatory) permissions are ready to be requested
     * @param defaultPermissions   The permission array that can be requested without additional rationale
     */
    void didPermissionsToBeRequested(String[] defaultPermissions);

    /**
     * This callback is radioed when default permissions are granted
     * @param grantedPermissions   The permission array that has been granted
     */
    void didPermissionsGranted(String[] grantedPermissions);

    /**
     * This callback is radioed when user has explicitly disabled permissions but still they are needed by the app for some optional features
     * @param optionalPermissions   The permission array that has not been granted
     */
    void didPermissionsOptionalRationaleRequested(String[] optionalPermissions);

}
