/*
 * Checked exception base for SDK failures, carrying only a message. The nested subclass builds
 * that message from a raw connection status and new state.
 */
package io.welralin.sdk.exceptions;

import java.util.Locale;

public class SdkException extends Exception {

    public SdkException(String message) {
        super(message);
    }

    /**
     * A connection state change that the SDK has no handling for.
     */
    public static class UnmanagedConnectionException extends SdkException {
        public UnmanagedConnectionException(int status, int newState) {
            // Locale.US keeps the numbers in plain ASCII digits whatever the device's locale is.
            super(String.format(Locale.US, "Unmanaged connection state change: status %d, new state %d", status, newState));
        }
    }
}
