package io.welralin.sdk.enums;

/**
 * General event that will notify the client of the scan state of the Scanner
 */
public enum ScannerEvent {

  /**
   * Indicates that the scanner is initialized and ready to search for devices
   */
  READY,

  /**
   * Indicates that the scanning process has sarted
   */
  SCANNING,

  /**
   * Indicates that the scanning process has completed
   */
  SCANNING_COMPLETED,


  /**
   * Indicates that the scanned is de-initialized
   */
  DE_INITIALIZED
}
