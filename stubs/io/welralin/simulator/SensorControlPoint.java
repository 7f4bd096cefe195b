/*
 * Part of the simulated sensor, a stand-in for the Bluetooth device used by the tests: the
 * control-point state machine. It keeps the sensor's settings and answers every request written to
 * TX from them, in the reply layouts that the SDK's commands parse. Plain Java, no Android.
 */
package io.welralin.simulator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Requests are [code hi][code lo][function][payload..]; replies echo the code, then opcode 08 (ack),
 * 09 (error, code in byte 3) or 15 (NACK, reason in byte 3), then the data.
 */
public class SensorControlPoint {

    private static final int PROTOCOL_VERSION = 0x0102;

    // Per sensor (0 accelerometer, 1 gyroscope, 2 magnetometer). RANGES lists the ranges the SDK
    // names, in the order of the range index carried by the streaming frames.
    private static final int[][] RANGES = {{2, 4, 8, 16}, {245, 500, 1000, 2000}, {4, 6, 12, 16}};
    private static final int[] RATE_MIN = {13, 13, 4};
    private static final int[] RATE_MAX = {1660, 1660, 80};
    private static final int[] DEFAULT_RATE = {104, 104, 20};
    private static final int[] DEFAULT_RANGE = {4, 2000, 12};

    // Per channel: {period ms, protocol byte, flags}; flags bit 0 enabled, bit 2 log, bit 3 BLE.
    private static final int[][] DEFAULT_CHANNEL = {{20, 0x01, 0x09}, {20, 0x01, 0x00}, {20, 0x01, 0x00}};
    private static final int FLAG_BITS = 0x0D;
    private static final List<Integer> PROTOCOLS = Arrays.asList(0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x0D, 0x0E, 0x0F);

    // Not reset by "load defaults": storage, factory data and the power supply.
    private byte[] eeprom = new byte[256];
    private int deviceAspect = 0;
    private boolean charging = false, chargeComplete = false;

    // Cleared by a power cycle.
    private boolean eepromAcquired, hapticAcquired, ledPaused;

    // Settings, restored by "load defaults".
    private byte[] ledPattern;
    private int fastTimeout, slowTimeout;
    private byte[] wakeUpSensitivity;
    private final int[] rate = new int[3], range = new int[3];
    private final short[] calibration = new short[3];
    private final int[][] channels = new int[3][3];

    public SensorControlPoint() {
        Arrays.fill(eeprom, (byte) 0xFF);
        loadDefaults();
    }

    /** One request written to TX (20 bytes). Returns the notifications to send on RX, in order: usually one, none for reset, two for the magnetometer calibration trigger. Each exactly as long as its layout. */
    public synchronized List<byte[]> answer(byte[] request) {
        byte[] r = Arrays.copyOf(request, 20);
        byte[] reply = handle(r);
        if (reply == null) {
            return Collections.emptyList();
        }
        if (r[0] == 0x03 && r[1] == 0x03 && r[2] == 0x08) {
            // Calibration trigger: the ack, then the calibration result.
            return Arrays.asList(reply, ack(r, 0x08, 0x64));
        }
        return Collections.singletonList(reply);
    }

    public synchronized int channelProtocol(int channel) {
        return channels[channel][1];
    }

    public synchronized int channelPeriod(int channel) {
        return channels[channel][0];
    }

    public synchronized int accelRangeIndex() {
        return rangeIndex(0);
    }

    public synchronized int gyroRangeIndex() {
        return rangeIndex(1);
    }

    public synchronized int magRangeIndex() {
        return rangeIndex(2);
    }

    /** The power supply, as status byte 0 reports it: bit 0 charging, bit 2 charge complete. */
    public synchronized void setCharging(boolean charging, boolean complete) {
        this.charging = charging;
        chargeComplete = complete;
    }

    /** Fits an EEPROM of this many bytes, erased (0 for none: acquiring it then finds nothing). */
    public synchronized void setEepromSize(int bytes) {
        eeprom = new byte[bytes];
        Arrays.fill(eeprom, (byte) 0xFF);
    }

    private void loadDefaults() {
        ledPaused = false;
        ledPattern = new byte[5];
        fastTimeout = 30;
        slowTimeout = 600;
        wakeUpSensitivity = new byte[3];
        for (int i = 0; i < 3; i++) {
            restoreSensor(i);
            restoreChannel(i);
            calibration[i] = 0;
        }
    }

