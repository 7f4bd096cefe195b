package io.welralin.sdk.enums;

/**
 * Same constants in the same order as CoreStatus, but a separate type, so a value of one cannot be
 * assigned to the other.
 */
public enum ServiceStatus {

    /**
     * Initial state of the SDK, waiting for Service and Scanner to become invalid while de-initialization
     */
    NOT_INITIALIZED,

    DISCONNECTED,

    /**
     * State of the SDK when connections are set up with Socks
     */
    CONNECTING,

    /**
     * State of the SDK after Cores are connected and SDK is ready to scan and connect
     */
    CONNECTED,

    /**
     * Disconnection process with Cores has started
     */
    DISCONNECTING
}
