package io.welralin.simulator;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Simulated sensor: a stand-in for the Bluetooth LE device, used by the tests and the example.
 * It is not part of the SDK. It plugs into Robolectric's Bluetooth shadows: it advertises to
 * active scans, serves its GATT services on every BluetoothGatt that is opened to it, answers the
 * control point through {@link SensorControlPoint} and streams frames built by
 * {@link SensorFrames}. Everything it sends is computed from its own state, on its own thread.
 */
public class SimulatedSensor {
    public static final UUID STREAMING_SERVICE = UUID.fromString("1cac0001-656e-696c-4b5f-6e6572726157");
    public static final UUID STREAMING_DATA = UUID.fromString("1CAC0003-656E-696C-4B5F-6E6572726157");
    public static final UUID CONTROL_POINT_SERVICE = UUID.fromString("1cac0001-656e-696c-4b5f-5f6e6167654e");
    public static final UUID CONTROL_POINT_RX = UUID.fromString("1CAC0002-656E-696C-4B5F-5F6E6167654E");
    public static final UUID CONTROL_POINT_TX = UUID.fromString("1CAC0003-656E-696C-4B5F-5F6E6167654E");
    private static final UUID CCCD = uuid16(0x2902);
    private static final int COMPANY_ID = 0x0B9D;
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final String name;
    private final int aspect;
    private final SensorControlPoint controlPoint = new SensorControlPoint();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private final long bornAt = System.currentTimeMillis();
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "SimulatedSensor");
        thread.setDaemon(true);
        return thread;
    });
    private final BluetoothGattCharacteristic rx;
    private final BluetoothGattCharacteristic appearance;
    private final BluetoothGattCharacteristic battery;
    private final BluetoothGattCharacteristic temperature;
    private final BluetoothGattCharacteristic streaming;
    private volatile boolean inRange = true;
    private volatile double lastTemperature = Double.NaN;

    /**
     * Registers the sensor at mac with a 15-character name (the SDK takes characters 12.. as its
     * code) and a DeviceAspect value (0..4) for its manufacturer data, and starts advertising.
     */
    public SimulatedSensor(Context context, String mac, String name, int aspect) {
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(mac);
        this.name = name;
        this.aspect = aspect;
        shadowOf(device).setName(name);

        appearance = characteristic(uuid16(0x2A01), READ | WRITE, uint16(0x0300));
        services.add(service(0x1800,
                characteristic(uuid16(0x2A00), READ | WRITE, name.getBytes(StandardCharsets.UTF_8)),
                appearance,
                characteristic(uuid16(0x2A04), READ, concat(uint16(24), uint16(40), uint16(0), uint16(400))),
                characteristic(uuid16(0x2AA6), READ, new byte[]{1}),
                characteristic(uuid16(0x2AC9), READ, new byte[]{0})));
        services.add(service(0x1801));
        String serial = "WS" + mac.replace(":", "");
        services.add(service(0x180A,
                characteristic(uuid16(0x2A29), READ, "Welralin".getBytes(StandardCharsets.UTF_8)),
                characteristic(uuid16(0x2A25), READ, serial.getBytes(StandardCharsets.UTF_8)),
                characteristic(uuid16(0x2A27), READ, "HW 2.1".getBytes(StandardCharsets.UTF_8)),
                characteristic(uuid16(0x2A26), READ, "FW 22.08".getBytes(StandardCharsets.UTF_8))));
        battery = characteristic(uuid16(0x2A19), READ, new byte[]{100});
        services.add(service(0x180F, battery));
        temperature = characteristic(uuid16(0x2A1C), INDICATE, null);
        services.add(service(0x1809, temperature));
        rx = characteristic(CONTROL_POINT_RX, NOTIFY, null);
        services.add(service(CONTROL_POINT_SERVICE, rx, characteristic(CONTROL_POINT_TX, WRITE, null)));
        streaming = characteristic(STREAMING_DATA, NOTIFY, null);
        services.add(service(STREAMING_SERVICE, streaming));

        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        radio.scheduleWithFixedDelay(this::advertise, 0, 200, TimeUnit.MILLISECONDS);
        radio.scheduleAtFixedRate(this::indicateTemperature, 500, 500, TimeUnit.MILLISECONDS);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public SensorControlPoint controlPoint() {
        return controlPoint;
    }

    public synchronized int batteryLevel() {
        return battery.getValue()[0];
    }

    public synchronized void setBatteryLevel(int level) {
        battery.setValue(new byte[]{(byte) level});
    }

    /** Sets the Generic Access appearance to any 16-bit value, as the device's firmware could. */
    public synchronized void setAppearance(int value) {
        appearance.setValue(uint16(value));
    }

    /** Whether the temperature measurement's CCCD was last written to turn indications on. */
    public boolean temperatureIndicationsOn() {
        byte[] cccd = temperature.getDescriptors().get(0).getValue();
        return cccd != null && cccd[0] != 0;
    }

    /** The last body temperature indicated, in degrees Celsius (NaN before the first). */
    public double lastTemperature() {
        return lastTemperature;
    }

    /** The link is lost on every open connection and advertising stops, as when out of range. */
    public void goOutOfRange() {
        inRange = false;
        for (Link link : links) {
            radio.execute(link::lose);
        }
    }

    /** Advertising resumes and connections that were asked for meanwhile are made. */
    public void comeBackInRange() {
        inRange = true;
        for (Link link : links) {
            radio.execute(link::connectIfPending);
        }
    }

    public void shutdown() {
        radio.shutdownNow();
    }

    /** RSSI wanders slowly with the time since the sensor was switched on. */
    private int rssi() {
        long seconds = (System.currentTimeMillis() - bornAt) / 1000;
        return -55 - (int) (seconds % 10);
    }

    private void advertise() {
        if (!inRange || !adapter.isEnabled()) {
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] uuid = uuid128LittleEndian(STREAMING_SERVICE);
        byte[] adv = concat(new byte[]{2, 0x01, 0x06},
                new byte[]{(byte) (uuid.length + 1), 0x07}, uuid,
                new byte[]{4, (byte) 0xFF, (byte) COMPANY_ID, (byte) (COMPANY_ID >> 8), (byte) aspect},
                new byte[]{(byte) (nameBytes.length + 1), 0x09}, nameBytes);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), rssi(), SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            // Every registered scan callback gets each advertisement as an all-matches result,
            // with no check of the ScanFilter list or ScanSettings its scan was started with.
            // Android's scanner, by contrast, passes on only results that match those filters.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        for (Link link : links) {
            link.shadow.setRssi(rssi());
        }
    }

    private void indicateTemperature() {
        // A slow wave around 36.9 degrees, sent as an IEEE-11073 FLOAT with exponent -2.
        double seconds = (System.currentTimeMillis() - bornAt) / 1000.0;
        int mantissa = 3690 + (int) Math.round(40 * Math.sin(seconds / 5));
        byte[] value = {0, (byte) mantissa, (byte) (mantissa >> 8), (byte) (mantissa >> 16), (byte) -2};
        boolean sent = false;
        for (Link link : links) {
            // Each indication goes out like a notification, straight into the app's callback.
            // Nothing waits for the client confirmation that the Bluetooth Attribute Protocol
            // requires before the next indication on a link.
            sent |= link.send(temperature, value);
        }
        if (sent) {
            lastTemperature = mantissa / 100.0;
        }
    }

    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & (NOTIFY | INDICATE)) != 0) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
        }
        shadow.setRssi(rssi());
        Link link = new Link(gatt, shadow);
        links.add(link);
        radio.schedule(link::connectIfPending, 30, TimeUnit.MILLISECONDS);
    }

    /**
     * One BluetoothGatt opened to the sensor. It sits between the shadow and the SDK's callback:
     * what the shadow reports at once is handed on, and the sensor's answers follow later from
     * its own thread.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final Set<UUID> subscribed = ConcurrentHashMap.newKeySet();
        volatile boolean connected = false;
        volatile boolean pending = true;
        ScheduledFuture<?> stream;

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow) {
            this.gatt = gatt;
            this.shadow = shadow;
            this.app = shadow.getGattCallback();
            shadow.setGattCallback(this);
        }

        void connectIfPending() {
            if (pending && inRange && app != null && !shadow.isClosed()) {
                // The shadow marks the gatt connected and reports it back through this link.
                gatt.connect();
            }
        }

        void lose() {
            if (connected && !shadow.isClosed()) {
                drop();
                pending = false;
                app.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
            }
        }

        private void drop() {
            connected = false;
            subscribed.clear();
            stopStream();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!inRange) {
                    pending = true;
                    return;
                }
                pending = false;
                connected = true;
            } else {
                drop();
            }
            radio.schedule(() -> app.onConnectionStateChange(g, status, newState), 20, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] request = characteristic.getValue().clone();
            app.onCharacteristicWrite(g, characteristic, status);
            if (CONTROL_POINT_TX.equals(characteristic.getUuid())) {
                radio.execute(() -> {
                    for (byte[] reply : controlPoint.answer(request)) {
                        send(rx, reply);
                    }
                });
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            boolean enable = descriptor.getValue() != null && descriptor.getValue()[0] != 0;
            radio.execute(() -> subscribe(characteristic, enable));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        private void subscribe(BluetoothGattCharacteristic characteristic, boolean enable) {
            if (!connected) {
                return;
            }
            if (enable) {
                subscribed.add(characteristic.getUuid());
            } else {
                subscribed.remove(characteristic.getUuid());
            }
            if (characteristic == streaming) {
                stopStream();
                if (enable) {
                    startStream();
                }
            }
        }

        private void startStream() {
            int protocol = controlPoint.channelProtocol(0);
            int[] tick = {0};
            stream = radio.scheduleAtFixedRate(() -> send(streaming, SensorFrames.frame(protocol, ++tick[0],
                            controlPoint.accelRangeIndex(), controlPoint.gyroRangeIndex(), controlPoint.magRangeIndex())),
                    controlPoint.channelPeriod(0), controlPoint.channelPeriod(0), TimeUnit.MILLISECONDS);
        }

        private void stopStream() {
            if (stream != null) {
                stream.cancel(false);
                stream = null;
            }
        }

        /** Notifies or indicates value on characteristic, if this link subscribed to it. */
        boolean send(BluetoothGattCharacteristic characteristic, byte[] value) {
            if (!connected || shadow.isClosed() || !subscribed.contains(characteristic.getUuid())) {
                return false;
            }
            // The characteristic objects are shared by all links; the SDK copies the value at once.
            synchronized (characteristic) {
                characteristic.setValue(value);
                app.onCharacteristicChanged(gatt, characteristic);
            }
            return true;
        }
    }

    private static BluetoothGattService service(int uuid16, BluetoothGattCharacteristic... characteristics) {
        return service(uuid16(uuid16), characteristics);
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (NOTIFY | INDICATE)) != 0) {
            // The SDK writes the first descriptor to subscribe, so the CCCD is the only one.
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        if (value != null) {
            characteristic.setValue(value);
        }
        return characteristic;
    }

    private static UUID uuid16(int value) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", value));
    }

    private static byte[] uint16(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    private static byte[] uuid128LittleEndian(UUID uuid) {
        byte[] bytes = new byte[16];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (uuid.getLeastSignificantBits() >>> (8 * i));
            bytes[i + 8] = (byte) (uuid.getMostSignificantBits() >>> (8 * i));
        }
        return bytes;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
