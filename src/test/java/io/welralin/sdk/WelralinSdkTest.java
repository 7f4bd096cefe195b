/*
 * Checks WelralinSdk.initialize with a permission callback when only BLUETOOTH_SCAN is granted. It
 * reports BLUETOOTH_CONNECT to be requested and SCAN granted, then a later check sorts them again.
 * Callbacks are posted to the main looper, and a second initialize is refused.
 */
package io.welralin.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import io.welralin.sdk.interfaces.IPermissionsCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelralinSdkTest {

    @Test
    public void initializeSortsPermissionsAndRunsCallbacksOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // Only scan is granted, so connect is the one left to ask for.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        List<String> calls = new ArrayList<>();
        IPermissionsCallback delegate = new IPermissionsCallback() {
            public void didPermissionsDisabled(String[] p) { calls.add("disabled " + String.join(",", p)); }
            public void didPermissionsToBeRequested(String[] p) { calls.add("request " + String.join(",", p)); }
            public void didPermissionsGranted(String[] p) { calls.add("granted " + String.join(",", p)); }
            public void didPermissionsOptionalRationaleRequested(String[] p) { calls.add("rationale " + String.join(",", p)); }
        };

        // The SDK must be initialized before runCallback is used; until then the call throws.
        assertThrows(IllegalStateException.class, () -> WelralinSdk.runCallback(() -> { }));
        WelralinSdk.initialize(delegate, app, false);
        assertArrayEquals(new String[]{"request " + Manifest.permission.BLUETOOTH_CONNECT,
                "granted " + Manifest.permission.BLUETOOTH_SCAN}, calls.toArray());

        // A permission asked for once and still refused is reported as disabled afterwards.
        calls.clear();
        WelralinSdk.checkRequiredPermissions(app, delegate);
        assertArrayEquals(new String[]{"disabled " + Manifest.permission.BLUETOOTH_CONNECT,
                "granted " + Manifest.permission.BLUETOOTH_SCAN}, calls.toArray());

        List<String> ran = new ArrayList<>();
        WelralinSdk.runCallback(() -> ran.add(Thread.currentThread().getName()));
        // The callback is posted to the main looper and runs only once the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Looper.getMainLooper().getThread().getName(), ran.get(0));
        assertTrue(WelralinSdk.runsCallbacksOnUIThread());

        // Once initialized, any further initialize throws, whatever its argument.
        assertThrows(IllegalStateException.class, () -> WelralinSdk.initialize(true));
    }
}
