/*
 * Base for every device command. Block commands are built from a CommandType into a 20-byte frame
 * of two opcode bytes and up to 18 payload bytes, while GATT-attribute commands keep a
 * characteristic number and a value. Callbacks from another thread enter a blocking queue through
 * setCharacteristic. waitForCharacteristic drains that queue, dropping entries isMyCharacteristic
 * rejects, and records its outcome in the volatile error field, which subclasses then read through
 * isInternalError or getLastError. stopRead posts a StopObject and blocks until stopped is called.
 */
package io.welralin.sdk.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;
import android.util.SparseArray;

import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.data.StopObject;
import io.welralin.sdk.data.UInt16;
import io.welralin.sdk.enums.SdkError;
import io.welralin.sdk.interfaces.IQueueableComplexObject;
import io.welralin.sdk.utils.BluetoothUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public abstract class Command {


    /**
     * Block codes 0x01xx to 0x06xx are turned into a frame's two opcode bytes by BuildCommand; the
     * 0x2Axx values are the standard 16-bit GATT characteristic UUIDs that attribute commands
     * match on.
     */
    public enum CommandType {
        //
        // Control Block Commands
        //
        ReadProtocolVersion(0x0101),
        ReadSystemStatus(0x0102),
        LoadSystemWideDefaultSettings(0x0103),
        PrepareSystemToEnterDFUMode(0x0104),
        ResetPowerCycleSystem(0x0105),
        SystemConfiguration(0x0106),
        AutoWakeUpMode(0x0107),
        ManufacturerData(0x0109),
        //
        // LED Block commands
        //
        DisableLed(0x0201),
        EnableLed(0x0202),
        DriveLed(0x0203),
        //
        // Sensor Block Commands
        //
        Accelerometer(0x0301),
        Gyroscope(0x0302),
        Magnetometer(0x0303),
        ADC(0x0304),
        Channel0(0x0401),
        Channel1(0x0402),
        Channel2(0x0403),
        Events(0x0404),
        //
        // I2C EEPROM Block Commands
        //
        ReadData(0x0501),
        WriteData(0x0502),
        DetectEEPROM12C(0x0503),
        ReleaseEEPROM12C(0x0504),
        //
        // Haptic Driver Block Commands
        //
        HapticDriverInitialize(0x0601),
        HapticDriverDetectI2C(0x0602),
        HapticDriverReleaseI2C(0x0603),
        HapticDriverTurnMotorOn(0x0604),
        HapticDriverTurnMotorOff(0x0605),
        //
        // GATT Server Commands
        //
        DeviceName(0x2A00),
        Appearance(0x2A01),
        PeriferalPreferredConnectionParameters(0x2A04),
        CentralAddressResolutionSupport(0x2AA6),
        ResolvablePrivateAddressOnly(0x2AC9),
        GeneralStreamingProtocol(3),
        BatteryLevel(0x2A19),
        Temperature(0x2A1C),
        ManufacturerName(0x2A29),
        SerialNumber(0x2A25),
        HardwareRevision(0x2A27),
        FirmwareRevision(0x2A26);


        private int numVal;

        CommandType(final int numVal) {
            this.numVal = numVal;
        }

        public int getNumVal() {
            return numVal;
        }


    }

    /**
     * Runtime subclass name, e.g. "BatteryLevelCommand", so logs show the concrete command.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * TAG plus the identity hash in hex, telling apart live commands of the same type in logs;
     * Command(Object) leaves it null.
     */
    protected String Tag;

    /**
     * Status codes absent from this table fall back to ERROR_FAILURE in
     * convertGattStatusToSdkError.
     */
    private static final SparseArray<SdkError> GattToSdkError = new SparseArray<SdkError>();

    static {
        GattToSdkError.put(BluetoothGatt.GATT_SUCCESS, SdkError.ERROR_SUCCESS);
        GattToSdkError.put(BluetoothGatt.GATT_FAILURE, SdkError.ERROR_FAILURE);
        GattToSdkError.put(BluetoothGatt.GATT_CONNECTION_CONGESTED, SdkError.ERROR_CONNECTION_CONGESTED);
        GattToSdkError.put(BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION, SdkError.ERROR_INSUFFICIENT_AUTHENTICATION);
        GattToSdkError.put(BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION, SdkError.ERROR_INSUFFICIENT_ENCRYPTION);
        GattToSdkError.put(BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, SdkError.ERROR_INVALID_ATTRIBUTE_LENGTH);
        GattToSdkError.put(BluetoothGatt.GATT_INVALID_OFFSET, SdkError.ERROR_INVALID_OFFSET);
        GattToSdkError.put(BluetoothGatt.GATT_READ_NOT_PERMITTED, SdkError.ERROR_READ_NOT_PERMITTED);
        GattToSdkError.put(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, SdkError.ERROR_REQUEST_NOT_SUPPORTED);
        GattToSdkError.put(BluetoothGatt.GATT_WRITE_NOT_PERMITTED, SdkError.ERROR_WRITE_NOT_PERMITTED);
    }

    /**
     * Volatile because callback threads and the waiting thread both write it; each
     * waitForCharacteristic overwrites it with its final result, so a later success clears an
     * earlier failure.
     */
    private volatile SdkError error = SdkError.ERROR_SUCCESS;

    protected CommandType commandType;
    private ByteBuffer commandBuffer;

    /**
     * Two opcode bytes from UInt16.GetCommand; the default isMyCharacteristic compares them with
     * the first two bytes of each callback value.
     */
    protected byte[] myCommand;

    /**
     * Unbounded, so producers in setCharacteristic never wait for space; entries are
     * GattCharacteristic callbacks or a StopObject.
     */
    private BlockingQueue<IQueueableComplexObject> queue = new LinkedBlockingDeque<IQueueableComplexObject>();
    /**
     * Set only by the Integer constructors; getCharacteristic unboxes it, so it needs one of them.
     */
    private Integer characteristic;

    protected Object value;

    protected volatile boolean terminated = false;

    private Command() {
    }

    Command(Object unused) {
    }

    /**
     * Attribute commands skip BuildCommand, leaving commandType, myCommand and commandBuffer null,
     * so they must override isMyCharacteristic and cannot rely on getCommand.
     */
    Command(Integer characteristic, Object value) {
        this.characteristic = characteristic;
        this.value = value;
        Tag = String.format("%s@%x", TAG, System.identityHashCode(this));
    }

    Command(Integer characteristic) {
        this(characteristic, null);
    }

    Command(CommandType commandType) {
        BuildCommand(commandType, null);
    }

    Command(CommandType commandType, byte[] payload) {
        BuildCommand(commandType, payload);
    }

    Command(CommandType commandType, byte byte0, byte byte1) {
        byte[] payload = new byte[]{byte0, byte1};
        BuildCommand(commandType, payload);
    }

    Command(CommandType commandType, byte byte0) {
        byte[] payload = new byte[1];
        payload[0] = byte0;
        BuildCommand(commandType, payload);
    }

    /**
     * Prepends byte0: byte0 0x01 with payload {0xAA, 0xBB} gives {0x01, 0xAA, 0xBB}; BuildCommand
     * keeps only the first 18 bytes.
     */
    Command(CommandType commandType, byte byte0, byte[] payload) {
        byte[] newPayload = new byte[payload.length + 1];
        newPayload[0] = byte0;
        System.arraycopy(payload, 0, newPayload, 1, payload.length);
        BuildCommand(commandType, newPayload);
    }

    /**
     * Always builds an 18-byte payload, so bytes may hold at most 16 entries or arraycopy throws.
     */
    Command(CommandType commandType, byte byte0, byte byte1, byte[] bytes) {
        byte[] payload = new byte[18];
        payload[0] = byte0;
        payload[1] = byte1;
        // Bytes are already initialised to 0x00
        System.arraycopy(bytes, 0, payload, 2, bytes.length);
        BuildCommand(commandType, payload);
    }

    public String getHex() {
        return null;
    }

    /**
     * No-op by default; attribute-write subclasses copy their value into the outgoing
     * characteristic here.
     */
    public void setValue(final BluetoothGattCharacteristic characteristic) {

    }

    void setError(SdkError error) {
        this.error = error;
    }

    public SdkError getLastError() {
        return error;
    }

    /**
     * Byte 2 equal to 0x15 marks a NACK, and byte 3 holds its signed error code, e.g. 0xF2 (-14)
     * gives ERROR_UNKNOWN_PROPERTY; unlisted codes give ERROR_FAILURE. Returns true only for a
     * NACK, after storing the error.
     */
    boolean isNack(final GattCharacteristic characteristic) {
        final byte opcode = characteristic.getValue()[2];
        try {
            if (opcode != 0x00000015) {
                return false;
            }
            final byte errorCode = characteristic.getValue()[3];
            switch (errorCode) {
                case -2:
                    setError(SdkError.ERROR_FEATURE_NOT_IMPLEMENTED);
                    break;
                case -13:
                    setError(SdkError.ERROR_UNKNOWN_FUNCTION);
                    break;
                case -14:
                    setError(SdkError.ERROR_UNKNOWN_PROPERTY);
                    break;
                case -15:
                    setError(SdkError.ERROR_UNKNOWN_BLOCK);
                    break;
                default:
                    setError(SdkError.ERROR_FAILURE);
            }
            return true;
        } catch (Exception e) {
            setError(SdkError.ERROR_FAILURE);
            return false;
        }
    }

    protected boolean isInternalError() {
        return error != SdkError.ERROR_SUCCESS;
    }

    /**
     * A byte 2 value of 0x09 counts as an error even while the stored error is still success.
     */
    protected boolean isError(final GattCharacteristic characteristic) {
        final byte bError = characteristic.getValue()[2];
        if (bError == 0x00000009) {
            return true;
        }
        return error != SdkError.ERROR_SUCCESS;
    }

    public GattCharacteristic waitForCharacteristic() {
        return waitForCharacteristic(true);
    }

    /**
     * With true, two matching callbacks are consumed in turn, the write acknowledgement and then
     * the response, and the second is returned; with false only the response phase runs. Each poll
     * waits up to 30 s, so every discarded non-matching callback restarts the timer. Returns null
     * with the error set on timeout, stop, interruption or a non-success GATT status.
     */
    public GattCharacteristic waitForCharacteristic(boolean waitForWriteCharacteristic) {
        GattCharacteristic characteristic = null;
        SdkError result = SdkError.ERROR_SUCCESS;


        if (waitForWriteCharacteristic) {

            try {
                //Write characteristic
                IQueueableComplexObject sgc;
                for (; ; ) {
                    sgc = queue.poll(30, TimeUnit.SECONDS);
                    if (sgc == null) {
                        result = SdkError.ERROR_TIMEOUT;
                        break;
                    }
                    if (sgc instanceof StopObject) {
                        result = SdkError.ERROR_STOP;
                        break;
                    }
                    // Anything other than a StopObject is taken to be a GattCharacteristic.
                    characteristic = (GattCharacteristic) sgc;
                    if (isMyCharacteristic(characteristic)) {
                        result = convertGattStatusToSdkError(characteristic.getStatus());
                        break;
                    }
                }
            } catch (InterruptedException e) {
                setError(SdkError.ERROR_INTERRUPTED_EXCEPTION);
                return null;
            }
        }
        if (result == SdkError.ERROR_SUCCESS) {
            try {
                //Read characteristic
                IQueueableComplexObject sgc;
                for (; ; ) {
                    sgc = queue.poll(30, TimeUnit.SECONDS);
                    if (sgc == null) {
                        result = SdkError.ERROR_TIMEOUT;
                        break;
                    }
                    if (sgc instanceof StopObject) {
                        result = SdkError.ERROR_STOP;
                        break;
                    }
                    characteristic = (GattCharacteristic) sgc;
                    if (isMyCharacteristic(characteristic)) {
                        result = convertGattStatusToSdkError(characteristic.getStatus());
                        break;
                    }
                }
            } catch (InterruptedException e) {
                setError(SdkError.ERROR_INTERRUPTED_EXCEPTION);
                return null;
            }
        }

        // Stored even on success, resetting any error left from an earlier wait.
        setError(result);
        if (result != SdkError.ERROR_SUCCESS) {
            return null;
        }

        return characteristic;
    }


    /**
     * Matches on the first two value bytes, so a DriveLed frame matches only callbacks that start
     * with its own opcode bytes; a value shorter than two bytes throws.
     */
    protected boolean isMyCharacteristic(final GattCharacteristic characteristic) {
        ByteBuffer aCopy = ByteBuffer.allocate(2);
        aCopy.put(characteristic.getValue(), 0, 2);
        if (Arrays.equals(myCommand, aCopy.array())) {
            return true;
        }

        return false;
    }

    private SdkError convertGattStatusToSdkError(int status) {
        return GattToSdkError.get(status, SdkError.ERROR_FAILURE);
    }

    /**
     * Frame layout is opcode in bytes 0 and 1 and payload from byte 2, with the rest zero: a
     * 3-byte payload fills bytes 2 to 4 and leaves 5 to 19 zero, while a 20-byte payload loses its
     * last 2 bytes.
     */
    private void BuildCommand(CommandType commandType, byte[] payload) {

        Tag = String.format("%s@%x", TAG, System.identityHashCode(this));
        //
        // Initialized the command template.
        this.commandType = commandType;

        UInt16 uInt16 = new UInt16(commandType.getNumVal());
        myCommand = uInt16.GetCommand();


        commandBuffer = ByteBuffer.allocate(20);
        commandBuffer.put(myCommand, 0, 2);
        final int payloadLength = (payload == null) ? 0 : Math.min(payload.length, 18);
        if (payloadLength > 0) {
            commandBuffer.position(2);
            commandBuffer.put(payload, 0, payloadLength);
        }

        WelralinSdk.sdkLog(Log.INFO, Tag, String.format("ctor: %s", BluetoothUtils.byteArrayToHexString(commandBuffer.array())));
    }

    /**
     * Returns the buffer's backing array, not a copy, so writes by callers change this command's
     * frame.
     */
    public byte[] getCommand() {
        return commandBuffer.array();
    }

    public CommandType getCommandType() {
        return commandType;
    }

    public short getCharacteristic() {
        return characteristic.shortValue();
    }

    /**
     * Producer side of the queue, fed from the callback thread; a null argument makes put throw,
     * which is recorded as ERROR_NULL_POINTER_CHARACTERISTIC.
     */
    public void setCharacteristic(IQueueableComplexObject sgc) {
        try {
            queue.put(sgc);

        } catch (InterruptedException e) {
            setError(SdkError.ERROR_INTERRUPTED_EXCEPTION);
        } catch (NullPointerException e) {
            setError(SdkError.ERROR_NULL_POINTER_CHARACTERISTIC);
        }
    }

    /**
     * The StopObject makes a blocked waitForCharacteristic return with ERROR_STOP; this method
     * then sleeps in 1 ms steps and returns only after some thread calls stopped().
     */
    public void stopRead() {
        StopObject sgc = new StopObject();
        setCharacteristic(sgc);
        while (!terminated) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    void stopped() {
        terminated = true;
    }

}
