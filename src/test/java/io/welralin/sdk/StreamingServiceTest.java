/*
 * Streams from the simulated sensor through StreamingService and checks the decoded points against
 * the simulator's own signal. StreamRecorder collects points and streaming changes on the callback
 * thread while the test thread polls them. The tests cover the default protocol, channel 0's
 * settings, pause and resume, and disconnect and stop. They also cover start without connect, a
 * disconnect racing a connect, and a link loss followed by reconnect. A link loss must end the
 * receiving thread, and the ticks must start again from 1.
 */
package io.welralin.sdk;

import static io.welralin.sdk.SensorHarness.await;
import static io.welralin.sdk.SensorHarness.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import io.welralin.sdk.SensorHarness.Recorder;
import io.welralin.sdk.data.ChannelSettings;
import io.welralin.sdk.data.DataPoint;
import io.welralin.sdk.enums.CoreEvent;
import io.welralin.sdk.enums.ProtocolType;
import io.welralin.sdk.enums.ServiceType;
import io.welralin.sdk.interfaces.IStreamingServiceCallback;
import io.welralin.sdk.services.BaseService;
import io.welralin.sdk.services.ControlPointService;
import io.welralin.sdk.services.StreamingService;
import io.welralin.simulator.SensorControlPoint;
import io.welralin.simulator.SensorFrames;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamingServiceTest extends SensorTestCase {
    static final ServiceType STREAMING = ServiceType.WELRALIN_STREAMING_SERVICE;
    /**
     * Scales per range index, used as expected value = raw sample × table[the device's current
     * range index].
     */
    private static final double[] ACCEL10 = {0.003906253, 0.007812480, 0.015625024, 0.031249983};
    private static final double[] GYRO10 = {0.56, 1.12, 2.24, 4.48};

    /**
     * Collects Core events; loseAndReconnect counts CONNECTED in it to see the Core come back.
     */
    private final Recorder coreEvents = new Recorder();

    /** Records the data points and streaming changes as well, on the callback thread. */
    static class StreamRecorder extends Recorder implements IStreamingServiceCallback {
        /**
         * Filled on the callback thread and read on the test thread; loseAndReconnect clears it so
         * the ticks can be checked from 1 again.
         */
        final List<DataPoint> points = new ArrayList<>();

        @Override
        public void didUpdateData(DeviceDescriptor device, ServiceType type, DataPoint point) {
            points.add(point);
        }

        @Override
        public void didChangeStreaming(DeviceDescriptor device, ServiceType type, boolean isStarted) {
            add("streaming " + isStarted);
        }

        void awaitPoints(int n) {
            // Polls until at least n points are in, failing after the 15000 limit; more than n may
            // already have arrived.
            SensorHarness.await(n + " points", 15000, () -> points.size() >= n);
        }

        /** The first n points have the ticks 1..n and none was counted lost. */
        void assertInOrder(int n) {
            for (int i = 0; i < n; i++) {
                assertEquals(i + 1, points.get(i).tick);
                assertEquals(0, points.get(i).packetsLost);
            }
        }
    }

    @Test
    public void streamsTheSensorsFramesAsDataPointsPausesResumesAndEnds() throws Exception {
        Core core = SensorHarness.connectedCore(app, coreEvents);
        StreamRecorder delegate = new StreamRecorder();
        StreamingService stream = SensorHarness.readyService(core, STREAMING, delegate);
        delegate.awaitPoints(10);
        delegate.assertInOrder(10);
        SensorControlPoint device = sensor.controlPoint();
        for (DataPoint p : delegate.points.subList(0, 10)) {
            // Channel 0's default protocol, G20, sends channels 0-6, accelerometer and gyroscope.
            assertEquals(ProtocolType.G20, p.protocolType);
            // With the default channel 0 period of 20 this is 1000 / 20 = 50.
            assertEquals(1000 / device.channelPeriod(0), p.nominalSamplingFrequency);
            int[] channels = SensorFrames.channels(p.tick);
            // G20 carries channels 0-6 only, so channel 7 decodes as 0.
            channels[7] = 0;
            assertArrayEquals(channels, p.channels);
            for (int i = 0; i < 3; i++) {
                // Each axis must equal the simulator's raw value times the scale of the range the
                // sensor is set to, within 1e-3.
                assertEquals(SensorFrames.accel(p.tick)[i] * ACCEL10[device.accelRangeIndex()], p.accelerometer[i], 1e-3);
                assertEquals(SensorFrames.gyro(p.tick)[i] * GYRO10[device.gyroRangeIndex()], p.gyroscope[i], 1e-3);
            }
            // G20 sends no magnetometer, so all three axes stay 0.
            assertArrayEquals(new double[3], p.magnetometer, 0);
        }

        assertTrue(stream.pauseStreaming());
        delegate.await("streaming false");
        assertStill(delegate);
        assertTrue(stream.resumeStreaming());
        delegate.await("streaming true");
        int resumedAt = delegate.points.size();
        // Five points beyond those already in show that streaming really resumed.
        delegate.awaitPoints(resumedAt + 5);

        stream.disconnect();
        delegate.await(STREAMING + " DISCONNECTED");
        // Nothing arrives after the disconnect either, and stop still succeeds with the link
        // already gone.
        assertStill(delegate);
        stream.stop();
        delegate.await(STREAMING + " STOPPED");
        core.dispose();
    }

    /** No more points arrive once those already sent are in. */
    private static void assertStill(StreamRecorder delegate) {
        // The first wait lets points already in flight land before counting, so only later
        // arrivals fail the check.
        idle(300);
        int n = delegate.points.size();
        idle(500);
        assertEquals(n, delegate.points.size());
    }

    @Test
    public void streamsInTheProtocolAndPeriodOfChannel0() throws Exception {
        Core core = SensorHarness.connectedCore(app, coreEvents);
        ControlPointService controlPoint = SensorHarness.readyService(core, ServiceType.WELRALIN_CONTROL_POINT_SERVICE, new Recorder());
        // Channel 0 is set to period 10 with F20; the wait on the simulator makes sure this took
        // effect before streaming starts.
        controlPoint.writeChannelSettings(new ChannelSettings((short) 0, (short) 10, ProtocolType.F20, true, true, false));
        await("channel 0 in F20", 15000, () -> sensor.controlPoint().channelProtocol(0) == ProtocolType.F20.getByteVal());

        StreamRecorder delegate = new StreamRecorder();
        SensorHarness.readyService(core, STREAMING, delegate);
        delegate.awaitPoints(5);
        delegate.assertInOrder(5);
        for (DataPoint p : delegate.points) {
            assertEquals(ProtocolType.F20, p.protocolType);
            // 1000 / 10 = 100.
            assertEquals(100, p.nominalSamplingFrequency);
        }
        core.dispose();
    }

    @Test
    public void stopsAfterAStartWithoutConnect() throws Exception {
        Core core = SensorHarness.connectedCore(app, coreEvents);
        StreamRecorder delegate = new StreamRecorder();
        BaseService stream = core.getServiceByType(STREAMING);
        stream.start(delegate, app);
        // stop works from the started state without a connect having run.
        assertTrue(stream.stop());
        delegate.await(STREAMING + " STOPPED");
        core.dispose();
    }

    @Test
    public void aDisconnectBeforeTheStreamingLinkEndsTheConnectAndTheNextOneStreams() throws Exception {
        Core core = SensorHarness.connectedCore(app, coreEvents);
        StreamRecorder delegate = new StreamRecorder();
        BaseService stream = core.getServiceByType(STREAMING);
        stream.start(delegate, app);
        stream.connect();
        // The control point step has only begun: the streaming link does not exist yet.
        assertTrue(stream.disconnect());
        delegate.await(STREAMING + " DISCONNECTED");
        // Gives an abandoned connect time to finish if it were still running; no CONNECTED may
        // appear.
        idle(1000);
        assertFalse(delegate.has(STREAMING + " CONNECTED"));

        // The service is usable again: a fresh connect streams from tick 1.
        assertTrue(stream.connect());
        delegate.awaitPoints(5);
        delegate.assertInOrder(5);
        core.dispose();
    }

    @Test
    public void theReceivingThreadEndsOnALinkLossAndPointsKeepTheirOrderAfterReconnect() throws Exception {
        // Receiving threads left by other tests in this JVM, so that only this test's thread
        // counts on top of them.
        long others = receivingThreads();
        Core core = SensorHarness.connectedCore(app, coreEvents);
        StreamRecorder delegate = new StreamRecorder();
        BaseService stream = core.getServiceByType(STREAMING);
        stream.start(delegate, app);
        stream.connect();
        // Lost first while the thread still waits for the service to be ready, then while it reads.
        delegate.await(STREAMING + " CONNECTED");
        loseAndReconnect(stream, delegate, others, 1);
        delegate.awaitPoints(20);
        delegate.assertInOrder(20);
        // Exactly one receiving thread after the reconnect: the lost one ended and no second one
        // was started.
        assertEquals(others + 1, receivingThreads());
        loseAndReconnect(stream, delegate, others, 2);
        delegate.awaitPoints(30);
        delegate.assertInOrder(30);
        core.dispose();
    }

    private void loseAndReconnect(BaseService stream, StreamRecorder delegate, long others, int n) throws Exception {
        sensor.goOutOfRange();
        // Waits for the n-th signal loss, since earlier losses were already counted.
        await("signal lost", 15000, () -> delegate.count(STREAMING + " SIGNAL_LOST") == n);
        await("the receiving thread to end", 5000, () -> receivingThreads() == others);
        sensor.comeBackInRange();
        // The first connection plus n reconnects gives n + 1 CONNECTED events.
        await("Core reconnected", 15000, () -> coreEvents.count(CoreEvent.CONNECTED.toString()) == n + 1);
        // Cleared before connect, so the next points, which start again at tick 1, can be checked
        // with assertInOrder.
        delegate.points.clear();
        assertTrue(stream.connect());
    }

    /** StreamingService receiving threads alive in this JVM. */
    private static long receivingThreads() {
        // Counts live threads with a stack frame whose method name starts with that prefix.
        return SensorHarness.liveThreads(f -> f.getMethodName().startsWith("lambda$startReceivingThread"));
    }

    @Test
    public void sessionsNeedRawDataLogging() {
        // Storage is mounted, so the refusal can only come from this class not overriding
        // rawDataLogging as SessionTest does.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertThrows(IllegalStateException.class, () -> WelralinSdk.startSession(app, "session"));
    }
}
