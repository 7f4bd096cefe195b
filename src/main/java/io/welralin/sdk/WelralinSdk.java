/*
 * Holds process-wide SDK state in static fields and gates every other entry point on a one-time
 * initialize call. Initialization fixes the background-use flag, the log threshold and the thread
 * that runs callbacks, and it enables the data loggers. A session can start only after
 * initialization and only while none is open, and it needs writable external storage. Permission
 * checking sorts each permission that applies to the device's API level into one of four groups
 * and reports each non-empty group to a delegate.
 */
package io.welralin.sdk;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import io.welralin.sdk.data.SessionInfo;
import io.welralin.sdk.interfaces.IPermissionsCallback;
import io.welralin.sdk.loggers.ProcessedDataLogger;
import io.welralin.sdk.loggers.RawDataLogger;
import io.welralin.sdk.utils.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class WelralinSdk
{
    private static final String TAG = WelralinSdk.class.getSimpleName();

    /**
     * Guards only the reads and writes of initialized; the other static fields are read and
     * written outside it.
     */
    private static final Object sdkLock = new Object();

    /**
     * One-way flag: it is set to true at the start of a successful initialize, and no shown code
     * resets it, so a second initialize always throws.
     */
    private static boolean initialized = false;
    /**
     * Read by checkRequiredPermissions to decide whether background location is checked.
     */
    private static boolean useInBackgroundService = false;
    private static boolean runCallbacksOnUIThread = true;
    /**
     * Non-null while a session is open; startSession sets it and endSession clears it.
     */
    private static SessionInfo sessionInfo = null;

    /**
     * Android log priorities rise from VERBOSE (2) to ASSERT (7), so this threshold hides
     * everything below INFO until initialize replaces it.
     */
    private static int minimumLogLevel = android.util.Log.INFO;

    /**
     * Created only when callbacks are not sent to the main thread; it stays null otherwise.
     */
    private static HandlerThread callbackHandlerThread = null;
    private static Handler callbackHandler = null;

    /**
     * Uses the defaults of the short overloads (VERBOSE threshold, callbacks on the UI thread) and
     * then checks permissions at once, so the delegate is called before this returns.
     */
    @Deprecated
    public static void initialize(IPermissionsCallback delegate,
                                  Context context,
                                  boolean enableRawDataLogging) throws IllegalStateException
    {
        initialize(false, enableRawDataLogging, android.util.Log.VERBOSE, true);
        checkRequiredPermissions(context, delegate);
    }

    @Deprecated
    public static void initialize(IPermissionsCallback delegate,
                                  Context context,
                                  boolean requireBackgroundUse,
                                  boolean enableRawDataLogging) throws IllegalStateException
    {
        initialize(requireBackgroundUse, enableRawDataLogging, android.util.Log.VERBOSE, true);
        checkRequiredPermissions(context, delegate);
    }

    @Deprecated
    public static void initialize(IPermissionsCallback delegate,
                                  Context context,
                                  boolean requireBackgroundUse,
                                  boolean enableRawDataLogging,
                                  int minLogLevel,
                                  boolean runCallbacksOnUIThread) throws IllegalStateException
    {
        initialize(requireBackgroundUse, enableRawDataLogging, minLogLevel, runCallbacksOnUIThread);
        checkRequiredPermissions(context, delegate);
    }

    /**
     * Same as initialize(false, enableRawDataLogging): no background use, VERBOSE threshold,
     * callbacks on the main looper.
     */
    public static void initialize(boolean enableRawDataLogging) throws IllegalStateException
    {
        initialize(false, enableRawDataLogging, android.util.Log.VERBOSE, true);
    }

    public static void initialize(boolean requireBackgroundUse,
                                  boolean enableRawDataLogging) throws IllegalStateException
    {
        initialize(requireBackgroundUse, enableRawDataLogging, android.util.Log.VERBOSE, true);
    }

    /**
     * Throws IllegalStateException if the SDK is already initialized; all other overloads end
     * here.
     */
    public static void initialize(boolean requireBackgroundUse,
                                  boolean enableRawDataLogging,
                                  int minLogLevel,
                                  boolean runCallbacksOnUIThread) throws IllegalStateException
    {
        synchronized (sdkLock)
        {
            // The check and the set happen under the lock, so two racing callers cannot both
            // initialize.
            if (initialized) throw new IllegalStateException("SDK already initialized");
            initialized = true;

            WelralinSdk.useInBackgroundService = requireBackgroundUse;
            WelralinSdk.runCallbacksOnUIThread = runCallbacksOnUIThread;
            minimumLogLevel = minLogLevel;

            // The handler is bound to either the main looper or a dedicated thread's looper.
            // runCallback and getCallbackHandler use it, so all posted callbacks run on that one
            // thread in posting order.
            if (WelralinSdk.runCallbacksOnUIThread)
            {
                callbackHandler = new Handler(Looper.getMainLooper());
            }
            else
            {
                callbackHandlerThread = new HandlerThread("WelralinSdkCallbackThread");
                // The thread must be started before getLooper is called; getLooper waits for the
                // looper of a started thread.
                callbackHandlerThread.start();
                callbackHandler = new Handler(callbackHandlerThread.getLooper());
            }

            // The same flag enables both the raw and the processed loggers. startSession and the
            // storage permission check later read the raw logger's state.
            RawDataLogger.enableDataLoggers(enableRawDataLogging);
            ProcessedDataLogger.enableDataLoggers(enableRawDataLogging);

            sdkLog(android.util.Log.INFO, "init", "Welralin SDK Android Library Version 22.08d (Build 10059) initialized");

            if (WelralinSdk.runCallbacksOnUIThread)
            {
                sdkLog(android.util.Log.INFO, "init", "Callbacks running on UI thread");
            }
            else
            {
                sdkLog(android.util.Log.INFO, "init", String.format(Locale.getDefault(), "Callbacks running on background callback thread, thread id: %d", callbackHandlerThread.getThreadId()));
            }
        }
    }

    /**
     * Queues the runnable on the callback handler's thread and returns at once. It throws if the
     * SDK is not initialized, because callbackHandler is null until then.
     */
    public static void runCallback(Runnable runnable)
    {
        synchronized (sdkLock)
        {
            if (!initialized) throw new IllegalStateException("SDK not yet initialized");
        }
        callbackHandler.post(runnable);
    }

    /**
     * Like runCallback, but the runnable runs no sooner than delay milliseconds after posting.
     */
    public static void runCallback(Runnable runnable, long delay)
    {
        synchronized (sdkLock)
        {
            if (!initialized) throw new IllegalStateException("SDK not yet initialized");
        }
        callbackHandler.postDelayed(runnable, delay);
    }

    /**
     * Uses "." as the folder, so the session writes directly into the app-specific external files
     * directory.
     */
    public static SessionInfo startSession(Context context)
    {
        return startSession(context, ".");
    }

    /**
     * Creates the folder under the app's external files directory if it is missing and returns a
     * SessionInfo for it. It throws IllegalStateException when the SDK is not initialized, a
     * session is open, raw logging is off, external storage is not mounted, or the folder cannot
     * be created or written.
     */
    public static SessionInfo startSession(Context context, String rootFolder)
    {
        synchronized (sdkLock)
        {
            if (!initialized) throw new  IllegalStateException("SDK not yet initialized");
        }

        // Only one session may be open at a time; endSession must be called before another can
        // start.
        if (sessionInfo != null)
        {
            throw new IllegalStateException("A session is already in progress. You need to call endSession() before starting a new session.");
        }

        if( !RawDataLogger.areDataLoggersEnabled())
        {
            throw new IllegalStateException("Raw data logs are not enabled or allowed by user");
        }

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            throw  new IllegalStateException("No external storage - unable to log data");
        }

        // A relative rootFolder such as "logs/run1" becomes a path under the external files
        // directory, and mkdirs creates any missing parent folders.
        File file = new File(context.getExternalFilesDir(null), rootFolder);
        // An existing folder is checked for write access; a new folder is assumed writable once
        // mkdirs succeeds.
        if( ! file.exists() )
        {
            if( !file.mkdirs() )
            {
                throw new IllegalStateException(String.format("Unable to access folder %s - permission not asked/granted by user or invalid path", rootFolder));
            }
        }
        else
        {
            if ( !file.canWrite())
            {
                throw new IllegalStateException(String.format("Unable to access folder %s - permission not asked/granted by user?", rootFolder));
            }
        }

        sessionInfo = new SessionInfo(file);
        return sessionInfo;
    }

    /**
     * Returns the session that was open and clears it, which lets startSession be called again. It
     * throws if no session is open.
     */
    public static SessionInfo endSession()
    {
        synchronized (sdkLock)
        {
            if (!initialized) throw new  IllegalStateException("SDK not yet initialized");
        }

        if (sessionInfo == null)
        {
            throw new IllegalStateException("No session in progress. You need to call startSession() first.");
        }

        SessionInfo temp = sessionInfo;
        sessionInfo = null;
        return temp;
    }

    /**
     * Returns null when no session is open.
     */
    public static SessionInfo getSessionInfo()
    {
        return sessionInfo;
    }

    /**
     * Checks only the permissions that apply to this device and configuration. Each one goes into
     * the list that matches the status PermissionUtils reports for it. Statuses not named in the
     * switches fall to default and the permission is left out of every list. The delegate is
     * called synchronously on the caller's thread, not through the callback handler.
     */
    public static void checkRequiredPermissions(Context context, IPermissionsCallback delegate) throws IllegalStateException
    {
        synchronized (sdkLock)
        {
            if (!initialized) throw new  IllegalStateException("SDK not yet initialized");
        }

        ArrayList<String> permissionsToBeRequested = new ArrayList<>();
        ArrayList<String> permissionsGranted = new ArrayList<>();
        ArrayList<String> permissionsOptionalRationale = new ArrayList<>();
        ArrayList<String> permissionsDisabled = new ArrayList<>();

        // On API 31 and above, Bluetooth scanning and connecting are checked instead of fine
        // location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            switch (PermissionUtils.checkPermission(context, Manifest.permission.BLUETOOTH_SCAN)) {
                case permissionToBeRequested:
                    permissionsToBeRequested.add(Manifest.permission.BLUETOOTH_SCAN);
                    break;
                case permissionDisabled:
                    permissionsDisabled.add(Manifest.permission.BLUETOOTH_SCAN);
                    break;
                case permissionGranted:
                    permissionsGranted.add(Manifest.permission.BLUETOOTH_SCAN);
                    break;

                case permissionOptionalRationaleRequested:
                    permissionsOptionalRationale.add(Manifest.permission.BLUETOOTH_SCAN);
                    break;

                default:
                    break;
            }

            switch (PermissionUtils.checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) {
                case permissionToBeRequested:
                    permissionsToBeRequested.add(Manifest.permission.BLUETOOTH_CONNECT);
                    break;
                case permissionDisabled:
                    permissionsDisabled.add(Manifest.permission.BLUETOOTH_CONNECT);
                    break;
                case permissionGranted:
                    permissionsGranted.add(Manifest.permission.BLUETOOTH_CONNECT);
                    break;

                case permissionOptionalRationaleRequested:
                    permissionsOptionalRationale.add(Manifest.permission.BLUETOOTH_CONNECT);
                    break;

                default:
                    break;
            }
        }

        // Below API 31, fine location is checked in place of the Bluetooth permissions, so each
        // device checks exactly one of these two sets.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        {
            switch (PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                case permissionToBeRequested:
                    permissionsToBeRequested.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    break;
                case permissionDisabled:
                    permissionsDisabled.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    break;
                case permissionGranted:
                    permissionsGranted.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    break;

                case permissionOptionalRationaleRequested:
                    permissionsOptionalRationale.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    break;

                default:
                    break;
            }
        }

        if (useInBackgroundService)
        {
            // Background location is checked only on API 29 and 30, and only when initialize asked
            // for background use. For example, on API 30 with background use on, both fine and
            // background location are checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            {
                switch (PermissionUtils.checkPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    case permissionToBeRequested:
                        permissionsToBeRequested.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                        break;
                    case permissionDisabled:
                        permissionsDisabled.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                        break;
                    case permissionGranted:
                        permissionsGranted.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                        break;

                    case permissionOptionalRationaleRequested:
                        permissionsOptionalRationale.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                        break;

                    default:
                        break;
                }
            }
        }

        // Storage write permission matters only up to API 28 and only when raw logging is on. On
        // an API 30 device with logging on, this block is skipped.
        if (RawDataLogger.areDataLoggersEnabled() && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P))
        {
            switch (PermissionUtils.checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                case permissionToBeRequested:
                    permissionsToBeRequested.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    break;
                case permissionDisabled:
                    permissionsDisabled.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    break;
                case permissionGranted:
                    permissionsGranted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    break;

                case permissionOptionalRationaleRequested:
                    permissionsOptionalRationale.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    break;

                default:
                    break;
            }
        }

        // The delegate is called in a fixed order: disabled, rationale, to be requested, then
        // granted. Empty groups are skipped, so a delegate may receive no call at all.
        if (!permissionsDisabled.isEmpty())
            delegate.didPermissionsDisabled(permissionsDisabled.toArray(new String[0]));

        if (!permissionsOptionalRationale.isEmpty())
            delegate.didPermissionsOptionalRationaleRequested(permissionsOptionalRationale.toArray(new String[0]));

        if (!permissionsToBeRequested.isEmpty())
            delegate.didPermissionsToBeRequested(permissionsToBeRequested.toArray(new String[0]));

        if (!permissionsGranted.isEmpty())
            delegate.didPermissionsGranted(permissionsGranted.toArray(new String[0]));
    }

    public static boolean isInitialized()
    {
        return initialized;
    }

    public static boolean runsCallbacksOnUIThread()
    {
        return runCallbacksOnUIThread;
    }

    /**
     * Returns null before initialize; after it, this is the handler that runCallback posts to.
     */
    public static Handler getCallbackHandler()
    {
        return callbackHandler;
    }

    /**
     * Prefixes the tag with the class name, so the tag "init" becomes "WelralinSdk/init".
     */
    public static void sdkLog(int logLevel, String tag, String msg)
    {
        String logTag = TAG + "/" + tag;

        // A message passes when its priority is at least the threshold. With the threshold at INFO
        // (4), a DEBUG (3) message is dropped and a WARN (5) message is printed.
        if( minimumLogLevel <= logLevel )
        {
			// Values outside the six Android priorities reach default and are dropped without
			// output.
			switch( logLevel )
            {
                case android.util.Log.ERROR:
                    android.util.Log.e(logTag, msg);
                    break;

                case android.util.Log.WARN:
                    android.util.Log.w(logTag, msg);
                    break;

                case android.util.Log.INFO:
                    android.util.Log.i(logTag, msg);
                    break;

                case android.util.Log.DEBUG:
                    android.util.Log.d(logTag, msg);
                    break;

                case android.util.Log.VERBOSE:
                    android.util.Log.v(logTag, msg);
                    break;

                case android.util.Log.ASSERT:
                    // Log.wtf reports a condition that should never happen; depending on system
                    // settings it may do more than write a log line.
                    android.util.Log.wtf(logTag, msg);
                    break;

                default:
                    break;
            }
        }
    }
}