    private void restoreSensor(int s) {
        rate[s] = DEFAULT_RATE[s];
        range[s] = DEFAULT_RANGE[s];
    }

    private void restoreChannel(int n) {
        System.arraycopy(DEFAULT_CHANNEL[n], 0, channels[n], 0, 3);
    }

    /** The smallest listed range that covers the written one (the SDK checks only the bounds). */
    private int rangeIndex(int s) {
        int i = 0;
        while (i < 3 && RANGES[s][i] < range[s]) {
            i++;
        }
        return i;
    }

    /** The reply to one request, or null when the device sends none. */
    private byte[] handle(byte[] r) {
        int fn = r[2] & 0xFF;
        switch ((r[0] & 0xFF) << 8 | (r[1] & 0xFF)) {
            case 0x0101:
                return ack(r, PROTOCOL_VERSION >> 8, PROTOCOL_VERSION);
            case 0x0102:
                return ack(r, status0(), status1(), status2(), 0x00);
            case 0x0103:
                loadDefaults();
                return ack(r);
            case 0x0105:
                // Power cycle: the device restarts without answering.
                eepromAcquired = hapticAcquired = ledPaused = false;
                return null;
            case 0x0106:
                if (fn == 0x01) {
                    // Read back little-endian, as ReadAdvertisingTimeoutCommand parses it.
                    return ack(r, fastTimeout, fastTimeout >> 8, slowTimeout, slowTimeout >> 8);
                }
                if (fn != 0x02) {
                    break;
                }
                int fast = u16(r, 3), slow = u16(r, 5);
                if (!timeoutValid(fast) || !timeoutValid(slow)) {
                    return error(r, 0x01);
                }
                fastTimeout = fast;
                slowTimeout = slow;
                return ack(r);
            case 0x0107:
                if (fn != 0x04) {
                    break;
                }
                for (int i = 3; i < 6; i++) {
                    if (r[i] < 0 || r[i] > 31) {
                        return error(r, 0x01);
                    }
                }
                wakeUpSensitivity = Arrays.copyOfRange(r, 3, 6);
                return ack(r);
            case 0x0109:
                if (fn == 0x01) {
                    return ack(r, deviceAspect);
                }
                if (fn != 0x02) {
                    break;
                }
                deviceAspect = r[3];
                return ack(r);
            case 0x0201:
                ledPaused = true;
                return ack(r);
            case 0x0202:
                ledPaused = false;
                return ack(r);
            case 0x0203:
                ledPattern = Arrays.copyOfRange(r, 2, 7);
                return ack(r);
            case 0x0301:
            case 0x0302:
            case 0x0303:
                return sensor(r, r[1] - 1, fn);
            case 0x0401:
            case 0x0402:
            case 0x0403:
                return channel(r, r[1] - 1, fn);
            case 0x0501:
            case 0x0502:
                return eepromAccess(r, r[1] == 0x02);
            case 0x0503:
                // Detect result 01 found, 00 none.
                eepromAcquired = eeprom.length > 0;
                return ack(r, eepromAcquired ? 0x01 : 0x00);
            case 0x0504:
                eepromAcquired = false;
                return ack(r);
            case 0x0601:
                // Status 00 initialized, 01 no haptic driver.
                return ack(r, hapticAcquired ? 0x00 : 0x01);
            case 0x0602:
                hapticAcquired = true;
                return ack(r, 0x00, 0xE0);
            case 0x0603:
                hapticAcquired = false;
                return ack(r);
            case 0x0604:
            case 0x0605:
                return hapticAcquired ? ack(r) : error(r, 0x01);
        }
        return nack(r);
    }

    private byte[] sensor(byte[] r, int s, int fn) {
        int value = u16(r, 3);
        switch (fn) {
            case 0x01:
                return ack(r, rate[s] >> 8, rate[s]);
            case 0x02:
                if (value < RATE_MIN[s] || value > RATE_MAX[s]) {
                    return error(r, 0x01);
                }
                rate[s] = value;
                return ack(r);
            case 0x03:
                return ack(r, range[s] >> 8, range[s]);
            case 0x04:
                if (value < RANGES[s][0] || value > RANGES[s][3]) {
                    return error(r, 0x01);
                }
                range[s] = value;
                return ack(r);
            case 0x05:
                restoreSensor(s);
                return ack(r);
            case 0x06:
                if (s == 2) {
                    return ack(r, calibration[0] >> 8, calibration[0], calibration[1] >> 8, calibration[1],
                            calibration[2] >> 8, calibration[2]);
                }
                break;
            case 0x07:
                if (s == 2) {
                    for (int i = 0; i < 3; i++) {
                        calibration[i] = (short) u16(r, 3 + 2 * i);
                    }
                    return ack(r);
                }
                break;
            case 0x08:
                if (s == 2) {
                    return ack(r);
                }
                break;
        }
        return nack(r);
    }

