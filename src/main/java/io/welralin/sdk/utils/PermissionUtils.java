/*
 * Sorts an Android runtime permission into one of four states, so callers can decide whether to
 * request it, show a rationale, or treat it as disabled. checkPermission first asks the platform
 * whether the permission is granted. If it is not, an Activity context is asked whether a
 * rationale should be shown. Otherwise a per-permission flag in a private SharedPreferences file
 * decides: the first ungranted check reads it as true and clears it, and later ungranted checks
 * return permissionDisabled. A check can therefore change stored state, so the order of calls
 * matters.
 */
package io.welralin.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.welralin.sdk.WelralinSdk;

/**
 * @file PermissionUtils
 * @brief Util class to check and store the status of permissions
 */
public class PermissionUtils {

    private static final String TAG = PermissionUtils.class.getSimpleName();
    private static final String WELRALIN_SDK_PERMISSIONS_FILE = "sensorialibrary_permission";
    /**
     * The stored key is this prefix plus the permission string, giving one flag per permission,
     * e.g. "firstTime.android.permission.CAMERA".
     */
    private static final String FIRST_TIME_KEY = "firstTime.";

    public enum PermissionStatus
    {
        permissionGranted,
        permissionToBeRequested,
        permissionOptionalRationaleRequested,
        permissionDisabled
    }

    /**
     * A missing key defaults to true, so a permission never checked before counts as a first time.
     */
    private static boolean getApplicationLaunchedFirstTime(Context context, String permission) {
        SharedPreferences sharedPref = context.getSharedPreferences(WELRALIN_SDK_PERMISSIONS_FILE, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(FIRST_TIME_KEY + permission, true);
    }

    /**
     * The flag is only ever cleared here, never set back to true.
     */
    private static void setApplicationLaunchedFirstTime(Context context, String permission) {
        SharedPreferences sharedPref = context.getSharedPreferences(WELRALIN_SDK_PERMISSIONS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(FIRST_TIME_KEY + permission, false);
        editor.apply();
    }

    private static boolean isRuntimePermissionRequired()
    {
        // Runtime permission checks are always performed
        return true;
    }

    public static PermissionStatus checkPermission(Context context, String permission)
    {
        // Every branch below overwrites this initial value.
        PermissionStatus result = PermissionStatus.permissionDisabled;
        WelralinSdk.sdkLog(Log.DEBUG, TAG, "check permission: " + permission);
        // Check whether a runtime permission check is required
        if (! isRuntimePermissionRequired())
        {
            WelralinSdk.sdkLog(Log.DEBUG, TAG, "Runtime permission not required, API < 23");
            result = PermissionStatus.permissionGranted;
        }
        else
        {
            // Check if permission is granted
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
            {
                // Check if called from an activity
                if (context instanceof Activity) {
                    // Check if permission request should be shown for user.
                    // Optional Rationale Explanation should be required if the user declines the permission the first time,
                    // but does not check the Don't request again check box.
                    boolean showPermissionRequestDialog = ActivityCompat.shouldShowRequestPermissionRationale((Activity)context, permission);

                    // The rationale case wins over the first-time flag, and the flag is left
                    // untouched on this path.
                    if (showPermissionRequestDialog) {
                        result = PermissionStatus.permissionOptionalRationaleRequested;
                    } else {
                        // Reading and then clearing the flag means the first ungranted check
                        // returns permissionToBeRequested and the next returns permissionDisabled,
                        // unless the permission was granted in between.
                        if (getApplicationLaunchedFirstTime(context, permission)) {
                            WelralinSdk.sdkLog(Log.DEBUG, TAG, "ApplicationLaunchedFirstTime");
                            setApplicationLaunchedFirstTime(context, permission);
                            result = PermissionStatus.permissionToBeRequested;
                        } else {
                            WelralinSdk.sdkLog(Log.DEBUG, TAG, "onPermissionDisabled");
                            result = PermissionStatus.permissionDisabled;
                        }
                    }
                } else {
                    // A non-Activity context cannot be asked about a rationale, so only the stored
                    // flag decides here.
                    WelralinSdk.sdkLog(Log.DEBUG, TAG, "Service: Permission Requested");
                    if (getApplicationLaunchedFirstTime(context, permission)) {
                        WelralinSdk.sdkLog(Log.DEBUG, TAG, "ApplicationLaunchedFirstTime");
                        setApplicationLaunchedFirstTime(context, permission);
                        result = PermissionStatus.permissionToBeRequested;
                    } else {
                        WelralinSdk.sdkLog(Log.DEBUG, TAG, "onPermissionDisabled");
                        result = PermissionStatus.permissionDisabled;
                    }
                }
            }
            else
            {
                WelralinSdk.sdkLog(Log.DEBUG, TAG, "Permission already granted");
                result = PermissionStatus.permissionGranted;
            }
        }
        return result;
    }
}
