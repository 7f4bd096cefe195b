package io.welralin.sdk.enums;

/**
 * General event that will notify the client of the Core state changes
 */
public enum CoreEvent {
  /**
   * Indicates that the SDK and its dependencies are initialized and ready to be used
   */
  INITIALIZED,

  /**
   * Indicates that the connection process with Cores has started
   */
  CONNECTING,

  /**
   * Indicates Core have been successfully been connected with Welralin Android SDK
   */
  CONNECTED,

  /**
   * Indicates that the disconnection process with Cores has started
   */
  DISCONNECTING,

  /**
   * Indicates Core have been disconnected with Welralin Android SDK
   */
  DISCONNECTED,

  /**
   * Indicates Core is lost the signal with the socks
   */
  SIGNAL_LOST,

  /**
   * Indicates Core is aborting operations
   */
  ABORTING,

  /**
   * Indicates that the SDK is unable to perform any operation as not initialized
   */
  DE_INITIALIZED,

}