    private byte[] channel(byte[] r, int n, int fn) {
        int[] ch = channels[n];
        int value = r[3] & 0xFF;
        switch (fn) {
            case 0x01:
                return ack(r, ch[0], ch[1], ch[2]);
            case 0x02:
                if (!periodValid(value) || !PROTOCOLS.contains(r[4] & 0xFF)) {
                    return error(r, 0x01);
                }
                ch[0] = value;
                ch[1] = r[4] & 0xFF;
                ch[2] = r[5] & FLAG_BITS;
                return ack(r);
            case 0x03:
                restoreChannel(n);
                return ack(r);
            case 0x04:
                if (!PROTOCOLS.contains(value)) {
                    return error(r, 0x01);
                }
                ch[1] = value;
                return ack(r);
            case 0x05:
                if (!periodValid(value)) {
                    return error(r, 0x01);
                }
                ch[0] = value;
                return ack(r);
            case 0x06:
            case 0x07:
            case 0x08:
                // Enable, transmit via BLE, log to local memory.
                int bit = fn == 0x06 ? 0x01 : fn == 0x07 ? 0x08 : 0x04;
                ch[2] = value != 0 ? ch[2] | bit : ch[2] & ~bit;
                return ack(r);
        }
        return nack(r);
    }

    /** Read: 05 01 off len; write: 05 02 off len data[16]. Errors 01 out of bounds, 02 too long, 03 no EEPROM. */
    private byte[] eepromAccess(byte[] r, boolean write) {
        int offset = r[2] & 0xFF, length = r[3] & 0xFF;
        if (!eepromAcquired) {
            return error(r, 0x03);
        }
        if (length > 16) {
            return error(r, 0x02);
        }
        if (offset + length > eeprom.length) {
            return error(r, 0x01);
        }
        if (write) {
            System.arraycopy(r, 4, eeprom, offset, length);
            return ack(r);
        }
        byte[] reply = Arrays.copyOf(ack(r), 3 + length);
        System.arraycopy(eeprom, offset, reply, 3, length);
        return reply;
    }

    private int status0() {
        return (charging ? 0x01 : 0) | (chargeComplete ? 0x04 : 0);
    }

    /** Bit 0: sampling ready, when some channel is enabled. */
    private int status1() {
        int enabled = 0;
        for (int[] ch : channels) {
            enabled |= ch[2] & 0x01;
        }
        return enabled;
    }

    /** Bit 0: connected via BLE; bits 1-3: channel 0-2 enabled and sent via BLE. */
    private int status2() {
        int bits = 0x01;
        for (int n = 0; n < 3; n++) {
            if ((channels[n][2] & 0x09) == 0x09) {
                bits |= 0x02 << n;
            }
        }
        return bits;
    }

    private static boolean timeoutValid(int seconds) {
        return seconds == 0 || (seconds >= 10 && seconds <= 1800);
    }

    private static boolean periodValid(int ms) {
        return ms >= 8 && ms <= 200;
    }

    private static int u16(byte[] r, int i) {
        return (r[i] & 0xFF) << 8 | (r[i + 1] & 0xFF);
    }

    private static byte[] ack(byte[] r, int... data) {
        return frame(r, 0x08, data);
    }

    private static byte[] error(byte[] r, int code) {
        return frame(r, 0x09, code);
    }

    private static byte[] nack(byte[] r) {
        return frame(r, 0x15, 0xF3);
    }

    private static byte[] frame(byte[] r, int opcode, int... data) {
        byte[] out = new byte[3 + data.length];
        out[0] = r[0];
        out[1] = r[1];
        out[2] = (byte) opcode;
        for (int i = 0; i < data.length; i++) {
            out[3 + i] = (byte) data[i];
        }
        return out;
    }
}
