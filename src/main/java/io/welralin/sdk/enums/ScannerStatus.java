package io.welralin.sdk.enums;

/**
 * Scanner states: NOT_INITIALIZED first, then READY, with SCANNING while a scan runs.
 */
public enum ScannerStatus {

    /**
     * Initial state of the SDK, waiting for Service and Scanner to become invalid while de-initialization
     */
    NOT_INITIALIZED,
    /**
     * Intialized when connected to S20 and after Scan is completed.
     */
    READY,
    /**
     * when the connection to S20 establishes and started scan.
     */
    SCANNING

}
