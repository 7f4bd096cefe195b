package io.welralin.sdk.enums;

/**
 * Error codes the SDK returns in return to SDK operations
 */
public enum SdkError {
  /**
   * this is default error code returned when/if the operation is completed successfully and no error codes are set by the SDK
   */
  ERROR_SUCCESS,
  /**
   * this is default error code returned when the operation did not complete successfully and no error codes are set by the SDK
   */
  ERROR_FAILURE,

  /**
   * Welralin Android Core SDK cannot work if bluetooth is not supported
   */
  ERROR_BLUETOOTH_NOT_SUPPORTED,

  /**
   * Welralin Android Core SDK cannot work if bluetooth is not enabled
   */
  ERROR_BLUETOOTH_DISABLED,

  /**
   * Indicates that the Welralin Android SDK is not yet initialized Wait for Service or/and Scanner initialization completion callback
   */
  ERROR_INITIALIZATION_NOT_COMPLETED_WAIT,

  /**
   * Internal error for the SDK. The current {@link CoreStatus} does not allow the SDK to perform this specific operation in this state
   */
  ERROR_INVALID_STATE,

  /**
   * the device does not support bluetooth low energy communication
   */
  ERROR_BLUETOOTH_LE_NOT_SUPPORTED,

  /**
   * in some cases some bluetooth operations might need to restart
   */
  ERROR_SCAN_NOT_STARTED,

  /**
   * Error indicating "No Devices Found";  bot - Listing of discovered cores in native scanner  or - Automatic identify nearest core
   */
  ERROR_NO_DEVICE_FOUND,

  /**
   * Error indicating "No Connections Established between Core and mobile"
   */
  ERROR_NO_CONNECTION,

  /**
   * Error indicating "Invalid format of the MAC-address received or provided as argument"
   */
  ERROR_INVALID_MAC_ADDRESS,

  /**
   * Error indicating "The observer argument of the operation was null or invalid"
   */
  ERROR_INVALID_OR_NULL_CALLBACK,

  /**
   * Welralin Android SDK cannot work without a valid bluetooth adapter BluetoothAdapter.getDefaultAdapter() was null
   */
  ERROR_BLUETOOTH_NOT_INITIALIZED,

  /**
   * BluetoothGatt instance was null without it the SDK cannot work
   */
  ERROR_GATT_NOT_INITIALIZED,

  /**
   * Welralin Android SDK cannot perform the current operation with the current device because no connection has been made with a Welralin device
   */
  ERROR_DEVICE_NOT_STARTED,

  /**
   * The bluetooth gatt service has been scanned returned null. If this error code is return the SDK fails to establish operation with the current service
   */
  ERROR_SERVICE_NOT_FOUND,

  /**
   * The characteristic returned null. If this error code is return the SDK fails to establish operation with the current characteristic
   */
  ERROR_CHARACTERISTIC_NOT_FOUND,

  /**
   * BLE Congested bit: 0 = Channel is not full, there is still more room for data ,1 = Channel is full; the application is trying to send data faster than the Bluetooth stack.
   */
  ERROR_CONNECTION_CONGESTED,

  /**
   * Authentication Pairing OOB; Authentication requires Man-in-the-Middle protection but the Out-of-
   Band (OOB) data been read and the encryption been established.
   */
  ERROR_INSUFFICIENT_AUTHENTICATION,

  /**
   * Encryption Pairing OOB; Encryption using an Out-of-Band (OOB) shared security data is not possible because the OOB flag been set to 'OOB Authentication Data not present'
   in both of the remote devices
   */
  ERROR_INSUFFICIENT_ENCRYPTION,

  /**
   * The attribute value length is invalid
   */
  ERROR_INVALID_ATTRIBUTE_LENGTH,

  /**
   * The address has been reached while in the set of operations.
   */
  ERROR_INVALID_OFFSET,

  /**
   * A Read or Write request is not supported by the specified attribute
   */
  ERROR_REQUEST_NOT_SUPPORTED,

  /**
   * The characteristic on the Gatt service does not support read operation
   */
  ERROR_READ_NOT_PERMITTED,

  /**
   * The characteristic on the Gatt service does not support write operation
   */
  ERROR_WRITE_NOT_PERMITTED,

  /**
   * Operation has timed-out
   */
  ERROR_TIMEOUT,

  /**
   * In order to access the EEPROM the block needs to be known.
   * If this error code is return it means the block that the sdk requires to read or write to is unknown
   */
  ERROR_UNKNOWN_BLOCK,

  /**
   * In order to access the EEPROM the block that SDK wants to read from or write to might contain different properties
   * If this error code is return it means the property that the sdk requires for the block to read/write to is unknown
   */
  ERROR_UNKNOWN_PROPERTY,

  /**
   * In order to perform a specific actions towards the EEPROM the SDK might use functions that are unknow or not supported.
   * If this error code is return it means the operation that the sdk is trying to perform on Cores' EEPROM is not implemented
   */
  ERROR_UNKNOWN_FUNCTION,

