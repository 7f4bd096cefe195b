/*
 * Part of the simulated sensor, a stand-in for the Bluetooth LE device.
 * It builds the 20-byte streaming frames from a running tick and a computed signal, laid out the
 * way the SDK's parsers (commands/*ProtocolCommand.java) read them.
 */
package io.welralin.simulator;

public final class SensorFrames {
    private static final int G20 = 1, H20 = 2, I20 = 3, J20 = 4, K20 = 5, D20 = 0x0D, E20 = 0x0E, F20 = 0x0F;

    private SensorFrames() {
    }

    /** Raw simulated signal at a tick: 8 channels (10-bit unsigned, 0..1023). */
    public static int[] channels(int tick) {
        int[] v = new int[8];
        for (int c = 0; c < 8; c++) {
            // A slow sine over the whole 10-bit range, each channel a little later than the one before.
            v[c] = (int) Math.round(511.5 + 511.5 * Math.sin(2 * Math.PI * (tick + 23 * c) / 240));
        }
        return v;
    }

    /**
     * Raw accelerometer / gyroscope / magnetometer at a tick: 3 values each, signed, within 10-bit
     * two's complement range (-512..511); K20 sends accel/gyro as int16.
     */
    public static int[] accel(int tick) {
        return wave(tick, 500, 100, false);
    }

    public static int[] gyro(int tick) {
        // A ramp per axis that climbs 5 a tick and wraps from 511 to -512.
        int[] v = new int[3];
        for (int i = 0; i < 3; i++) {
            v[i] = ((tick * 5 + 341 * i) & 0x3FF) - 512;
        }
        return v;
    }

    public static int[] mag(int tick) {
        return wave(tick, 300, 360, true);
    }

    /** One frame of protocol proto at tick, with range indices 0..3 in the range bits. */
    public static byte[] frame(int proto, int tick, int accelRange, int gyroRange, int magRange) {
        int[] ch = channels(tick);
        int[] a = accel(tick);
        int[] g = gyro(tick);
        int[] m = mag(tick);
        byte[] f = new byte[20];
        f[0] = (byte) (proto << 4);
        if (proto == K20) {
            // Ranges in b0's low nibble, 16-bit tick, int16 little-endian motion, channels 0-3 in b15-b19.
            f[0] |= (byte) (accelRange << 2 | gyroRange);
            f[1] = (byte) tick;
            f[2] = (byte) (tick >> 8);
            for (int i = 0; i < 3; i++) {
                f[3 + 2 * i] = (byte) a[i];
                f[4 + 2 * i] = (byte) (a[i] >> 8);
                f[9 + 2 * i] = (byte) g[i];
                f[10 + 2 * i] = (byte) (g[i] >> 8);
            }
            pack(f, 15, ch[0], ch[1], ch[2], ch[3]);
            return f;
        }
        // Twelve 10-bit slots in b5-b19; a range goes in b1 only where its sensor is sent.
        int[] slots;
        switch (proto) {
            case D20:
                slots = new int[]{ch[0], ch[1], ch[2], ch[3], ch[4], ch[5], ch[6], ch[7], a[0], a[1], a[2], 0};
                f[1] = (byte) (accelRange << 2);
                break;
            case E20:
            case G20:
                slots = new int[]{ch[0], ch[1], ch[2], ch[3], ch[4], ch[5], a[0], a[1], a[2], g[0], g[1], g[2]};
                f[1] = (byte) (accelRange << 2 | gyroRange << 4);
                break;
            case F20:
            case H20:
            case I20:
            case J20:
                slots = proto == J20
                        ? new int[]{ch[1], ch[3], ch[6], m[0], m[1], m[2], a[0], a[1], a[2], g[0], g[1], g[2]}
                        : new int[]{ch[0], ch[1], ch[2], m[0], m[1], m[2], a[0], a[1], a[2], g[0], g[1], g[2]};
                f[1] = (byte) (accelRange << 2 | gyroRange << 4 | magRange << 6);
                break;
            default:
                throw new IllegalArgumentException("Unknown protocol " + proto);
        }
        for (int i = 0; i < 3; i++) {
            pack(f, 5 + 5 * i, slots[4 * i], slots[4 * i + 1], slots[4 * i + 2], slots[4 * i + 3]);
        }
        f[2] = (byte) tick;
        f[3] = (byte) (tick >> 8);
        if (proto == G20) {
            // 20-bit tick; channel 6 spread: bits 9..6 in b0, 5..4 in b1 bits 7:6, 3..0 in b4.
            f[0] |= (byte) (ch[6] >> 6 & 0x0F);
            f[1] |= (byte) ((ch[6] >> 4 & 0x03) << 6);
            f[4] = (byte) ((tick >> 16 & 0x0F) << 4 | ch[6] & 0x0F);
        } else if (proto == H20 || proto == I20) {
            // 18-bit tick; channel 3 spread: bits 9..6 in b0, 5..0 in b4.
            f[0] |= (byte) (ch[3] >> 6 & 0x0F);
            f[4] = (byte) ((tick >> 16 & 0x03) << 6 | ch[3] & 0x3F);
        } else {
            f[4] = (byte) (tick >> 16);
        }
        return f;
    }

    private static int[] wave(int tick, double amplitude, double period, boolean cosine) {
        int[] v = new int[3];
        for (int i = 0; i < 3; i++) {
            // The three axes a third of a period apart.
            double angle = 2 * Math.PI * (tick / period + i / 3.0);
            v[i] = (int) Math.round(amplitude * (cosine ? Math.cos(angle) : Math.sin(angle)));
        }
        return v;
    }

    /** Four 10-bit fields, most significant bit first, into the five bytes from offset. */
    private static void pack(byte[] f, int offset, int v0, int v1, int v2, int v3) {
        long bits = (long) (v0 & 0x3FF) << 30 | (long) (v1 & 0x3FF) << 20 | (v2 & 0x3FF) << 10 | (v3 & 0x3FF);
        for (int i = 0; i < 5; i++) {
            f[offset + i] = (byte) (bits >> (32 - 8 * i));
        }
    }
}
