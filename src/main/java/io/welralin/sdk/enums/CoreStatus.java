package io.welralin.sdk.enums;

/**
 * Declaration order fixes ordinal(), so moving a constant changes any stored or compared ordinal.
 */
public enum CoreStatus {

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
