package io.welralin.sdk.enums;

/**
 * General event that will notify the client of the service state changes
 */
public enum ServiceEvent {

    /**
     * Indicates that connection with Cores has started
     */
    STARTED,

    /**
     * Indicates that connection with Cores has stopped
     */
    STOPPED,

    /**
     * Indicates Core have been successfully been connected with Android SDK
     */
    CONNECTED,

    /**
     * Indicates that connection between Android SDK and Cores has been disconnected
     */
    DISCONNECTED,

    /**
     * Signal has been lost from Core
     */
    SIGNAL_LOST,

    /**
     * Indicates the completion of the initialization sequence that finds the gatt services and characteristics
     */
    READY;

    public boolean isReady() {
        return this == READY;
    }

    public boolean isDisconnected() {
        // Every event except CONNECTED and READY counts as disconnected, including STARTED and
        // STOPPED. A newly added constant also counts as disconnected unless it is listed here.
        return !(this == CONNECTED || this == READY);
    }
}
