/*
 * Checks WelralinSdk after an initialize with Log.WARN and false flags. runCallback runs work on a
 * thread named WelralinSdkCallbackThread rather than the UI thread. sdkLog drops INFO but passes
 * ERROR under the tag prefixed with WelralinSdk/.
 */
package io.welralin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Log;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WelralinSdkBackgroundTest {

    @Test
    public void callbacksRunOnTheSdkThreadAndLogsBelowTheLevelAreDropped() throws Exception {
        WelralinSdk.initialize(false, false, Log.WARN, false);
        assertFalse(WelralinSdk.runsCallbacksOnUIThread());

        CompletableFuture<String> thread = new CompletableFuture<>();
        WelralinSdk.runCallback(() -> thread.complete(Thread.currentThread().getName()));
        // Waits at most five seconds for the callback thread to report its name.
        assertEquals("WelralinSdkCallbackThread", thread.get(5, TimeUnit.SECONDS));

        // Cleared so only the two lines below are counted.
        ShadowLog.clear();
        WelralinSdk.sdkLog(Log.INFO, "test", "dropped");
        WelralinSdk.sdkLog(Log.ERROR, "test", "kept");
        assertEquals(1, ShadowLog.getLogsForTag("WelralinSdk/test").size());
        assertEquals("kept", ShadowLog.getLogsForTag("WelralinSdk/test").get(0).msg);
    }
}
