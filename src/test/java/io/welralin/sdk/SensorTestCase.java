/*
 * JUnit base that gives each test a fresh Application with Bluetooth set up and a simulated sensor
 * in range, then shuts the sensor down after the test.
 */
package io.welralin.sdk;

import android.app.Application;

import io.welralin.simulator.SimulatedSensor;

import org.junit.After;
import org.junit.Before;

/** Base of the tests that run the SDK against a simulated sensor in range. */
public abstract class SensorTestCase {
    protected Application app;
    protected SimulatedSensor sensor;

    /**
     * Subclasses may return true. It takes effect only if theirs is the first SDK initialization
     * in the process.
     */
    protected boolean rawDataLogging() {
        return false;
    }

    @Before
    public void setUpSensor() {
        app = SensorHarness.setUpBluetooth(rawDataLogging());
        sensor = SensorHarness.sensor(app);
    }

    @After
    public void shutDownSensor() {
        sensor.shutdown();
    }
}