  /**
   * The feature that the SDK tries to access is not found
   */
  ERROR_FEATURE_NOT_IMPLEMENTED,
  /**
   * The EEPROM characteristic has not been found
   */
  ERROR_NO_EEPROM,

  /**
   * We were waiting and got an interrupted exception
   */
  ERROR_INTERRUPTED_EXCEPTION,

  /**
   * Device cannot write to control point.
   */
  ERROR_CANNOT_WRITE_CONTROL_POINT,

  /**
   * The characteristic to be read or write to has returned null
   */
  ERROR_NULL_POINTER_CHARACTERISTIC,

  /**
   * When accessing the EEPROM on the Cores the amount of bytes or the size of a buffer exceeds the buffer or amount of bytes previously set
   */
  ERROR_EXCEEDS_BOUNDS_EEPROM,

  /**
   * When accessing the EEPROM on the Socks the amount of bytes or the size of a buffer exceeds the maximum number of bytes previously set
   */
  ERROR_MAXIMUM_NUMBER_OF_BYTES_EEPROM,

  /**
   * Could not instance of the object
   */
  ERROR_INSTANTIATION,

  /**
   * Current instance of the java object has no access the object
   */
  ERROR_ILLEGAL_ACCESS,

  /**
   * Error indicating "Scan process already started"
   */
  ERROR_SCAN_ALREADY_STARTED,

  /**
   * Error indicating "Welralin application is not able register because there are too many registered applications"
   */
  ERROR_SCAN_APPLICATION_REGISTRATION_FAILED,

  /**
   * Error indicating "Internal error"
   */
  ERROR_SCAN_INTERNAL_ERROR,

  /**
   * Error indicates illegal argument exception in operations like registration or data parsing.
   */
  ERROR_ILLEGAL_ARGUMENT_EXCEPTION,

  /**
   * Error indicates socs timeout is not in range..
   */
  ERROR_INVALID_TIMEOUT_RANGE,

  /**
   * Core service interface is Not Implemented or null
   */
  ERROR_NULL_OR_NOT_IMPLEMENTED_SERVICE_INTERFACE,

  /**
   * Calibration failure due to accelerometer zero position out of range.
   */
  ERROR_CALIBRATION_FAILURE,

  /**
   * Calibration timeout  due to Bluetooth device disconnecting or not responding.
   */
  ERROR_CALIBRATION_TIMEOUT,

  /**
   * Error indicating the sampling rate is invalid value..
   */
  ERROR_INVALID_SAMPLING_RATE_VALUES,

  /**
   * Error indicating the value is invalid range value...
   */
  ERROR_INVALID_SAMPLING_RANGE_VALUES,

  /**
   * Error indicating type of DFU device.
   */
  ERROR_TYPE_DFU_REMOTE,

  /**
   * Error indicating range of Sampling Period.
   */
  ERROR_INVALID_SAMPLING_PERIOD_RANGE,

  /**
   * Error indicating channel protocol is not correct.
   */
  ERROR_INVALID_CHANNEL_PROTOCOL,

  /**
   * Error indicating No characteristic implemented.
   */
  ERROR_CHARACTERISTIC_NOT_IMPLEMENTED,

  /**
   * Error indicating an optional characteristic is not implemented.
   */
  ERROR_OPTIONAL_CHARACTERISTIC_NOT_IMPLEMENTED,

  /**
   * Error indicating device name is Invalid.
   */
  ERROR_INVALID_DEVICE_NAME_LENGTH,

  /**
   * Error indicating there is an "Unexpected protocol Length".
   */
  ERROR_UNEXPECTED_PROTOCOL_LENGTH,

  /**
   * Error indicating DFU is not supported in the device.
   */
  ERROR_ENTER_DFU_MODE_NOT_SUPPORTED,

  /**
   * Error indicating stop problem.
   */
  ERROR_STOP,

  /**
   * Error indicating Haptic Driver failed.
   */
  ERROR_HAPTIC_DRIVER_FAILED,

  /**
   * Error indicating No Haptic Driver found.
   */
  ERROR_NO_HAPTIC_DRIVER_FOUND,

  /**
   * Error indicating No calibration parameter found.
   */
  ERROR_NO_CALIBRATION_PARAM_FOUND,

  /**
   * Error indicating failed to calibrate.
   */
  ERROR_CALIBRATION_FAILED,

  /**
   * Error indicating the strength buzz is not in range of 0 to 100.
   */
  ERROR_OUT_OF_BOUNDS_STRENGTH,

  /**
   * Magnetometer calibration failed.
   */
  ERROR_MAGNETOMETER_CALIBRATION_FAILED,

  /**
   * Sensitivity is out of range.
   */
  ERROR_SENSITIVITY_OUT_OF_RANGE
}
