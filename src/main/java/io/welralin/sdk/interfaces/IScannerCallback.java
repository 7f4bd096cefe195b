package io.welralin.sdk.interfaces;

import io.welralin.sdk.DeviceDescriptor;
import io.welralin.sdk.Scanner;
import io.welralin.sdk.enums.ScannerEvent;
import io.welralin.sdk.enums.SdkError;

/**
 * Every method passes the Scanner involved, so one implementation can tell several scanners apart.
 * Scan failures arrive as an SdkError through didScannerError.
 */
public interface IScannerCallback {

    /**
     * This callback is is triggered asynchronously to notify about scanner events
     * @param scanner the reference to the scanner object that is doing that scan
     * @param event ScannerEvent
     */
    void didScannerEvent(Scanner scanner, ScannerEvent event);


    /**
     * This callback is triggered asynchronously when device has been scanned
     *
     * @param scanner       The reference to the scanner object that is doing that scan
     * @param deviceDescriptor  The descriptor for the respective device.
     */
    void didDeviceDiscovered(Scanner scanner, DeviceDescriptor deviceDescriptor, boolean isConnectable, boolean firstScan);

    /**
     * This callback is radioed in case of any scanner error
     *
     * @param scanner       The reference to the scanner object that is reporting that error
     */
    void didScannerError(Scanner scanner, SdkError error);
}
