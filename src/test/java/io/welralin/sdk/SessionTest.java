/*
 * Runs one recording session against the simulated sensor and checks the files it leaves. A test
 * starts a session, streams points through the harness and logs the app's own rows with a
 * ProcessedDataLogger. It then ends the session and reads back two files: the raw CSV named after
 * the device and the app's CSV. Only one session may be open at a time, so any session still open
 * is ended after each test.
 */
package io.welralin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.Environment;

import io.welralin.sdk.SensorHarness.Recorder;
import io.welralin.sdk.StreamingServiceTest.StreamRecorder;
import io.welralin.sdk.data.DataPoint;
import io.welralin.sdk.data.SessionInfo;
import io.welralin.sdk.loggers.ProcessedDataLogger;
import io.welralin.sdk.services.StreamingService;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Raw data logging is enabled here, for the whole JVM. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends SensorTestCase {

    @Override
    protected boolean rawDataLogging() {
        return true;
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Guarded because endSession throws IllegalStateException when no session is open, as the
        // last test shows.
        if (WelralinSdk.getSessionInfo() != null) {
            WelralinSdk.endSession();
        }
    }

    @Test
    public void recordsOneRawRowPerStreamedPointAndTheAppsOwnRows() throws Exception {
        SessionInfo session = WelralinSdk.startSession(app, "walk");
        ProcessedDataLogger steps = new ProcessedDataLogger("steps", "Tick,Ax");
        Core core = SensorHarness.connectedCore(app, new Recorder());
        StreamRecorder delegate = new StreamRecorder();
        StreamingService stream = SensorHarness.readyService(core, StreamingServiceTest.STREAMING, delegate);
        delegate.awaitPoints(10);
        stream.disconnect();
        delegate.await(StreamingServiceTest.STREAMING + " DISCONNECTED");
        // ownRows starts with the header the logger was created with, because its file is expected
        // to begin with that line.
        List<String> rows = new ArrayList<>(), ownRows = new ArrayList<>(List.of("Tick,Ax"));
        for (DataPoint p : delegate.points) {
            rows.add(p.toRawDataString());
            ownRows.add(p.tick + "," + p.accelerometer[0]);
            steps.logDataPoint(ownRows.get(ownRows.size() - 1));
        }
        // endSession hands back the very SessionInfo that startSession returned, and the files are
        // read only after it.
        assertSame(session, WelralinSdk.endSession());
        core.dispose();

        File folder = new File(app.getExternalFilesDir(null), "walk");
        // Exactly two files: the raw file for the one device and the steps file.
        assertEquals(2, folder.list().length);
        String headers = DataPoint.getRawDataHeaders();
        // Uses the default time zone and the US locale, matching how the Start line is expected to
        // read.
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(session.getSessionTimestamp()));
        // The raw file is the header, the metadata lines, the header again, then exactly the
        // points the callback received, in the same order.
        List<String> raw = new ArrayList<>(List.of(headers, "WelralinRawDataFormat: 3.0", "FirmwareRevision: N/A",
                "DeviceName: " + SensorHarness.NAME, "SerialNumber: N/A", "Location: N/A", "Start: " + start,
                "SamplingFrequency: 50", headers));
        raw.addAll(rows);
        assertEquals(raw, Files.readAllLines(new File(folder, session.getFilePrefix() + SensorHarness.NAME + ".csv").toPath()));
        assertEquals(ownRows, Files.readAllLines(new File(folder, session.getFilePrefix() + "steps.csv").toPath()));
    }

    @Test
    public void aSessionStartsOnceAndEndsOnce() {
        WelralinSdk.startSession(app, "once");
        // A second start fails while the first is open, even under another name.
        assertThrows(IllegalStateException.class, () -> WelralinSdk.startSession(app, "twice"));
        WelralinSdk.endSession();
        assertThrows(IllegalStateException.class, WelralinSdk::endSession);
    }
}
