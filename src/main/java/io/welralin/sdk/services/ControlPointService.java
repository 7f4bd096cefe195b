/*
 * Runs one device's control point GATT service: commands are written to the TX characteristic, and
 * the RX characteristic has notifications enabled, with its changes passed to the base class
 * handler. Each exchange is wrapped in a command object that is registered as a listener for the
 * length of the call. Reads, restores, acquire and release, LED commands and the haptic off
 * command run synchronously on the caller's thread and return their result. Configuration writes
 * work in two steps: a public method checks its arguments and puts a small request object on one
 * shared unbounded queue, and a single writer thread takes the requests in order and runs the
 * matching private Ex method, so their outcome comes back only through delegate callbacks. The
 * writer thread is built by setOptionalWriter, started once discovery has found both
 * characteristics while the status is CONNECTING, and rebuilt after a disconnect.
 */
package io.welralin.sdk.services;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import io.welralin.sdk.DeviceDescriptor;
import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.commands.AcquireEepromCommand;
import io.welralin.sdk.commands.AcquireHapticDriverCommand;
import io.welralin.sdk.commands.AutoWakeUpModeCommand;
import io.welralin.sdk.commands.DriveLedCommand;
import io.welralin.sdk.commands.InitializeHapticDriverCommand;
import io.welralin.sdk.commands.LoadDefaultSettingsCommand;
import io.welralin.sdk.commands.PauseLedCommand;
import io.welralin.sdk.commands.ReadAccelerometerSamplingRangeCommand;
import io.welralin.sdk.commands.ReadAccelerometerSamplingRateCommand;
import io.welralin.sdk.commands.ReadAdvertisingTimeoutCommand;
import io.welralin.sdk.commands.ReadChannelSettingsCommand;
import io.welralin.sdk.commands.ReadDataEepromCommand;
import io.welralin.sdk.commands.ReadGyroscopeSamplingRangeCommand;
import io.welralin.sdk.commands.ReadGyroscopeSamplingRateCommand;
import io.welralin.sdk.commands.ReadMagnetometerCalibrationValuesCommand;
import io.welralin.sdk.commands.ReadMagnetometerSamplingRangeCommand;
import io.welralin.sdk.commands.ReadMagnetometerSamplingRateCommand;
import io.welralin.sdk.commands.ReadManufacturerDataCommand;
import io.welralin.sdk.commands.ReadProtocolVersionCommand;
import io.welralin.sdk.commands.ReadSystemStatusCommand;
import io.welralin.sdk.commands.ReleaseEepromCommand;
import io.welralin.sdk.commands.ReleaseHapticDriverCommand;
import io.welralin.sdk.commands.ResetPowerCycleSystemCommand;
import io.welralin.sdk.commands.RestoreAccelerometerDefaultsCommand;
import io.welralin.sdk.commands.RestoreDefaultChannelSettingsCommand;
import io.welralin.sdk.commands.RestoreGyroscopeDefaultsCommand;
import io.welralin.sdk.commands.RestoreMagnetometerDefaultsCommand;
import io.welralin.sdk.commands.ResumeLedCommand;
import io.welralin.sdk.commands.SetChannelBitsCommand;
import io.welralin.sdk.commands.SetChannelProtocolTypeCommand;
import io.welralin.sdk.commands.SetSamplingPeriodCommand;
import io.welralin.sdk.commands.TriggerCalibrationValuesCommand;
import io.welralin.sdk.commands.TurnOffHapticDriverCommand;
import io.welralin.sdk.commands.TurnOnHapticDriverCommand;
import io.welralin.sdk.commands.WriteAccelerometerSamplingRangeCommand;
import io.welralin.sdk.commands.WriteAccelerometerSamplingRateCommand;
import io.welralin.sdk.commands.WriteAdvertisingTimeoutCommand;
import io.welralin.sdk.commands.WriteChannelSettingsCommand;
import io.welralin.sdk.commands.WriteCustomSettingStateCommand;
import io.welralin.sdk.commands.WriteDataEepromCommand;
import io.welralin.sdk.commands.WriteGyroscopeSamplingRangeCommand;
import io.welralin.sdk.commands.WriteGyroscopeSamplingRateCommand;
import io.welralin.sdk.commands.WriteMagnetometerCalibrationValuesCommand;
import io.welralin.sdk.commands.WriteMagnetometerSamplingRangeCommand;
import io.welralin.sdk.commands.WriteMagnetometerSamplingRateCommand;
import io.welralin.sdk.commands.WriteManufacturerDataCommand;
import io.welralin.sdk.data.BundleObject;
import io.welralin.sdk.data.ChannelSettings;
import io.welralin.sdk.data.ManufacturerData;
import io.welralin.sdk.data.SmokeTestPayload;
import io.welralin.sdk.data.SystemStatus;
import io.welralin.sdk.enums.ChannelBits;
import io.welralin.sdk.enums.ChargingState;
import io.welralin.sdk.enums.DeviceAspect;
import io.welralin.sdk.enums.ProtocolType;
import io.welralin.sdk.enums.SdkError;
import io.welralin.sdk.enums.ServiceEvent;
import io.welralin.sdk.enums.ServiceStatus;
import io.welralin.sdk.enums.ServiceType;
import io.welralin.sdk.interfaces.IControlPointServiceCallback;
import io.welralin.sdk.interfaces.IServiceCallback;
import io.welralin.sdk.utils.BluetoothUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The service is identified by the control point service UUID and reports itself as
 * WELRALIN_CONTROL_POINT_SERVICE; the writer thread and its queue belong to this instance, so each
 * device gets its own ordered stream of queued writes.
 */
@SuppressLint({"MissingPermission", "DefaultLocale"})
public class ControlPointService extends BaseService implements Serializable {

    // UUID.fromString reads hex digits without regard to case, so the lowercase service string and
    // the uppercase characteristic strings give UUIDs that compare equal to the stack's values
    // whatever case they are printed in. The three UUIDs differ only in their first group.
    private final UUID UUID_WELRALIN_CORE_CONTROL_POINT_SERVICE = UUID.fromString("1cac0001-656e-696c-4b5f-5f6e6167654e");
    // RX is the characteristic on which discovery enables notifications; changes on it go to the
    // base class handler.
    private final UUID UUID_WELRALIN_CORE_CONTROL_POINT_RX_CHARACTERISTIC = UUID.fromString("1CAC0002-656E-696C-4B5F-5F6E6167654E");
    // TX is the characteristic that WriteControlPoint writes every command's bytes to.
    private final UUID UUID_WELRALIN_CORE_CONTROL_POINT_TX_CHARACTERISTIC = UUID.fromString("1CAC0003-656E-696C-4B5F-5F6E6167654E");

    // Stays null when start receives a delegate that implements only IServiceCallback; every
    // didSettingChanged and didSystemReset call checks it for null, while errors still go through
    // serviceDelegate.
    private IControlPointServiceCallback controlPointServiceDelegate = null;

    // Both characteristics stay null until onServicesDiscovered finds them; while characteristicTx
    // is null, WriteControlPoint returns false, so commands issued before discovery fail with
    // ERROR_CANNOT_WRITE_CONTROL_POINT.
    private BluetoothGattCharacteristic characteristicTx = null;
    private BluetoothGattCharacteristic characteristicRx = null;

    // Requests processed one at a time by the multi-write command writer thread
    private final LinkedBlockingQueue<Object> linkedBlockingQueue = new LinkedBlockingQueue<>();

    // This value is passed to every callback this class issues, alongside the device descriptor
    // and the service name.
    @Override
    public ServiceType getType() {
        return ServiceType.WELRALIN_CONTROL_POINT_SERVICE;
    }

    /**
     * The represented configuration setting
     */
    public enum Setting {
        ADVERTISING_TIMEOUT,                    ///< Advertising timeout setting
        WAKEUP_SOURCES,                         ///< Wake up sources setting
        LED_PAUSED,                             ///< LED paused
        LED_RESUMED,                            ///< LED resumed
        LED_PATTERN,                            ///< LED pattern setting
        ACCELEROMETER_SAMPLING_RATE,            ///< Accelerometer sampling rate setting
        ACCELEROMETER_SAMPLING_RANGE,           ///< Accelerometer sampling range setting
        ACCELEROMETER_DEFAULTS,                 ///< Accelerometer defaults setting
        GYROSCOPE_SAMPLING_RATE,                ///< Gyroscope sampling rate setting
        GYROSCOPE_SAMPLING_RANGE,               ///< Gyroscope sampling range setting
        GYROSCOPE_DEFAULTS,                     ///< Gyroscope defaults setting
        MAGNETOMETER_SAMPLING_RATE,             ///< Magnetometer sampling rate setting
        MAGNETOMETER_SAMPLING_RANGE,            ///< Magnetometer sampling range setting
        MAGNETOMETER_DEFAULTS,                  ///< Magnetometer defaults setting
        MAGNETOMETER_CALIBRATION_VALUES,        ///< Magnetometer calibration values setting
        MAGNETOMETER_CALIBRATED,                ///< Magnetometer calibrated
        CHANNEL_SETTINGS,                       ///< Channel general settings
        CHANNEL_SETTINGS_DEFAULTS,              ///< Channel defaults settings
        CHANNEL_SAMPLING_PERIOD,                ///< Channel sampling period setting
        CHANNEL_PROTOCOL_TYPE,                  ///< Channel protocol type setting
        CHANNEL_PROPERTIES,                     ///< Channel management settings
        EEPROM_ACQUIRED,                        ///< EEPROM acquired
        EEPROM_RELEASED,                        ///< EEPROM released
        EEPROM_WRITTEN,                         ///< EEPROM written
        HAPTIC_ACQUIRED,                        ///< Haptic acquired
        HAPTIC_RELEASED,                        ///< Haptic released
        HAPTIC_MOTOR_INITIALIZED,               ///< Haptic motor initialized
        HAPTIC_MOTOR_ON,                        ///< Haptic motor on
        HAPTIC_MOTOR_OFF,                       ///< Haptic motor off
        MANUFACTURER_DATA,                      ///< Manufacturer data
        /**
         * Reported with the SmokeTestPayload object that was queued.
         */
        SMOKE_TEST                              ///< Smoke test payload
    }

    /**
     * Create the service with the device MAC
     * @param deviceMac the device MAC
     */
    public ControlPointService(String deviceMac) {
        // The MAC-only form sets the same name and UUID as the descriptor form; only the arguments
        // given to the base class differ.
        super(deviceMac);
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "ctor");
        // The name is passed as the service-name argument of every error callback this class
        // sends.
        serviceName = "Welralin Core Control Point Service";
        serviceUuid = UUID_WELRALIN_CORE_CONTROL_POINT_SERVICE;
    }

    // The descriptor and the bundle queue go to the base class unchanged; this class only reads
    // the resulting bundle field, and always checks it for null first.
    public ControlPointService(DeviceDescriptor deviceDescriptor, BlockingQueue<BundleObject> bundleQueue) {
        super(deviceDescriptor, bundleQueue);
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "ctor");
        serviceName = "Welralin Core Control Point Service";
        serviceUuid = UUID_WELRALIN_CORE_CONTROL_POINT_SERVICE;
    }

    @Override
    public boolean start(IServiceCallback delegate, Context context) throws InterruptedException {
        // The base start runs first and its result is returned unchanged even when the delegate
        // check below fails; the check decides only whether setting-changed and reset callbacks
        // can be delivered.
        boolean result = super.start(delegate, context);
        // isAssignableFrom on the runtime class accepts any implementer or subclass of
        // IControlPointServiceCallback; a plain IServiceCallback gets an error report and
        // controlPointServiceDelegate keeps whatever value it had before.
        if (!IControlPointServiceCallback.class.isAssignableFrom(delegate.getClass())) {
            WelralinSdk.sdkLog(Log.WARN, Tag, String.format("Delegate %s should also implement IControlPointServiceCallback, callbacks will not be called", delegate));
            // The error goes to the passed delegate directly, since it is still a valid
            // IServiceCallback even though it lacks the control-point methods.
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> delegate.didServiceError(deviceDescriptor, getType(), serviceName, "start", SdkError.ERROR_NULL_OR_NOT_IMPLEMENTED_SERVICE_INTERFACE, "delegate must also implement IControlPointServiceCallback interface for full functionality"));
        } else
            controlPointServiceDelegate = (IControlPointServiceCallback) delegate;
        return result;
    }

    @Override
    protected void setOptionalWriter(boolean force) {
        // A writer is built when none exists or when force is set; the thread is only constructed
        // here and is started later by onServicesDiscovered.
        if (writer == null || force) {
            writer = getTheWriter();
            // Each new writer gets a new Thread object, because a Java thread can be started only
            // once.
            threadWriter = new Thread(writer);
        }
    }

    @Override
    protected void deleteOptionalWriter() {
        // Teardown runs only for a connected service whose writer loop has set isWriterStarted;
        // otherwise the writer and thread fields are left as they are.
        if (serviceStatus.compare(ServiceStatus.CONNECTED) && isWriterStarted) {
            WelralinSdk.sdkLog(Log.DEBUG, Tag, "Multi-write command writer is started >> terminate");
            // terminate puts a Boolean sentinel on the shared queue, which stops the loop once
            // every request queued before it has been taken.
            writer.terminate();
            try {
                // The interrupt ends a take that is waiting on an empty queue straight away, so
                // the loop can leave through its InterruptedException branch without reaching the
                // sentinel.
                threadWriter.interrupt();
                WelralinSdk.sdkLog(Log.DEBUG, Tag, "Thread terminated");

                // Clearing both fields lets a later setOptionalWriter call build a fresh writer
                // without needing force, because the writer == null test then passes.
                writer = null;
                threadWriter = null;
            } catch (Exception ignored) {
            }
        }
    }

    /********************* Control Points *********************/

    /**
     * Read the device's protocol version number
     * @return The protocol version number or null on error
     */
    public Integer readProtocolVersion(){
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "readProtocolVersion");
        Integer response = null;
        // Every synchronous command goes through the same steps: create the command, register it
        // with addListener, write its bytes, obtain the outcome through execute or a read method,
        // then removeListener on each path.
        ReadProtocolVersionCommand command = new ReadProtocolVersionCommand();

        // Registering before the write means the command is already listening when the write goes
        // out.
        addListener(command);

        // A false write result means no request was sent and is reported as
        // ERROR_CANNOT_WRITE_CONTROL_POINT; a null read result after a successful write means the
        // command itself failed, and its own last error is forwarded instead.
        if(WriteControlPoint(command.getCommand())){
            // The value comes from the command object after the write; null here means the command
            // recorded an error, which the next line passes on.
            response = command.readInteger();
            if(response == null){
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readProtocolVersion", command.getLastError(), null));
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readProtocolVersion", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }

        // The listener is removed on success and failure alike, so a later command of the same
        // kind starts with this one no longer registered.
        removeListener(command);
        return response;
    }

    /**
     * Read the device's system status
     * @return the device's system status or null on error
     */
    @SuppressLint("DefaultLocale")
    public SystemStatus readSystemStatus() {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "readSystemStatus");
        // The buffer holds exactly four bytes, so only the first four bytes of the reply reach
        // SystemStatus and any extra bytes are dropped.
        ByteBuffer payload = ByteBuffer.allocate(4);
        SystemStatus systemStatus = null;
        byte[] response;
        ReadSystemStatusCommand command = new ReadSystemStatusCommand();

        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            // readData returns the raw reply bytes, or null on failure.
            if ((response = command.readData()) == null) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readSystemStatus", command.getLastError(), null));
            } else {
                payload.position(0);
                // put copies bytes 0 to 3 of the reply, so the reply must hold at least four
                // bytes; a shorter array makes put throw IndexOutOfBoundsException.
                payload.put(response, 0, 4);
                WelralinSdk.sdkLog(Log.INFO, Tag, "Payload=" + BluetoothUtils.byteArrayToHexString(payload.array()));
                // array() returns the buffer's backing array itself, so SystemStatus receives the
                // four copied bytes with no further copy made here.
                systemStatus = new SystemStatus(payload.array());
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readSystemStatus", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }
        removeListener(command);
        return systemStatus;
    }

    /**
     * Determine whether or not the device is currently charging
     * @return Whether the device is charging or error if an error occurred
     */
    public ChargingState getChargingState() {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "getChargingState");
        // response starts null so the check after removeListener also covers the write-failure
        // branch, where readData is never called.
        byte[] response = null;
        byte isCharging, isChargingCompleted, chargingState;
        ReadSystemStatusCommand command = new ReadSystemStatusCommand();

        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if ((response = command.readData()) == null) {
                // Both error callbacks in this method carry the operation label isChargingState.
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "isChargingState", command.getLastError(), null));
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "isChargingState", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }
        removeListener(command);

        // Any failure, of the write or of the read, is returned as ChargingState.ERROR rather than
        // null, after the error has been passed to runCallback.
        if (response == null) return ChargingState.ERROR;

        // Bit 0 of the first status byte is the charging flag; bit 2 is the completed flag,
        // shifted right once so it lands on bit 1 and the two flags together form a value from 0
        // to 3.
        isCharging = (byte) (response[0] & 0x1);
        isChargingCompleted = (byte) ((response[0] & 0x4) >> 1);
        // Worked example: first byte 0x05 gives isCharging 1 and isChargingCompleted (0x04 >> 1) =
        // 2, so chargingState is 3; 0x01 gives 1, 0x04 gives 2, and bits other than 0 and 2 are
        // ignored, so 0xF8 gives 0.
        chargingState = (byte) (isChargingCompleted | isCharging);

        switch (chargingState) {
            case 0:
                return ChargingState.NOT_CHARGING;

            case 1:
                return ChargingState.CHARGING;

            // The completed flag wins whenever it is set, whether or not the charging flag is set
            // as well.
            case 2:
            case 3:
                return ChargingState.CHARGING_COMPLETED;

            // The masked value can only be 0 to 3, so this branch is a fallback for the switch.
            default:
                return ChargingState.ERROR;
        }
    }

    /**
     * Load system-wide default settings in the device
     * @return true if the default settings were loaded successfully, false otherwise
     */
    public boolean loadSystemWideDefaultSettings() {
        // returnCode starts true and is cleared on either failure, so true means the write went
        // out and execute reported success.
        boolean returnCode = true;
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "loadSystemWideDefaultSettings");
        LoadDefaultSettingsCommand command = new LoadDefaultSettingsCommand();

        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            // execute returns the command's outcome; on false, getLastError holds the reason
            // passed to the delegate.
            if (!command.execute()) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "loadSystemWideDefaultSettings", command.getLastError(), null));
                returnCode = false;
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "loadSystemWideDefaultSettings", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
            returnCode = false;
        }
        removeListener(command);
        return returnCode;
    }

    /**
     * Forces the device to power cycle and disconnect
     * @return true if writing to the control point was successful, false otherwise
     */
    public boolean resetPowerCycleSystem(){
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "resetPowerCycleSystem");
        boolean retCode = true;
        ResetPowerCycleSystemCommand command = new ResetPowerCycleSystemCommand();

        addListener(command);
        // Only the write result counts here: there is no execute, so true means the reset request
        // was written, not that the device confirmed it.
        if (!WriteControlPoint(command.getCommand())) {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "resetPowerCycleSystem", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
            retCode = false;
        } else {
            // After a successful write the service disconnects and stops itself before the
            // delegate hears of it, so didSystemReset is issued with the service already stopped.
            disconnect();
            stop();
            // didSystemReset needs the control-point delegate; with only a base delegate the reset
            // still happens, just with no notification.
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                if(controlPointServiceDelegate != null){
                    controlPointServiceDelegate.didSystemReset(deviceDescriptor, getType());
                }
            });
        }
        // removeListener still runs after disconnect and stop, so the command is unregistered even
        // though the connection has been closed.
        removeListener(command);
        return retCode;
    }

    /**
     * Get the device fast advertising time
     * @return The device fast advertising time
     */
    public Short readFastAdvertisingTimeout() {

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "ControlPointService:readFastAdvertisingTimeout");
        Short retval = null;
        // Fast and slow timeouts come from the same read command, but each of these two methods
        // sends its own request, so reading both costs two round trips.
        ReadAdvertisingTimeoutCommand command = new ReadAdvertisingTimeoutCommand();

        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            // readFastTimeout gives only the fast value of the reply, or null on failure.
            if ((retval = command.readFastTimeout()) == null) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readFastAdvertisingTimeout", command.getLastError(), null));
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readFastAdvertisingTimeout", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }

        removeListener(command);
        return retval;
    }

    /**
     * Get the device slow advertising time
     * @return The device slow advertising time
     */
    public Short readSlowAdvertisingTimeout() {

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "ControlPointService:readSlowAdvertisingTimeout");
        Short retval = null;
        ReadAdvertisingTimeoutCommand command = new ReadAdvertisingTimeoutCommand();

        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            // readSlowTimeout gives the slow value from the same kind of reply, or null on
            // failure.
            if ((retval = command.readSlowTimeout()) == null) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readSlowAdvertisingTimeout", command.getLastError(), null));
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readSlowAdvertisingTimeout", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }


        removeListener(command);
        return retval;
    }

    // Request messages for the writer queue: each holds one write's arguments, and the writer
    // picks the private Ex method by the message's class, so every kind of queued write needs its
    // own type.
    private static class AdvertisingTimeout {
        AdvertisingTimeout(short fastTimeout, short slowTimeout) {
            this.fastTimeout = fastTimeout;
            this.slowTimeout = slowTimeout;
        }

        /**
         * By the time this object is built both values are 0 or within 10 to 1800, because
         * writeAdvertisingTimeout clamps them first.
         */
        final short fastTimeout;
        final short slowTimeout;
    }

    /**
     * Schedules a change in the device advertising time according to user input
     *
     * @param fastTimeout is new Fast device advertising time in sec. Value 0 or in range 10 : 1800.
     *                    0 means disabled.
     * @param slowTimeout is new Slow device advertising time in sec. Value 0 or in range 10 : 1800.
     *                    0 means disabled.
     * @return True if the request was queued. False otherwise
     */
    public boolean writeAdvertisingTimeout(short fastTimeout, short slowTimeout) {

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "ControlPointService:writeAdvertisingTimeout");

        // Zero passes as the disabled value; any other value below 10, negatives included, is
        // reported and raised to 10. Example: 5 gives an error callback and becomes 10, -3 becomes
        // 10, 0 stays 0.
        if(fastTimeout < 10 && fastTimeout != 0) {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeAdvertisingTimeout", SdkError.ERROR_INVALID_TIMEOUT_RANGE,"Timeout < 10 sec. Assuming value of 10 sec."));
            fastTimeout = 10;
        }

        // Values above 1800 are reported and lowered to 1800, so 2000 becomes 1800; the error
        // callback only says which value was assumed, and the request is still queued.
        if(fastTimeout > 1800 ) {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeAdvertisingTimeout", SdkError.ERROR_INVALID_TIMEOUT_RANGE,"Timeout > 1800 sec. Assuming value of 1800 sec."));
            fastTimeout = 1800;
        }

        // The slow timeout gets the same two clamps independently of the fast one, so one call can
        // raise up to two error callbacks, one per timeout.
        if(slowTimeout < 10 && slowTimeout != 0){
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeAdvertisingTimeout", SdkError.ERROR_INVALID_TIMEOUT_RANGE,"Timeout < 10 sec. Assuming value of 10 sec."));
            slowTimeout = 10;
        }

        if(slowTimeout > 1800 ) {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeAdvertisingTimeout", SdkError.ERROR_INVALID_TIMEOUT_RANGE,"Timeout > 1800 sec. Assuming value of 1800 sec."));
            slowTimeout = 1800;
        }

        // The lambdas above do not read fastTimeout or slowTimeout, so reassigning the parameters
        // is allowed; the clamped values are captured here in the message object.
        AdvertisingTimeout advertisingTimeout = new AdvertisingTimeout(fastTimeout,slowTimeout);
        try {
            // The queue has no capacity bound, so put never waits for space; false comes back only
            // when the calling thread is interrupted, and that InterruptedException clears the
            // thread's interrupt flag.
            linkedBlockingQueue.put(advertisingTimeout);
        } catch (InterruptedException e) {
            return false;
        }
        // true means queued, not written: the outcome comes later, as didSettingChanged or
        // didServiceError issued from the writer thread.
        return true;
    }

    // Runs only on the writer thread, reached through the queue, with parameters that were already
    // clamped.
    private void writeAdvertisingTimeoutEx(short fastTimeout, short slowTimeout) {

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "writeAdvertisingTimeoutEx");

        // Each timeout is sent as a big-endian 16-bit value, fast first. Example: fast 300
        // (0x012C) and slow 60 (0x003C) give the bytes 01 2C 00 3C.
        ByteBuffer payload = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
        payload.put(0, (byte)((fastTimeout >> 8) & 0xFF)); // Fast Timeout MSB
        payload.put(1, (byte)(fastTimeout & 0xFF)); // Fast Timeout LSB
        payload.put(2, (byte)((slowTimeout >> 8) & 0xFF)); // Slow Timeout MSB
        payload.put(3, (byte)(slowTimeout & 0xFF)); // Slow Timeout LSB

        WelralinSdk.sdkLog(Log.INFO, Tag, BluetoothUtils.byteArrayToHexString(payload.array()));

        WriteAdvertisingTimeoutCommand command = new WriteAdvertisingTimeoutCommand(payload.array());

        addListener(command);

        // Write Control Point
        if(WriteControlPoint(command.getCommand())) {
            // Execute command
            if (!command.execute()) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeAdvertisingTimeout", command.getLastError(), null));
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if (controlPointServiceDelegate != null) {
                        // On success the delegate receives the values that were sent, as two Short
                        // objects in an Object array.
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.ADVERTISING_TIMEOUT, new Object[]{fastTimeout, slowTimeout});
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeAdvertisingTimeout", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }
        removeListener(command);
    }

    /**
     * Reads manufacturer data from the device.
     * @return The manufacturer data, ManufacturerData(DeviceAspect.UNKNOWN) on legacy firmware, or null on error
     */
    public ManufacturerData readManufacturerData() {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "ControlPointService:readManufacturerData");
        ManufacturerData retval = null;
        ReadManufacturerDataCommand command = new ReadManufacturerDataCommand();

        addListener(command);

        // Write Control Point
        if(WriteControlPoint(command.getCommand())) {
            // Execute command
            if ((retval = command.readManufacturerData()) == null) {
                // ERROR_UNKNOWN_PROPERTY is treated as firmware without this property: instead of
                // null and an error callback, the caller gets a ManufacturerData whose aspect is
                // DeviceAspect.UNKNOWN.
                if (command.getLastError() == SdkError.ERROR_UNKNOWN_PROPERTY) {
                    WelralinSdk.sdkLog(Log.WARN, Tag,"ControlPointService:readManufacturerData: legacy firmware >> returning ManufacturerData(DeviceAspect.UNKNOWN)");
                    retval = new ManufacturerData(DeviceAspect.UNKNOWN);
                } else {
                    WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readManufacturerData", command.getLastError(), null));
                }
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readManufacturerData", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }
        removeListener(command);
        return retval;
    }

    /**
     * Queues a change to manufacturer data according to user input
     *
     * @param manufacturerData is the desired manufacturerData
     * @return True if the request was queued. False otherwise
     */
    public boolean writeManufacturerData(ManufacturerData manufacturerData) {

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "ControlPointService:writeManufacturerData");

        try {
            // The object is queued as passed and the writer matches it by its ManufacturerData
            // class; a null argument makes put throw NullPointerException, because
            // LinkedBlockingQueue rejects null elements.
            linkedBlockingQueue.put(manufacturerData);
        } catch (InterruptedException e) {
            return false;
        }

        return true;
    }

    /**
     * Write the manufacturer data to the device.
     *
     * @param manufacturerData is the manufacturer data whose device aspect is written as a single byte
     */
    private void writeManufacturerDataEx(ManufacturerData manufacturerData) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "writeManufacturerDataEx");

        byte[] payload = new byte[1];
        // The payload is just this one byte: the device aspect's value narrowed with a byte cast,
        // so only its low eight bits are sent.
        payload[0] = (byte)manufacturerData.getDeviceAspect().getValue(); // Device Aspect

        WriteManufacturerDataCommand command = new WriteManufacturerDataCommand(payload);

        addListener(command);

        // Write Control Point
        if(WriteControlPoint(command.getCommand())) {
            // Execute command
            if (!command.execute()) {
                // An ERROR_UNKNOWN_PROPERTY failure carries an extra message about legacy
                // firmware; any other failure passes null as the message.
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeManufacturerData", command.getLastError(), command.getLastError() == SdkError.ERROR_UNKNOWN_PROPERTY ? "Legacy firmware, function not supported" : null));
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if (controlPointServiceDelegate != null) {
                        // The delegate receives the same ManufacturerData object that was queued.
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.MANUFACTURER_DATA, new Object[]{manufacturerData});
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeManufacturerData", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }
        removeListener(command);
    }

    // Message for a wake-up sensitivity write; its fields are not final, but nothing changes them
    // after construction.
    private static class WakeUpDrivingSources {
        WakeUpDrivingSources (byte tap, byte shake, byte tilt) {
            this.tap=tap;
            this.shake=shake;
            this.tilt=tilt;
        }

        byte tap, shake, tilt;
    }

    /**
     * Queues a change to the auto wake up parameters of the device
     * Set autoWakeUp sensitivity for all sources
     *
     * @param tap   is new tap sensitivity. Value in range 0-31.
     * @param shake is new shake sensitivity. Value in range 0-31.
     * @param tilt  is new tilt sensitivity. Value in range 0-31.
     * @return True if the request was queued. False otherwise
     */
    public boolean writeWakeUpDrivingSources(byte tap, byte shake, byte tilt) {

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "ControlPointService:writeWakeUpDrivingSources");

        // Each sensitivity must lie in 0 to 31; bytes are signed, so (byte) 200 is -56 and fails
        // the lower bound. The first failing source ends the call with one error and false, and
        // nothing is queued.
        if ((tap < 0) || (tap > 31)) {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeWakeUpDrivingSources", SdkError.ERROR_SENSITIVITY_OUT_OF_RANGE, null));
            return false;

        }
        if ((shake < 0) || (shake > 31)) {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeWakeUpDrivingSources", SdkError.ERROR_SENSITIVITY_OUT_OF_RANGE, null));
            return false;

        }
        if ((tilt < 0) || (tilt > 31)) {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeWakeUpDrivingSources", SdkError.ERROR_SENSITIVITY_OUT_OF_RANGE, null));
            return false;

        }

        WakeUpDrivingSources wakeUpDrivingSources  = new WakeUpDrivingSources(tap, shake, tilt);
        try {
            linkedBlockingQueue.put(wakeUpDrivingSources);
        } catch (InterruptedException e) {
            return false;
        }

        return true;
    }

    /**
     * Set wakeup driving sources for all sources
     * 
     * @param tap Tap sensitivity
     * @param shake Shake sensitivity
     * @param tilt Tilt sensitivity
     */
    private void writeWakeUpDrivingSourcesEx(byte tap, byte shake, byte tilt) {

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "writeWakeUpDrivingSourcesEx");

        // Five bytes: a fixed first byte, then tap, shake and tilt, and a last byte that is always
        // zero, so the rest sensitivity cannot be set through this method.
        ByteBuffer payload = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
        payload.put(0, (byte)0x04); // Enable
        payload.put(1, tap); // Sensitivity Tap
        payload.put(2, shake); // Sensitivity Shake
        payload.put(3, tilt); // Sensitivity Tilt
        payload.put(4, (byte)0); // Sensitivity Rest


        WelralinSdk.sdkLog(Log.INFO, Tag, BluetoothUtils.byteArrayToHexString(payload.array()));

        AutoWakeUpModeCommand command = new AutoWakeUpModeCommand(payload.array());

        addListener(command);

        // Write Control Point
        if(WriteControlPoint(command.getCommand())) {
            // Execute command
            if (!command.execute()) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeWakeUpDrivingSources", command.getLastError(), null));
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if (controlPointServiceDelegate != null) {
                        // The delegate gets the three sensitivities as Byte objects, without the
                        // fixed first and last bytes.
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.WAKEUP_SOURCES, new Object[]{tap, shake, tilt});
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeWakeUpDrivingSources", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }
        removeListener(command);
    }

    /**
     * Pause LED
     * @return true on success (in other words, the SDK was ready and sent the configuration write to the sensor/wearable/...). False otherwise
     */
    public boolean pauseLED() {

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "pauseLED");
        // pauseLED and resumeLED run on the caller's thread and do not go through the queue, so
        // they are not ordered with writes still waiting there.
        boolean retCode = true;

        PauseLedCommand command = new PauseLedCommand();

        addListener(command);
        if (WriteControlPoint(command.getCommand())) {
            if (!command.execute()) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "pauseLED", command.getLastError(), null));
                retCode = false;
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if (controlPointServiceDelegate != null) {
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.LED_PAUSED, null);
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "pauseLED", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
            retCode = false;
        }
        removeListener(command);
        return retCode;
    }

    /**
     * Resume LED
     * @return true on success (in other words, the SDK was ready and sent the configuration write to the sensor/wearable/...). False otherwise
     */
    public boolean resumeLED() {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "resumeLED");
        boolean retCode = true;
        ResumeLedCommand command = new ResumeLedCommand();

        addListener(command);
        // Same sequence as pauseLED with the resume command; success reports LED_RESUMED with no
        // values.
        if (WriteControlPoint(command.getCommand())) {
            if (!command.execute()) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "resumeLED", command.getLastError(), null));
                retCode = false;
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if (controlPointServiceDelegate != null) {
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.LED_RESUMED, null);
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "resumeLED", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
            retCode = false;
        }
        removeListener(command);
        return retCode;

    }

    /**
     * Drive the LED by pattern
     *
     * @param color    is the colour name; unknown names select the default colour
     * @param blinkCount   is the number of blinks of the LED
     * @param onTime   is the LED on time
     * @param offTime  is the LED off time
     * @param reset    is the LED settings resetting
     *
     * @return True on success (in other words, the SDK was ready and sent the configuration write to the sensor/wearable/...). False otherwise
     */
    public boolean driveLedPattern(String color, byte blinkCount, byte onTime, byte offTime, byte reset) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "driveLED");
        byte colorToBlink;
        // Colour names are matched exactly and case-sensitively: "red" maps to 1 through "teal" to
        // 6, so "green" gives 2, while anything else, such as "Red", maps to 7. A null colour
        // makes the string switch throw NullPointerException.
        switch (color) {
            case "red":colorToBlink = 1;
                break;
            case "green":colorToBlink = 2;
                break;
            case "yellow":colorToBlink = 3;
                break;
            case "blue":colorToBlink = 4;
                break;
            case "purple":colorToBlink = 5;
                break;
            case "teal":colorToBlink = 6;
                break;
            default:colorToBlink = 7;
        }
        boolean retCode = true;
        // Five bytes in fixed order: colour code, blink count, on time, off time, reset; the byte
        // arguments go out unchanged with no range check.
        byte[] data = new byte[5];
        data[0]=colorToBlink;
        data[1]=blinkCount;
        data[2]=onTime;
        data[3]=offTime;
        data[4]=reset;

        // Unlike the sensor writes, the LED pattern is sent on the caller's thread rather than
        // through the queue, and the result is returned directly.
        DriveLedCommand command = new DriveLedCommand(data);

        addListener(command);

        // Write Control Point
        if (WriteControlPoint(command.getCommand())) {
            // Execute command
            if (!command.execute()) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "driveLED", command.getLastError(), null));
                retCode = false;
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if (controlPointServiceDelegate != null) {
                        // The delegate gets the colour name as passed, not the mapped code.
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.LED_PATTERN, new Object[]{color, blinkCount, onTime, offTime, reset});
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "driveLED", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
            retCode = false;
        }
        removeListener(command);
        return retCode;

    }
    /**
     * Get the device's accelerometer sampling rate
     * @return Number of samples per second the accelerometer is sampling at for a given range of Valid values: 13, 26, 52, 104, 208, 416, 833, 1660 Units: Hz.
     */
    public Short readAccelerometerSamplingRate() {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "readAccelerometerSamplingRate");
        Short retval = null;
        // The command turns the reply into a Short; this method only forwards it or reports the
        // command's last error.
        ReadAccelerometerSamplingRateCommand command = new ReadAccelerometerSamplingRateCommand();

        addListener(command);

        // Write Control Point
        if (WriteControlPoint(command.getCommand())) {
            if ((retval = command.readSamplingRate()) == null) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readAccelerometerSamplingRate", command.getLastError(), null));
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readAccelerometerSamplingRate", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }

        removeListener(command);

        return retval;
    }

    // Queued message for an accelerometer rate write, holding the rate in Hz.
    private static class AccelerometerSamplingRate {
        final short samplingRate;

        AccelerometerSamplingRate(short samplingRate) {
            this.samplingRate = samplingRate;
        }
    }

    /**
     * Queues a change of the accelerometer sampling rate
     * @param samplingRate Number of samples per second the accelerometer samples for a given range. Valid values: 13, 26, 52, 104, 208, 416, 833, 1660 Units: Hz.
     * @return True if the request was queued. False otherwise
     */
    public boolean writeAccelerometerSamplingRate(short samplingRate) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "writeAccelorometerSamplingRate");
        // Only the endpoints are checked: any value from 13 to 1660 passes, including ones between
        // the listed rates such as 100, and is queued as given.
        if ((samplingRate > 1660) || (samplingRate < 13)) {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeAccelerometerSamplingRate", SdkError.ERROR_INVALID_SAMPLING_RATE_VALUES, "Possible values for Accelerometer are: 13 Hz, 26 Hz, 52 Hz, 104 Hz, 208 Hz, 416 Hz, 833 Hz, 1660 Hz"));
            return false;
        }

        AccelerometerSamplingRate accelorometerSamplingRate = new AccelerometerSamplingRate(samplingRate);

        try {
            linkedBlockingQueue.put(accelorometerSamplingRate);
        } catch (InterruptedException e) {
            return false;
        }

        return true;
    }

    /**
     * Set accelerometer sampling rate
     *
     * @param samplingRate Desired sampling rate
     */
    private void writeAccelerometerSamplingRateEx(short samplingRate) {

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "writeAccelerometerSamplingRateEx");

        // The rate is sent as one big-endian 16-bit value. Example: 416 Hz is 0x01A0, giving bytes
        // 01 A0; 1660 Hz is 0x067C, giving 06 7C.
        ByteBuffer payload = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN);
        payload.putShort(0, samplingRate); // uint16 Sampling rate value

        WelralinSdk.sdkLog(Log.INFO, Tag, BluetoothUtils.byteArrayToHexString(payload.array()));

        WriteAccelerometerSamplingRateCommand command = new WriteAccelerometerSamplingRateCommand(payload.array());

        addListener(command);

        // Write Control Point
        if(WriteControlPoint(command.getCommand())) {
            // Execute command
            if (!command.execute()) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeAccelerometerSamplingRate", command.getLastError(), null));
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if (controlPointServiceDelegate != null) {
                        // The rate is reported back as a Short inside a one-element Object array.
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.ACCELEROMETER_SAMPLING_RATE, new Object[]{samplingRate});
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeAccelerometerSamplingRate", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }

        removeListener(command);
    }

    /**
     * Get the device's accelerometer sampling range
     * @return Dynamic acceleration range for a given sampling rate. Valid values: 2, 4, 8, 16 Units: g.
     */
    public Short readAccelerometerSamplingRange() {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "readAccelerometerSamplingRange");
        Short retval = null;
        ReadAccelerometerSamplingRangeCommand command = new ReadAccelerometerSamplingRangeCommand();

        addListener(command);

        // Write Control Point
        if(WriteControlPoint(command.getCommand())) {
            // Same read pattern as the rate: null is reported with the command's last error and
            // returned.
            if( (retval = command.readSamplingRange()) == null) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readAccelerometerSamplingRange", command.getLastError(), null));
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readAccelerometerSamplingRange", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }

        removeListener(command);

        return retval;
    }

    // Queued message for an accelerometer range write, holding the range in g.
    private static class AccelerometerSamplingRange{
        final short samplingRange;

        AccelerometerSamplingRange(short samplingRange){
            this.samplingRange = samplingRange;
        }
    }

    /**
     * Queues a change of the accelerometer sampling range
     *
     * @param samplingRange Dynamic acceleration range for a given sampling rate.
     * @return True if the request was queued. False otherwise
     */
    public boolean writeAccelerometerSamplingRange(short samplingRange) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "ControlPointService:writeAccelerometerSamplingRange");

        // Bounds are 2 and 16 g; a value between the listed ones, such as 3, passes the check and
        // is queued.
        if ((samplingRange > 16) || (samplingRange < 2)) {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeAccelerometerSamplingRange", SdkError.ERROR_INVALID_SAMPLING_RANGE_VALUES, "Possible values for Accelerometer are: 2 g, 4 g, 8 g, 16 g"));
            return false;
        }

        AccelerometerSamplingRange acceloremeterSamplingRange = new AccelerometerSamplingRange(samplingRange);

        try {
            linkedBlockingQueue.put(acceloremeterSamplingRange);
        } catch (InterruptedException e) {
            return false;
        }

        return true;
    }

    /**
     * Write the accelerometer sampling range
     *
     * @param samplingRange Dynamic acceleration range for a given sampling rate.
     */
    private void writeAccelerometerSamplingRangeEx(short samplingRange) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "ControlPointService:writeAccelerometerSamplingRangeEx");

        ByteBuffer payload = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN);
        // Example: 16 g is sent as 00 10 and 2 g as 00 02.
        payload.putShort(0, samplingRange); // uint16_t Sampling range value

        WelralinSdk.sdkLog(Log.INFO, Tag, BluetoothUtils.byteArrayToHexString(payload.array()));

        WriteAccelerometerSamplingRangeCommand command = new WriteAccelerometerSamplingRangeCommand(payload.array());

        addListener(command);

        // Write Control Point
        if(WriteControlPoint(command.getCommand())) {
            // Execute command
            if (!command.execute()) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeAccelerometerSamplingRange", command.getLastError(), null));
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if(controlPointServiceDelegate != null){
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.ACCELEROMETER_SAMPLING_RANGE, new Object[]{samplingRange});
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeAccelerometerSamplingRange", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }
        removeListener(command);
    }


    /**
     * Restore the accelerometer configuration to its default values - default sampling rate and range
     * @return True on success (in other words, the SDK was ready and sent the configuration write to the sensor/wearable/...). False otherwise
     */
    public boolean restoreAccelerometerDefaults(){
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "restoreAccelerometerDefaults");
        boolean retCode = true;
        RestoreAccelerometerDefaultsCommand command = new RestoreAccelerometerDefaultsCommand();

        addListener(command);
        // This runs on the caller's thread, so a rate or range write still waiting in the queue
        // can be applied after these defaults are restored.
        if (WriteControlPoint(command.getCommand())) {
            if (!command.execute()) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "restoreAccelerometerDefaults", command.getLastError(), null));
                retCode = false;
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if (controlPointServiceDelegate != null) {
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.ACCELEROMETER_DEFAULTS, null);
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "restoreAccelerometerDefaults", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
            retCode = false;
        }
        removeListener(command);
        return retCode;
    }

    /**
     * Get the device's gyroscope sampling rate
     * @return Number of samples per second the gyroscope is sampling for a given range. Valid values: 13, 26, 52, 104, 208, 416, 833, 1660 Units: Hz
     */
    public Short readGyroscopeSamplingRate() {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "readGyroscopeSamplingRate");
        Short retval = null;

        ReadGyroscopeSamplingRateCommand command = new ReadGyroscopeSamplingRateCommand();

        addListener(command);

        // Write Control Point
        if(WriteControlPoint(command.getCommand())) {
            // Same pattern as the accelerometer read; a null result is reported with the command's
            // last error.
            if( (retval = command.readSamplingRate()) == null) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readGyroscopeSamplingRate", command.getLastError(), null));
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readGyroscopeSamplingRate", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }

        removeListener(command);

        return retval;
    }

    // Queued message for a gyroscope rate write; its field is not final, but only the constructor
    // sets it.
    private static class GyroscopeSamplingRate{
        GyroscopeSamplingRate(short samplingRate){
            this.samplingRate = samplingRate;
        }
        short samplingRate;
    }

    /**
     * Queues a change of the gyroscope sampling rate
     *
     * @param samplingRate Number of samples per second the gyroscope samples for a given range. Valid values: 13, 26, 52, 104, 208, 416, 833, 1660 Units: Hz.
     * @return True if the request was queued. False otherwise
     */
    public boolean writeGyroscopeSamplingRate(short samplingRate) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "ControlPointService:writeGyroscopeSamplingRate");

        // Same 13 to 1660 Hz bounds as the accelerometer, and again only the two ends are checked.
        if ((samplingRate > 1660) || (samplingRate < 13)) {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeGyroscopeSamplingRate", SdkError.ERROR_INVALID_SAMPLING_RATE_VALUES, "Possible values for Gyroscope are: 13 Hz, 26 Hz, 52 Hz, 104 Hz, 208 Hz, 416 Hz, 833 Hz, 1660 Hz"));
            return false;
        }

        GyroscopeSamplingRate gyroscopeSamplingRate = new GyroscopeSamplingRate(samplingRate);
        try {
            linkedBlockingQueue.put(gyroscopeSamplingRate);
        } catch (InterruptedException e) {
            return false;
        }

        return true;
    }

    /**
     * Write the gyroscope sampling rate
     *
     * @param samplingRate Desired sampling rate - see data characteristic if ever the value changes
     */
    private void writeGyroscopeSamplingRateEx(short samplingRate) {

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "writeGyroscopeSamplingRateEx");

        // Example: 833 Hz is 0x0341, sent as 03 41.
        ByteBuffer payload = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN);
        payload.putShort(0, samplingRate); // uint16_t Sampling rate value

        WelralinSdk.sdkLog(Log.INFO, Tag, BluetoothUtils.byteArrayToHexString(payload.array()));

        WriteGyroscopeSamplingRateCommand command = new WriteGyroscopeSamplingRateCommand(payload.array());

        addListener(command);

        // Write Control Point
        if(WriteControlPoint(command.getCommand())) {
            // Execute command
            if (!command.execute()) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeGyroscopeSamplingRate", command.getLastError(), null));
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if (controlPointServiceDelegate != null) {
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.GYROSCOPE_SAMPLING_RATE, new Object[]{samplingRate});
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeGyroscopeSamplingRate", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }

        removeListener(command);
    }

    /**
     * Get the device's gyroscope sampling range
     * @return Dynamic velocity range for a given sampling rate. Valid values: 245, 500, 1000, 2000.   Units: DPS (degrees per second).
     */
    public Short readGyroscopeSamplingRange() {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "readGyroscopeSamplingRange");
        Short retval = null;
        ReadGyroscopeSamplingRangeCommand command = new ReadGyroscopeSamplingRangeCommand();

        addListener(command);

        // Write Control Point
        if(WriteControlPoint(command.getCommand())) {
            // Returns the range from the command, or null after reporting the command's last
            // error.
            if( (retval = command.readSamplingRange()) == null) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readGyroscopeSamplingRange", command.getLastError(), null));
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readGyroscopeSamplingRange", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }

        removeListener(command);

        return retval;
    }

    // Queued message for a gyroscope range write, holding the range in degrees per second.
    private static class GyroscopeSamplingRange{
        final short samplingRange;
        GyroscopeSamplingRange(short samplingRange){
            this.samplingRange = samplingRange;
        }
    }

    /**
     * Queues a change of the gyroscope sampling range
     *
     * @param samplingRange Dynamic velocity range for a given sampling rate.
     * The possible values are: 245, 500, 1000, 2000. Units: DPS (degrees per second).
     * @return True if the request was queued. False otherwise
     */
    public boolean writeGyroscopeSamplingRange(short samplingRange){
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "writeGyroscopeSamplingRange");

        // Bounds are 245 and 2000 DPS; 1000 passes, 250 also passes although it is not a listed
        // value, and 100 fails with an error and false.
        if ((samplingRange > 2000) || (samplingRange < 245)) {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeGyroscopeSamplingRange", SdkError.ERROR_INVALID_SAMPLING_RANGE_VALUES, "Possible values for Gyroscope are: 245 DPS, 500 DPS, 1000 DPS, 2000 DPS"));
            return false;
        }

        GyroscopeSamplingRange gyroscopeSamplingRange = new GyroscopeSamplingRange(samplingRange);
        try {
            linkedBlockingQueue.put(gyroscopeSamplingRange);
        } catch (InterruptedException e) {
            return false;
        }

        return true;
    }

    /**
     * Write the gyroscope sampling range
     *
     * @param samplingRange Desired sampling range - see data characteristic if ever the value changes
     */
    private void writeGyroscopeSamplingRangeEx(short samplingRange) {

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "writeGyroscopeSamplingRateEx");

        ByteBuffer payload = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN);
        // Example: 2000 DPS is 0x07D0, sent as 07 D0; 245 DPS is 0x00F5, sent as 00 F5.
        payload.putShort(0, samplingRange); // uint16_t Sampling range value

        WelralinSdk.sdkLog(Log.INFO, Tag, BluetoothUtils.byteArrayToHexString(payload.array()));

        WriteGyroscopeSamplingRangeCommand command = new WriteGyroscopeSamplingRangeCommand(payload.array());

        addListener(command);

        // Write Control Point
        if(WriteControlPoint(command.getCommand())) {
            // Execute command
            if (!command.execute()) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeGyroscopeSamplingRange", command.getLastError(), null));
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if (controlPointServiceDelegate != null) {
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.GYROSCOPE_SAMPLING_RANGE, new Object[]{samplingRange});
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeGyroscopeSamplingRange", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }

        removeListener(command);
    }

    /**
     * Restore the gyroscope configuration to its default values - default sampling rate and range
     * @return True on success (in other words, the SDK was ready and sent the configuration write to the sensor/wearable/...). False otherwise
     */
    public boolean restoreGyroscopeDefaults(){
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "restoreGyroscopeDefaults");
        boolean retCode = true;
        RestoreGyroscopeDefaultsCommand command = new RestoreGyroscopeDefaultsCommand();

        addListener(command);
        // Same synchronous sequence as restoreAccelerometerDefaults; success reports
        // GYROSCOPE_DEFAULTS with no values.
        if(WriteControlPoint(command.getCommand())){
            if( !command.execute() ) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "restoreGyroscopeDefaults", command.getLastError(), null));
                retCode = false;
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if(controlPointServiceDelegate != null){
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.GYROSCOPE_DEFAULTS, null);
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "restoreGyroscopeDefaults", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
            retCode = false;
        }

        removeListener(command);
        return retCode;
    }

    /**
     * Get the device's magnetometer sampling rate
     * @return Number of samples per second the magnetometer samples for a given range.  Valid values : 5, 10, 20, 40, 80, Units: Hz
     */
    public Short readMagnetometerSamplingRate() {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "readMagnetometerSamplingRate");
        Short retval = null;

        ReadMagnetometerSamplingRateCommand command = new ReadMagnetometerSamplingRateCommand();

        addListener(command);

        // Write Control Point
        if(WriteControlPoint(command.getCommand())) {
            // Same read pattern as the other sampling-rate reads, using the magnetometer command.
            if( (retval = command.readSamplingRate()) == null) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readMagnetometerSamplingRate", command.getLastError(), null));
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readMagnetometerSamplingRate", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }

        removeListener(command);

        return retval;
    }

    // Queued message for a magnetometer rate write; its field is set only in the constructor.
    private static class MagnetometerSamplingRate{
        MagnetometerSamplingRate(short samplingRate){
            this.samplingRate = samplingRate;
        }
        short samplingRate;
    }

    /**
     * Queues a change of the magnetometer sampling rate
     *
     * @param samplingRate Number of samples per second the magnetometer samples for a given range. Valid values: 5, 10, 20, 40, 80. Units: Hz.
     * @return True if the request was queued. False otherwise
     *
     */
    public boolean writeMagnetometerSamplingRate(short samplingRate) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "writeMagnetometerSamplingRate");

        // Bounds are 5 and 80 Hz; values in between that are not listed, such as 7, are queued as
        // given.
        if ((samplingRate > 80) || (samplingRate < 5)) {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeMagnetometerSamplingRate", SdkError.ERROR_INVALID_SAMPLING_RATE_VALUES, "Possible values for Magnetometer are: 5 Hz, 10 Hz, 20 Hz, 40 Hz, 80 Hz."));
            return false;
        }

        MagnetometerSamplingRate magnetometerSamplingRate = new MagnetometerSamplingRate(samplingRate);
        try {
            linkedBlockingQueue.put(magnetometerSamplingRate);
        } catch (InterruptedException e) {
            return false;
        }

        return true;
    }

    /**
     * Write the magnetometer sampling rate
     *
     * @param samplingRate Desired sampling rate - see data characteristic if ever the value changes
     */
    private void writeMagnetometerSamplingRateEx(short samplingRate) {

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "writeMagnetometerSamplingRateEx");

        ByteBuffer payload = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN);
        // Example: 80 Hz is sent as 00 50 and 5 Hz as 00 05.
        payload.putShort(0, samplingRate); // uint16_t Sampling rate value

        WelralinSdk.sdkLog(Log.INFO, Tag, BluetoothUtils.byteArrayToHexString(payload.array()));

        WriteMagnetometerSamplingRateCommand command = new WriteMagnetometerSamplingRateCommand(payload.array());

        addListener(command);

        // Write Control Point
        if(WriteControlPoint(command.getCommand())) {
            // Execute command
            if (!command.execute()) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeMagnetometerSamplingRate", command.getLastError(), null));
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if (controlPointServiceDelegate != null) {
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.MAGNETOMETER_SAMPLING_RATE, new Object[]{samplingRate});
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeMagnetometerSamplingRate", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }

        removeListener(command);
    }

    /**
     * Get the device's magnetometer sampling range
     * @return Magnetic field range for a given sampling rate. Valid values: 4, 6, 12, 16. Units: Gs
     */
    public Short readMagnetometerSamplingRange() {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "readMagnetometerSamplingRange");
        Short retval = null;
        ReadMagnetometerSamplingRangeCommand command = new ReadMagnetometerSamplingRangeCommand();

        addListener(command);

        // Write Control Point
        if(WriteControlPoint(command.getCommand())) {
            // Returns the magnetometer range from the command, or null after the error callback.
            if( (retval = command.readSamplingRange()) == null) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readMagnetometerSamplingRange", command.getLastError(), null));
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readMagnetometerSamplingRange", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }

        removeListener(command);

        return retval;
    }

    // Queued message for a magnetometer range write, holding the range in gauss.
    private static class MagnetometerSamplingRange{
        MagnetometerSamplingRange(short samplingRange){
            this.samplingRange = samplingRange;
        }
        final short samplingRange;
    }

    /**
     * Queues a change of the Magnetometer sampling range
     *
     * @param samplingRange Magnetic field range for a given sampling rate. Valid values: 4, 6, 12, 16. Units: Gs. (gauss)
     * @return True if the request was queued. False otherwise
     */
    public boolean writeMagnetometerSamplingRange(short samplingRange) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "writeMagnetometerSamplingRange");

        // Bounds are 4 and 16 gauss; 6 and 12 are the listed values between them, and any other
        // value in the range is also queued.
        if ((samplingRange > 16) || (samplingRange < 4)) {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeMagnetometerSamplingRange", SdkError.ERROR_INVALID_SAMPLING_RANGE_VALUES, "Possible values for Magnetometer are: 4 Gs, 6Gs, 12 Gs, 16 Gs."));
            return false;
        }

        MagnetometerSamplingRange magnetometerSamplingRange = new MagnetometerSamplingRange(samplingRange);
        try {
            linkedBlockingQueue.put(magnetometerSamplingRange);
        } catch (InterruptedException e) {
            return false;
        }

        return true;
    }

    /**
     * Write the magnetometer sampling range
     *
     * @param samplingRange Desired sampling range - see data characteristic if ever the value changes
     */
    private void writeMagnetometerSamplingRangeEx(short samplingRange) {

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "writeMagnetometerSamplingRangeEx");

        ByteBuffer payload = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN);
        // Example: 12 Gs is sent as 00 0C.
        payload.putShort(0, samplingRange); // uint16_t Sampling range value

        WelralinSdk.sdkLog(Log.INFO, Tag, BluetoothUtils.byteArrayToHexString(payload.array()));

        WriteMagnetometerSamplingRangeCommand command = new WriteMagnetometerSamplingRangeCommand(payload.array());
        addListener(command);

        // Write Control Point
        if(WriteControlPoint(command.getCommand())) {
            // Execute command
            if (!command.execute()) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeMagnetometerSamplingRange", command.getLastError(), null));
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if (controlPointServiceDelegate != null) {
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.MAGNETOMETER_SAMPLING_RANGE, new Object[]{samplingRange});
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeMagnetometerSamplingRange", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }
        removeListener(command);
    }

    /**
     * Restore the magnetometer configuration to its default values - default sampling rate and range
     * @return True on success (in other words, the SDK was ready and sent the configuration write to the sensor/wearable/...). False otherwise
     */
    public boolean restoreMagnetometerDefaults(){
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "restoreMagnetometerDefaults");
        boolean retCode = true;
        RestoreMagnetometerDefaultsCommand command = new RestoreMagnetometerDefaultsCommand();

        addListener(command);
        // Same synchronous sequence as the other restore methods; success reports
        // MAGNETOMETER_DEFAULTS with no values.
        if(WriteControlPoint(command.getCommand())){
            if( !command.execute() ) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "restoreMagnetometerDefaults", command.getLastError(), null));
                retCode = false;
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if(controlPointServiceDelegate != null){
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.MAGNETOMETER_DEFAULTS, null);
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "restoreMagnetometerDefaults", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
            retCode = false;
        }
        removeListener(command);
        return retCode;
    }

    /**
     * Get the magnetometer calibration values
     * @return Magnetometer calibration values
     */
    public Short[] readMagnetometerCalibrationValues() {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "readMagnetometerCalibrationValues");
        Short[] retval = null;
        // The command yields an array of boxed shorts, or null on failure; its length is set by
        // the command class.
        ReadMagnetometerCalibrationValuesCommand command = new ReadMagnetometerCalibrationValuesCommand();

        addListener(command);

        // Write Control Point
        if(WriteControlPoint(command.getCommand())) {
            if( (retval = command.readCalibrationValues()) == null) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readMagnetometerCalibrationValues", command.getLastError(), null));
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readMagnetometerCalibrationValues", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }

        removeListener(command);
        return retval;
    }

    // Holds the caller's array itself, not a copy, so changes made to it after queuing and before
    // the writer takes the message alter what is sent.
    private static class MagnetometerCalibrationValues{
        final short[] calibrationValues;

        MagnetometerCalibrationValues(short[] calibrationValues){
            this.calibrationValues = calibrationValues;
        }
    }

    /**
     * Queues a write of magnetometer calibration values
     *
     * @param calibrationValues Magnetometer calibration-valuess
     * @return True if the request was queued. False otherwise
     */
    public boolean writeMagnetometerCalibrationValues(short[] calibrationValues) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "writeMagnetometerCalibrationValues");

        // Nothing is checked here; the writer reads elements 0, 1 and 2, so the array must hold at
        // least three values, and any after the third are not sent.
        MagnetometerCalibrationValues magnetometerCalibrationValues = new MagnetometerCalibrationValues(calibrationValues);
        try {
            linkedBlockingQueue.put(magnetometerCalibrationValues);
        } catch (InterruptedException e) {
            return false;
        }

        return true;
    }

    /**
     * Write the magnetometer calibration values
     * The payload holds the three values we need
     * @param calibrationValues Desired Magnetometer calibration-values see data characteristic if ever the value changes
     */
    private void writeMagnetometerCalibrationValuesEx(short[] calibrationValues) {

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "writeMagnetometerCalibrationValuesEx");

        // Three big-endian 16-bit values in X, Y, Z order. Example: {1, -2, 3} gives 00 01 FF FE
        // 00 03, since -2 is 0xFFFE in two's complement.
        ByteBuffer payload = ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN);
        payload.putShort(0, calibrationValues[0]); // uint16_t calibration value - X
        payload.putShort(2, calibrationValues[1]); // uint16_t calibration value - Y
        payload.putShort(4, calibrationValues[2]); // uint16_t calibration value - Z

        WelralinSdk.sdkLog(Log.INFO, Tag, BluetoothUtils.byteArrayToHexString(payload.array()));

        WriteMagnetometerCalibrationValuesCommand command = new WriteMagnetometerCalibrationValuesCommand(payload.array());

        addListener(command);

        // Write Control Point
        if(WriteControlPoint(command.getCommand())) {
            // Execute command
            if (!command.execute()) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeMagnetometerCalibrationValues", command.getLastError(), null));
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if (controlPointServiceDelegate != null) {
                        // The delegate gets the caller's array object inside the Object array.
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.MAGNETOMETER_CALIBRATION_VALUES, new Object[]{calibrationValues});
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeMagnetometerCalibrationValues", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }

        removeListener(command);
    }

    /**
     * Trigger the magnetometer calibration
     * @return True on success (in other words, the SDK was ready and sent the configuration write to the sensor/wearable/...). False otherwise
     */
    public boolean triggerMagnetometerCalibrationValues(){
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "triggerMagnetometerCalibrationValues");
        boolean retCode = true;
        TriggerCalibrationValuesCommand command = new TriggerCalibrationValuesCommand();

        addListener(command);
        // The trigger carries no payload; success reports MAGNETOMETER_CALIBRATED with no values
        // and does not return the resulting values, which readMagnetometerCalibrationValues can
        // fetch.
        if(WriteControlPoint(command.getCommand())){
            if( !command.execute() ) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "triggerMagnetometerCalibrationValues", command.getLastError(), null));
                retCode = false;
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if(controlPointServiceDelegate != null){
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.MAGNETOMETER_CALIBRATED, null);
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "triggerMagnetometerCalibrationValues", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
            retCode = false;
        }
        removeListener(command);
        return retCode;
    }

    /**
     * Read channel settings
     */
    public ChannelSettings readChannelSettings(short channelNumber){
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "readChannelSettings");
        ChannelSettings channelSettings = null;
        byte[] response;

        // Three bytes, the same length writeChannelSettingsEx sends, where the order is period,
        // protocol, channel flags.
        ByteBuffer payload = ByteBuffer.allocate(3);
        // The channel number is part of the command, not of the payload.
        ReadChannelSettingsCommand command = new ReadChannelSettingsCommand(channelNumber);
        addListener(command);

        if (WriteControlPoint(command.getCommand())) {
            if ((response = command.readData()) == null) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readChannelSettings", command.getLastError(), null));
                WelralinSdk.sdkLog(Log.DEBUG, Tag, "Cannot read channel settings");
            } else {
                payload.position(0);
                // The reply must hold at least three bytes for this copy; any later bytes are
                // dropped.
                payload.put(response, 0, 3);
                WelralinSdk.sdkLog(Log.INFO, Tag, "Payload=" + BluetoothUtils.byteArrayToHexString(payload.array()));
                channelSettings = new ChannelSettings(payload.array());
                WelralinSdk.sdkLog(Log.DEBUG, Tag, String.format("Channel settings acquired, Sampling Period: %d ms, Protocol: %s", channelSettings.getSamplingPeriod(), channelSettings.getProtocol()));
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readChannelSettings", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
            WelralinSdk.sdkLog(Log.DEBUG, Tag, "Cannot read channel settings");
        }

        removeListener(command);
        return channelSettings;
    }

    /**
     * Queue changing channel settings
     *
     * @param channelSettings is new channel settings
     * @return True if the request was queued. False otherwise
     */
    public boolean writeChannelSettings(ChannelSettings channelSettings){
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "writeChannelSettings");

        // Only the period is checked, as 8 to 200 ms, before queuing; a null argument fails here
        // with NullPointerException before anything is queued.
        if ((channelSettings.getSamplingPeriod() > 200) || (channelSettings.getSamplingPeriod() < 8)) {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeChannelSettings", SdkError.ERROR_INVALID_SAMPLING_PERIOD_RANGE, "Sampling Period in milliseconds. Valid values: 8 – 200"));
            return false;
        }
        try {
            // The object itself is queued, so changes made to it before the writer runs change
            // what is sent.
            linkedBlockingQueue.put(channelSettings);
        } catch (InterruptedException e) {
            return false;
        }

        return true;
    }

    /**
     * Write channel settings
     * @param channelSettings Fully defined Channel settings
     */
    private void writeChannelSettingsEx(ChannelSettings channelSettings) {

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "ControlPointService:writeChannelSettingsEx");

        ByteBuffer payload = ByteBuffer.allocate(3).order(ByteOrder.BIG_ENDIAN);
        // The relative put writes index 0, then the absolute puts fill 1 and 2. The period is
        // narrowed to a byte: 200 becomes 0xC8, which is -56 as a signed byte but 200 read
        // unsigned, and the 8 to 200 check keeps it within one unsigned byte.
        payload.put((byte)channelSettings.getSamplingPeriod()); // Period
        payload.put(1, channelSettings.getProtocol().getByteVal()); // Protcol
        payload.put(2, channelSettings.channelBooleans2Byte()); // Channel Booleans

        WelralinSdk.sdkLog(Log.INFO, Tag, BluetoothUtils.byteArrayToHexString(payload.array()));

        // The channel number travels with the command, separate from the three payload bytes.
        WriteChannelSettingsCommand command = new WriteChannelSettingsCommand(channelSettings.getChannel(),payload.array());

        addListener(command);

        // Write Control Point
        if(WriteControlPoint(command.getCommand())) {
            // Execute command
            if (!command.execute()) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeChannelSettings", command.getLastError(), null));
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if (controlPointServiceDelegate != null) {
                        // Only the channel number is reported back, not the values that were
                        // written.
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.CHANNEL_SETTINGS, new Object[]{channelSettings.getChannel()});
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeChannelSettings", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }

        removeListener(command);
    }

    /**
     * Write SmokeTest Payload.
     *
     * @param smokeTestSettings Desired LED payload settings
     * @return True if the request was queued. False otherwise
     */
    public boolean writeSmokeTest(SmokeTestPayload smokeTestSettings) {
        // Nothing is checked before queuing; a null payload makes put throw NullPointerException.
        WelralinSdk.sdkLog(Log.DEBUG, TAG, "smokeTestPayload executing.");

        try {
            linkedBlockingQueue.put(smokeTestSettings);
        } catch (InterruptedException e) {
            return false;
        }

        return true;
    }

    /**
     * Write the payload setttings of our smoke test
     *
     * @param commandVal a short value of what we will be commanding the FW to do
     * @param payload of settings we wish to push
     */
    private void writeSmokeTestPayload(short commandVal, ByteBuffer payload, SmokeTestPayload customSetttings) {
        // Common last step for the smoke test: commandVal and the payload buffer's backing array
        // are handed to the command together.
        WriteCustomSettingStateCommand command = new WriteCustomSettingStateCommand(commandVal,payload.array());

        addListener(command);


        // Attempt to write
        if (WriteControlPoint(command.getCommand())) {
            // Confirm the command was successful
            if (!command.execute()) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeChannelSettingsEx", command.getLastError(), null));
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if (controlPointServiceDelegate != null) {
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.SMOKE_TEST, new Object[]{customSetttings});
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeChannelSettings", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }

        removeListener(command);
    }

    /**
     * Write the smoke test pay load.
     *
     * @param smokePayload which contains a parameterizable number of LED changes.
     */
    private void writeSmokeTestEx(SmokeTestPayload smokePayload){
        // Captures the entire user defined LED color, set of blinks, on and off time, and reset

        ByteBuffer smoketest_payload = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
        // Same five-byte layout as driveLedPattern, but the colour is a value taken from the
        // payload object, not a mapped name; each field is cast to byte, so only its low eight
        // bits are sent.
        smoketest_payload.put(0, (byte)smokePayload.returnLedColor());      // Change in color request
        smoketest_payload.put(1, (byte)smokePayload.returnBlinkCount());    // User defined number of blinks
        smoketest_payload.put(2, (byte)smokePayload.returnOnTime());        // user.defined on time
        smoketest_payload.put(3, (byte)smokePayload.returnOffTime());       // user defined off time
        smoketest_payload.put(4, (byte)smokePayload.returnReset());         // reset LED to its previous state

        // The command value is taken from the same payload object that supplied the five bytes.
        writeSmokeTestPayload(smokePayload.returnCommand(), smoketest_payload, smokePayload);
    }

    /**
     * Restore channel default to factory fw values
     */
    public boolean restoreDefaultChannelSettings(short channel){
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "restoreDefaultChannelSettings");
        boolean retCode = true;
        // The channel number goes into the command; success reports CHANNEL_SETTINGS_DEFAULTS
        // without naming the channel.
        RestoreDefaultChannelSettingsCommand command = new RestoreDefaultChannelSettingsCommand(channel);

        addListener(command);
        if(WriteControlPoint(command.getCommand())){
            if( !command.execute() ) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "restoreDefaultChannelSettings", command.getLastError(), null));
                retCode = false;
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if(controlPointServiceDelegate != null){
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.CHANNEL_SETTINGS_DEFAULTS, null);
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "restoreDefaultChannelSettings", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
            retCode = false;
        }

        removeListener(command);
        return retCode;
    }

    // Channel and period for one queued period change; note the constructor takes the channel
    // first.
    private static class SamplingPeriod {

        final short period;
        final short channel;
        
        SamplingPeriod(short channel, short period){
            this.period=period;
            this.channel=channel;
        }
    }

    /**
     * Queue changing channel sampling period
     *
     * @param channel is channel number
     * @param period is sampling period in milliseconds, 8-200

     * @return True if the request was queued. False otherwise
     */
    public boolean setSamplingPeriod(short channel, short period) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "setSamplingPeriod");

        // Same 8 to 200 ms bounds as writeChannelSettings; 4 fails with an error and false, 100 is
        // queued.
        if ((period > 200) || (period < 8)) {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "setSamplingPeriod", SdkError.ERROR_INVALID_SAMPLING_PERIOD_RANGE, "Sampling Period in milliseconds. Valid values: 8 – 200"));
            return false;
        }

        SamplingPeriod samplingPeriod = new SamplingPeriod(channel, period);
        try {
            linkedBlockingQueue.put(samplingPeriod);
        } catch (InterruptedException e) {
            return false;
        }

        return true;
    }

    /**
     * Set channel sampling period
     * 
     * @param channel Channel number
     * @param period Sampling period in milliseconds
     */
    private void setSamplingPeriodEx(short channel, Short period) {

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "setSamplingPeriodEx");

        // A one-byte payload: byteValue keeps the low eight bits, so 150 goes out as 0x96. The
        // Short parameter is the short from the queued message, autoboxed.
        ByteBuffer payload = ByteBuffer.allocate(1).order(ByteOrder.BIG_ENDIAN);
        payload.put(period.byteValue()); // Period Byte
        
        WelralinSdk.sdkLog(Log.INFO, Tag, BluetoothUtils.byteArrayToHexString(payload.array()));

        SetSamplingPeriodCommand command = new SetSamplingPeriodCommand(channel,payload.array());

        addListener(command);

        // Write Control Point
        if(WriteControlPoint(command.getCommand())) {
            // Execute command
            if (!command.execute()) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "setSamplingPeriod", command.getLastError(), null));
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if (controlPointServiceDelegate != null) {
                        // The delegate gets the channel and period as passed, boxed in an Object
                        // array.
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.CHANNEL_SAMPLING_PERIOD, new Object[]{channel, period});
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "setSamplingPeriod", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }

        removeListener(command);
    }

    // Channel and protocol for one queued protocol change.
    private static class ChannelProtocolType {
        final ProtocolType protocolType;
        final short channel;

        ChannelProtocolType(short channel, ProtocolType protocolType){
            this.protocolType = protocolType;
            this.channel=channel;
        }
    }
    
    /**
     * Queue changing the channel protocol type
     *
     * @param channel is the channel number
     * @param protocolType is protocol type
     * @return True if the request was queued. False otherwise
     */
    public boolean setChannelProtocolType(short channel, ProtocolType protocolType) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "setChannelProtocolType");

        // protocolType is not checked here; the writer calls getByteVal on it, so it must not be
        // null.
        ChannelProtocolType channelProtocolType = new ChannelProtocolType(channel, protocolType);
        try {
            linkedBlockingQueue.put( channelProtocolType);
        } catch (InterruptedException e) {
            return false;
        }

        return true;
    }

    /**
     * Set channel protocol type
     *
     * @param channel Channel number
     * @param protocolType Protocol type sent by the sensor
     */
    private void setChannelProtocolTypeEx(short channel, ProtocolType protocolType) {

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "ControlPointService:setSamplingPeriodEx");

        ByteBuffer payload = ByteBuffer.allocate(1).order(ByteOrder.BIG_ENDIAN);
        // The protocol is sent as the single byte its enum supplies through getByteVal.
        payload.put(protocolType.getByteVal()); // Protocol Byte

        WelralinSdk.sdkLog(Log.INFO, Tag, BluetoothUtils.byteArrayToHexString(payload.array()));

        SetChannelProtocolTypeCommand command = new SetChannelProtocolTypeCommand(channel,payload.array());

        addListener(command);

        // Write Control Point
        if(WriteControlPoint(command.getCommand())) {
            // Execute command
            if (!command.execute()) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "setChannelProtocolType", command.getLastError(), null));
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if (controlPointServiceDelegate != null) {
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.CHANNEL_PROTOCOL_TYPE, new Object[]{channel, protocolType});
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "setChannelProtocolType", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }

        removeListener(command);
    }

    // One queued change of a single channel flag: which flag, which channel and the new value. The
    // three public setEnable methods build it with Enable, Send and Store.
    private static class ChannelConfiguration {

        final ChannelBits channelBits;
        final short channel;
        final boolean value;

        ChannelConfiguration(short channelNumber, ChannelBits channelBits, boolean value) {
            this.channelBits = channelBits;
            this.channel=channelNumber;
            this.value = value;
        }
    }

    /**
     * Queue enable or disable a channel
     *
     * @param channel is the channel number
     * @param value  true to enable the channel, false to disable
     *
     * @return True if the request was queued. False otherwise
     */
    public boolean setEnableChannel(short channel, boolean value) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "setEnableChannel");

        // All three flag setters share this message type, so their requests keep their place in
        // one order with every other queued write.
        ChannelConfiguration channelConfiguration = new ChannelConfiguration(channel, ChannelBits.Enable, value);
        try {
            linkedBlockingQueue.put(channelConfiguration);
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }

    /**
     * Queue enable or disable transmitting channel via BLE
     *
     * @param channel is the channel number
     * @param value   true to enable transmitting, false to disable
     *
     * @return True if the request was queued. False otherwise
     */
    public boolean setEnableTransmitViaBle(short channel, boolean value) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "setEnableTransmitViaBle");

        ChannelConfiguration channelConfiguration = new ChannelConfiguration(channel, ChannelBits.Send, value);
        try {
            linkedBlockingQueue.put(channelConfiguration);
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }

    /**
     * Queue enable or disable logging a channel to local memory
     *
     * @param channel is the channel number
     * @param value  true to enable logging, false to disable
     *
     * @return True if the request was queued. False otherwise
     */
    public boolean setEnableLogToLocalMemory(short channel, boolean value) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "setEnableLogToLocalMemory");

        ChannelConfiguration channelConfiguration = new ChannelConfiguration(channel, ChannelBits.Store, value);
        try {
            linkedBlockingQueue.put(channelConfiguration);
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }

    /**
     * Set channel bits settings
     * 
     * @param channel Channel number
     * @param channelBits Channel properties
     * @param value True or False
     */
    private void setChannelBitsEx(short channel, ChannelBits channelBits, boolean value) {

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "setChannelBitsEx");

        // Two bytes: the flag selector from getByteVal, then 1 for true or 0 for false.
        ByteBuffer payload = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN);
        payload.put(channelBits.getByteVal()); // Channel Property
        payload.put(1, value?(byte)1:(byte)0); // Value

        WelralinSdk.sdkLog(Log.INFO, Tag, BluetoothUtils.byteArrayToHexString(payload.array()));

        SetChannelBitsCommand command = new SetChannelBitsCommand(channel,payload.array());

        addListener(command);

        // Write Control Point
        if(WriteControlPoint(command.getCommand())) {
            // Execute command
            if (!command.execute()) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "setChannelProtocolType", command.getLastError(), null));
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if (controlPointServiceDelegate != null) {
                        // The reported values are the channel and the flag, not the new value.
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.CHANNEL_PROPERTIES, new Object[]{channel, channelBits});
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "setChannelProtocolType", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }

        removeListener(command);
    }

    /**
     * Acquire the configuration storage (EEPROM)
     *
     * @return True on success (in other words, the SDK was ready and sent the configuration write to the sensor/wearable/...). False otherwise
     */
    public boolean acquireEeprom(){
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "ConfigurationStorage::acquireEeprom");
        boolean retCode = true;
        // Acquire and release run synchronously and both issue setting-changed callbacks, so the
        // storage read and write below also produce EEPROM_ACQUIRED and EEPROM_RELEASED callbacks.
        AcquireEepromCommand command = new AcquireEepromCommand();

        addListener(command);
        if(WriteControlPoint(command.getCommand())){
            if( !command.execute() ) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "acquireEeprom", command.getLastError(), null));
                retCode = false;
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if(controlPointServiceDelegate != null){
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.EEPROM_ACQUIRED, null);
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "acquireEeprom", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
            retCode = false;
        }
        removeListener(command);
        return retCode;
    }

    /**
     * Releases the EEPROM
     *
     * @return True on success, false otherwise
     */
    public boolean releaseEeprom(){
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "ConfigurationStorage::releaseEeprom");
        boolean retCode = true;
        ReleaseEepromCommand command = new ReleaseEepromCommand();

        addListener(command);
        if(WriteControlPoint(command.getCommand())){
            if( !command.execute() ) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "releaseEeprom", command.getLastError(), null));
                retCode = false;
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if(controlPointServiceDelegate != null){
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.EEPROM_RELEASED, null);
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "releaseEeprom", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
            retCode = false;
        }
        removeListener(command);
        return retCode;
    }

    /**
     * Read the configuration storage space (EEPROM), starting at the start address
     * This is read one chunk at a time, each chunk being 16 bytes long.
     * @return The entire 256 bytes of data received, or null on error
     */
    public byte[] readConfigurationStorage(){
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "readConfigurationStorage");

        // The storage must be acquired first; if that fails the method returns null at once
        // without a release, and acquireEeprom has already reported its error.
        if(!acquireEeprom())
            return null;

        int offset;
        int chunkLength;
        byte[] response;
        // The read covers a fixed 256 bytes; the buffer size sets both the loop bound and the
        // length of the returned array.
        ByteBuffer payload = ByteBuffer.allocate(256);

        // Chunks of 16 bytes at offsets 0, 16 and so on up to 240, which is 16 iterations; the
        // shorter-last-chunk branch matters only if the capacity is not a multiple of 16.
        for(offset=0 ; offset < payload.capacity() ; offset+=chunkLength){
            // Example: at offset 240, 240 + 16 = 256 is not greater than 256, so the chunk is 16;
            // with a 250-byte buffer the last chunk would be 250 - 240 = 10.
            chunkLength = offset + 16 > payload.capacity() ? payload.capacity() - offset : 16;
            // Offset and length are narrowed to bytes; offset 240 is stored as the bit pattern
            // 0xF0, which is -16 as a signed byte.
            ReadDataEepromCommand command = new ReadDataEepromCommand((byte)offset, (byte)chunkLength);

            addListener(command);

            // On any failure the listener is removed and a release is sent before returning null,
            // so the read does not end with its acquire left standing.
            if(!WriteControlPoint(command.getCommand())){
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readConfigurationStorage", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
                removeListener(command);
                releaseEeprom();
                return null;
            }

            if( (response = command.readData()) == null ) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "readConfigurationStorage", command.getLastError(), null));
                removeListener(command);
                releaseEeprom();
                return null;
            }

            // Each chunk is copied to its own offset, so the buffer fills in address order; the
            // reply must hold at least chunkLength bytes.
            payload.position(offset);
            payload.put(response, 0, chunkLength);
            // This logs the whole 256-byte buffer after every chunk, including parts not read yet,
            // which are still zero.
            WelralinSdk.sdkLog(Log.INFO, Tag, "Payload=" + BluetoothUtils.byteArrayToHexString(payload.array()));


            removeListener(command);
        }

        // A failed release turns the whole read into null even though all chunks arrived.
        if(!releaseEeprom())
            return null;

        return payload.array();
    }

    // Nothing in this class ties this acquire to initializeHapticDriver, turnOnHapticDriver or
    // turnOffHapticDriver; the caller decides the order. Success reports HAPTIC_ACQUIRED with no
    // values.
    public boolean acquireHapticDriver(){
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "acquireHapticDriver");
        boolean retCode = true;
        AcquireHapticDriverCommand command = new AcquireHapticDriverCommand();

        addListener(command);
        if(WriteControlPoint(command.getCommand())){
            if( !command.execute() ) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "acquireHapticDriver", command.getLastError(), null));
                retCode = false;
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if(controlPointServiceDelegate != null){
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.HAPTIC_ACQUIRED, null);
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "acquireHapticDriver", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
            retCode = false;
        }
        removeListener(command);
        return retCode;
    }

    // Counterpart of acquireHapticDriver, with the same synchronous sequence; success reports
    // HAPTIC_RELEASED.
    public boolean releaseHapticDriver(){
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "releaseHapticDriver");
        boolean retCode = true;
        ReleaseHapticDriverCommand command = new ReleaseHapticDriverCommand();

        addListener(command);
        if(WriteControlPoint(command.getCommand())){
            if( !command.execute() ) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "releaseHapticDriver", command.getLastError(), null));
                retCode = false;
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if(controlPointServiceDelegate != null){
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.HAPTIC_RELEASED, null);
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "releaseHapticDriver", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
            retCode = false;
        }
        removeListener(command);
        return retCode;
    }

    // Queued message holding the motor selector for initializeHapticDriverEx.
    private static class HapticDriverMotorID{

        final byte motorID;

        HapticDriverMotorID(byte motorID){
            this.motorID = motorID;
        }
    }

    /**
     * Queue set motor ID to be used
     *
     * @param motorID Motor ID
     *
     * @return True if the request was queued. False otherwise
     */
    public boolean initializeHapticDriver(byte motorID) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "initializeHapticDriver");

        // Only 1 and 2 pass; anything else is reported and false is returned without queuing.
        if ((motorID > 2) || (motorID < 1)) {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "initializeHapticDriver", SdkError.ERROR_INVALID_SAMPLING_RATE_VALUES, "Haptic Driver Motor ID options are 1 for ERM and 1 for LRA."));
            return false;
        }

        HapticDriverMotorID hapticDriverMotorID = new HapticDriverMotorID(motorID);
        try {
            linkedBlockingQueue.put(hapticDriverMotorID);
        } catch (InterruptedException e) {
            return false;
        }

        return true;
    }

    /**
     * Set motor ID to be used
     * 
     * @param motorID Motor ID
     */
    private void initializeHapticDriverEx(byte motorID) {

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "initializeHapticDriverEx");

        // The one-byte payload is the motor selector as passed, 1 or 2.
        ByteBuffer payload = ByteBuffer.allocate(1).order(ByteOrder.BIG_ENDIAN);
        payload.put(0, motorID);

        WelralinSdk.sdkLog(Log.INFO, Tag, BluetoothUtils.byteArrayToHexString(payload.array()));

        InitializeHapticDriverCommand command = new InitializeHapticDriverCommand(payload.array());

        addListener(command);

        // Write Control Point
        if(WriteControlPoint(command.getCommand())) {
            // Execute command
            if (!command.execute()) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "initializeHapticDriver", command.getLastError(), null));
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if (controlPointServiceDelegate != null) {
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.HAPTIC_MOTOR_INITIALIZED, new Object[]{motorID});
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "initializeHapticDriver", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
        }

        removeListener(command);
    }

    /**
     * Definition of Haptic Development Motor Pattern Paramters
     */
    public static class HapticDriverMotorPattern{
        /**
         * Public so callers can build a pattern to pass to turnOnHapticDriver; the four fields are
         * final and package-private, so only code in this package reads them back.
         */
        public HapticDriverMotorPattern(byte strength, byte onTime, byte offTime, byte repeatCount){
            this.strength = strength;
            this.onTime = onTime;
            this.offTime = offTime;
            this.repeatCount = repeatCount;
        }
        final byte strength;
        final byte onTime;
        final byte offTime;
        final byte repeatCount;
    }

    /**
     * Queue turn motor on
     *
     * @param hapticDriverMotorPattern defines the haptic motor pattern
     *
     * @return True if the request was queued. False otherwise
     */
    public boolean turnOnHapticDriver(HapticDriverMotorPattern hapticDriverMotorPattern) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "turnOnHapticDriver");

        // The pattern is queued without checks; strength is checked later on the writer thread, so
        // a negative strength still returns true here and shows up afterwards as an error
        // callback. A null pattern makes put throw NullPointerException.
        try {
            linkedBlockingQueue.put(hapticDriverMotorPattern);
        } catch (InterruptedException e) {
            return false;
        }

        return true;
    }

    /**
     * Turn motor on, executed by worker.
     * 
     * @param strength Strength value, must not be negative
     * @param onTime ON time
     * @param offTime OFF time
     * @param repeatCount Number of times to repeat
     */
    private void turnOnHapticDriverEx(byte strength, byte onTime, byte offTime, byte repeatCount) {

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "turnOnHapticDriverEx");

        // byte is signed, so strengths 0 to 127 pass and any raw value 128 to 255 reads as
        // negative and is rejected; on rejection nothing is sent and no listener is added.
        if (strength < 0) {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "turnOnHapticDriver", SdkError.ERROR_OUT_OF_BOUNDS_STRENGTH, null));
        } else {
            // Four bytes in order: strength, on time, off time, repeat count, each sent as passed.
            ByteBuffer payload = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
            payload.put(0, strength); // strength
            payload.put(1, onTime); // On Time
            payload.put(2, offTime); // off Time
            payload.put(3, repeatCount); // repeat count

            WelralinSdk.sdkLog(Log.INFO, Tag, BluetoothUtils.byteArrayToHexString(payload.array()));

            TurnOnHapticDriverCommand command = new TurnOnHapticDriverCommand(payload.array());

            addListener(command);

            // Write Control Point
            if(WriteControlPoint(command.getCommand())) {
                // Execute command
                if (!command.execute()) {
                    WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "turnOnHapticDriver", command.getLastError(), null));
                } else {
                    WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                        if (controlPointServiceDelegate != null) {
                            controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.HAPTIC_MOTOR_ON, new Object[]{strength, onTime, offTime, repeatCount});
                        }
                    });
                }
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "turnOnHapticDriver", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
            }

            removeListener(command);
        }
    }

    // Runs on the caller's thread with no payload, so unlike turning the motor on it does not wait
    // behind queued writes.
    public boolean turnOffHapticDriver(){
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "turnOffHapticDriver");
        boolean retCode = true;
        TurnOffHapticDriverCommand command = new TurnOffHapticDriverCommand();

        addListener(command);
        if(WriteControlPoint(command.getCommand())){
            if( !command.execute() ) {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "turnOffHapticDriver", command.getLastError(), null));
                retCode = false;
            } else {
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    if(controlPointServiceDelegate != null){
                        controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.HAPTIC_MOTOR_OFF, null);
                    }
                });
            }
        } else {
            WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "turnOffHapticDriver", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null));
            retCode = false;
        }
        removeListener(command);
        return retCode;
    }

    // Internal

    private MyRunnable getTheWriter() {

        // Each call builds a new writer, but every writer shares the one linkedBlockingQueue
        // field, so requests queued while no writer is running wait for the next writer that
        // starts.
        return new MyRunnable() {
            @Override
            public void terminate() {
                WelralinSdk.sdkLog(Log.DEBUG, Tag, "Multi-write command writer termination request queued");
                try {
                    // terminate only queues the sentinel and returns at once without waiting for
                    // the loop to reach it; any request queued after the sentinel stays in the
                    // queue for a later writer.
                    linkedBlockingQueue.put(true);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void run() {
                WelralinSdk.sdkLog(Log.DEBUG, Tag, "Multi-write command writer started");
                // The flag is set when the thread begins running, not when start is called on it.
                isWriterStarted = true;

                // One request is handled at a time: each Ex method finishes its command before the
                // next take, so queued writes are sent in the order they were queued.
                while (true) {
                    try {
                        // take waits while the queue is empty; an interrupt during the wait ends
                        // the loop through the catch below.
                        Object obj = linkedBlockingQueue.take();
                        WelralinSdk.sdkLog(Log.DEBUG, Tag, "Multi-write command writer message taken: " + obj.getClass().getSimpleName());

                        // Any Boolean ends the loop, whether true or false; terminate is what puts
                        // it.
                        if (obj instanceof Boolean) {
                            WelralinSdk.sdkLog(Log.DEBUG, Tag, "Multi-write command writer termination request, exiting thread loop");
                            isWriterStarted = false;
                            break;
                        } else if (obj instanceof byte[]) {
                            byte[] payload = (byte[]) obj;
                            writeConfigurationStorageEx(payload);
                        } else if (obj instanceof AdvertisingTimeout) {
                            AdvertisingTimeout at = (AdvertisingTimeout) obj;
                            writeAdvertisingTimeoutEx(at.fastTimeout, at.slowTimeout);
                        } else if (obj instanceof WakeUpDrivingSources) {
                            WakeUpDrivingSources wuds = (WakeUpDrivingSources) obj;
                            writeWakeUpDrivingSourcesEx(wuds.tap, wuds.shake, wuds.tilt);
                        } else if (obj instanceof AccelerometerSamplingRate) {
                            AccelerometerSamplingRate asr = (AccelerometerSamplingRate) obj;
                            writeAccelerometerSamplingRateEx(asr.samplingRate);
                        } else if (obj instanceof AccelerometerSamplingRange) {
                            AccelerometerSamplingRange asrg = (AccelerometerSamplingRange) obj;
                            writeAccelerometerSamplingRangeEx(asrg.samplingRange);
                        } else if (obj instanceof GyroscopeSamplingRate) {
                            GyroscopeSamplingRate gsr = (GyroscopeSamplingRate) obj;
                            writeGyroscopeSamplingRateEx(gsr.samplingRate);
                        } else if (obj instanceof GyroscopeSamplingRange) {
                            GyroscopeSamplingRange gsrg = (GyroscopeSamplingRange) obj;
                            writeGyroscopeSamplingRangeEx(gsrg.samplingRange);
                        } else if (obj instanceof MagnetometerSamplingRate) {
                            MagnetometerSamplingRate msr = (MagnetometerSamplingRate) obj;
                            writeMagnetometerSamplingRateEx(msr.samplingRate);
                        } else if (obj instanceof MagnetometerSamplingRange) {
                            MagnetometerSamplingRange msrg = (MagnetometerSamplingRange) obj;
                            writeMagnetometerSamplingRangeEx(msrg.samplingRange);
                        } else if (obj instanceof MagnetometerCalibrationValues) {
                            MagnetometerCalibrationValues mcv = (MagnetometerCalibrationValues) obj;
                            writeMagnetometerCalibrationValuesEx(mcv.calibrationValues);
                        } else if (obj instanceof ChannelSettings) {
                            ChannelSettings cs = (ChannelSettings)obj;
                            writeChannelSettingsEx(cs);
                        } else if (obj instanceof SmokeTestPayload) {
                            SmokeTestPayload st = (SmokeTestPayload)obj;
                            writeSmokeTestEx(st);
                        } else if (obj instanceof SamplingPeriod) {
                            SamplingPeriod sp = (SamplingPeriod)obj;
                            setSamplingPeriodEx(sp.channel, sp.period);
                        } else if (obj instanceof ChannelProtocolType) {
                            ChannelProtocolType cpt = (ChannelProtocolType)obj;
                            setChannelProtocolTypeEx(cpt.channel, cpt.protocolType);
                        } else if (obj instanceof ControlPointService.ChannelConfiguration) {
                            ChannelConfiguration cc = (ChannelConfiguration)obj;
                            setChannelBitsEx(cc.channel, cc.channelBits, cc.value);
                        } else if (obj instanceof HapticDriverMotorID) {
                            HapticDriverMotorID mid = (HapticDriverMotorID)obj;
                            initializeHapticDriverEx(mid.motorID);
                        } else if (obj instanceof HapticDriverMotorPattern) {
                            HapticDriverMotorPattern mp = (HapticDriverMotorPattern)obj;
                            turnOnHapticDriverEx(mp.strength, mp.onTime, mp.offTime, mp.repeatCount);
                        } else if (obj instanceof ManufacturerData) {
                            ManufacturerData manufacturerData = (ManufacturerData)obj;
                            writeManufacturerDataEx(manufacturerData);
                        }

                    } catch (InterruptedException e) {
                        // Only take can throw InterruptedException here, since no Ex method
                        // declares it; unlike the sentinel path, this exit leaves isWriterStarted
                        // true.
                        WelralinSdk.sdkLog(Log.DEBUG, Tag, "Multi-write command writer / execution interrupted: " + e.getMessage());
                        break;
                    }
                }
            }
        };
    }

    // Queues the whole array for writeConfigurationStorageEx; the array is held by reference, and
    // a null array makes put throw NullPointerException.
    public boolean writeConfigurationStorage(byte[] payload){
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "writeConfigurationStorage");
        try {
            linkedBlockingQueue.put(payload);
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }

    /**
     * Write the circular config memory
     * Written in chunks of up to 16 bytes
     *
     * @param payload - byte array
     */
    private void writeConfigurationStorageEx(byte[] payload) {
        WelralinSdk.sdkLog(Log.DEBUG, Tag, "ControlPointService:writeConfigurationStorageEx");
        int offset;
        int chunkLength;

        // Arrays taken from the queue are never null, because LinkedBlockingQueue rejects null
        // elements, so in practice this branch always runs.
        if (payload != null) {
            // Acquire EEPROM
            if (!acquireEeprom()) {
                // A failed acquire still sends a release before reporting ERROR_NO_EEPROM, so
                // acquireEeprom's own error, the release's callbacks and this error can all reach
                // the delegate.
                releaseEeprom();
                WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                    serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeConfigurationStorage", SdkError.ERROR_NO_EEPROM, null);
                });
                return;
            }

            // In case of Success, we keep on writing our stuff
            WelralinSdk.sdkLog(Log.INFO, Tag, BluetoothUtils.byteArrayToHexString(payload));
            // Chunks of at most 16 bytes starting at offset 0. Example: a 40-byte payload is
            // written as 16 bytes at 0, 16 at 16 and 8 at 32.
            for (offset = 0; offset < payload.length; offset += chunkLength) {
                // For the last chunk
                chunkLength = offset + 16 > payload.length ? payload.length - offset : 16;
                // Each chunk is copied into its own array so the command holds exactly chunkLength
                // bytes.
                final byte[] chunk = new byte[chunkLength];
                System.arraycopy(payload, offset, chunk, 0, chunkLength);
                WelralinSdk.sdkLog(Log.INFO, Tag, BluetoothUtils.byteArrayToHexString(chunk));

                // Offset and length are narrowed to bytes, keeping their low eight bits; an offset
                // of 192 is stored as 0xC0.
                WriteDataEepromCommand command = new WriteDataEepromCommand((byte) offset, (byte) chunkLength, chunk);

                addListener(command);

                // Write Control Point
                if (!WriteControlPoint(command.getCommand())) {
                    // Any chunk failure stops the loop: the listener is removed, a release is sent
                    // and the method returns without EEPROM_WRITTEN; chunks already sent are not
                    // undone.
                    WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                        serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeConfigurationStorage", SdkError.ERROR_CANNOT_WRITE_CONTROL_POINT, null);
                    });
                    removeListener(command);
                    releaseEeprom();
                    return;
                }
                if (!command.execute()) {
                    WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                        serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "writeConfigurationStorage", command.getLastError(), null);
                    });
                    removeListener(command);
                    releaseEeprom();
                    return;
                }
                removeListener(command);
            }

            // Releases EEPROM connection
            releaseEeprom();
        }

        // Reached after all chunks went out; the release result is not checked, and the delegate
        // receives the full payload array.
        WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
            if(controlPointServiceDelegate != null){
                controlPointServiceDelegate.didSettingChanged(deviceDescriptor, getType(), Setting.EEPROM_WRITTEN, new Object[]{payload});
            }
        });
    }

    // Returns whether the write was handed to the Bluetooth stack, not whether the device replied;
    // every command method checks this before asking the command for its outcome.
    @SuppressLint("MissingPermission")
    private Boolean WriteControlPoint(byte[] data) {

        WelralinSdk.sdkLog(Log.DEBUG, Tag, "Control Point WRITE: " + BluetoothUtils.byteArrayToHexString(data));

        // Both checks return false before touching the characteristic, so a call before connection
        // or discovery fails with only a log line, and callers turn that false into
        // ERROR_CANNOT_WRITE_CONTROL_POINT.
        if (connectedGatt == null) {
            WelralinSdk.sdkLog(Log.ERROR, Tag, "Error: connectedGatt is null");
            return false;
        }
        if (characteristicTx == null) {
            WelralinSdk.sdkLog(Log.ERROR, Tag, "Error: characteristicTx is null");
            return false;
        }

        // The value is set on the shared characteristic object and then written; the caller's
        // thread and the writer thread both use this one object.
        characteristicTx.setValue(data);
        // On Android writeCharacteristic returns false when another GATT operation is still in
        // progress or the request cannot be sent; that false becomes this method's result.
        boolean result = connectedGatt.writeCharacteristic(characteristicTx);

        if (!result)
            WelralinSdk.sdkLog(Log.WARN, Tag, "Error writeCharacteristic: GATT may be busy");
        return result;
    }

    @Override
    BluetoothGattCallback getGattCallBack() {

        // Each call returns a new callback that reads the service's fields, so it sees whatever
        // connectedGatt and the characteristics hold when each event arrives.
        return new BluetoothGattCallback() {

            // Enables or disables notifications by setting the flag locally and then writing the
            // matching value to the characteristic's first descriptor.
            private boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) throws InterruptedException {
                WelralinSdk.sdkLog(Log.DEBUG, Tag, "ControlPointService:setCharacteristicNotification");

                // Without a GATT connection the error goes to the bundle, when present, and to the
                // service delegate, and nothing is written.
                if (connectedGatt == null) {
                    if (bundle != null) {bundle.onServiceError(deviceDescriptor, getType(), SdkError.ERROR_GATT_NOT_INITIALIZED);}
                    WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "setCharacteristicNotification", SdkError.ERROR_GATT_NOT_INITIALIZED, null));
                    return false;
                }

                int charaProp = characteristic.getProperties();
                byte[] enableNotification;

                if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    // On Android setCharacteristicNotification only changes local delivery; the
                    // descriptor write below is what asks the device to send notifications.
                    connectedGatt.setCharacteristicNotification(characteristic, enabled);

                    if (enabled)
                        enableNotification = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                    else
                        enableNotification = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

                    UUID uuidCharacteristic = characteristic.getUuid();
                    WelralinSdk.sdkLog(Log.DEBUG, Tag, "setCharacteristicNotification: UUID: " + uuidCharacteristic.toString());

                    List<BluetoothGattDescriptor> bluetoothGattDescriptors = characteristic.getDescriptors();
                    // A characteristic with no descriptors cannot be configured, so false is
                    // returned after the local flag has already been set.
                    if (bluetoothGattDescriptors == null || bluetoothGattDescriptors.size() == 0) {
                        return false;
                    }
                    // The first descriptor is used whatever its UUID.
                    BluetoothGattDescriptor descriptor = bluetoothGattDescriptors.get(0);
                    descriptor.setValue(enableNotification);
                    // The descriptor write result is not checked and onDescriptorWrite is empty,
                    // so true means the request was issued, not confirmed.
                    connectedGatt.writeDescriptor(descriptor);

                    return true;
                }
                return false;
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // The base handler runs first for every state change; the extra work below is only
                // for disconnects.
                actOnConnectionStateChange(gatt, status, newState);

                // On disconnect a running writer is stopped and joined, then a fresh writer and an
                // unstarted thread are built, because the finished thread cannot be started again
                // on the next connection.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                        if (isWriterStarted) {
                            writer.terminate();
                            try {
                                // join returns once the old loop has exited, which after the
                                // sentinel means every request queued before it has been
                                // processed.
                                threadWriter.join();
                                WelralinSdk.sdkLog(Log.DEBUG, Tag, "Thread terminated");
                                // The new thread is started by onServicesDiscovered on the next
                                // connection.
                                writer = getTheWriter();
                                threadWriter = new Thread(writer);
                            } catch (InterruptedException e) {
                            }
                        }
                    });
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                WelralinSdk.sdkLog(Log.DEBUG, Tag, "onServicesDiscovered");
                // A failed discovery and a missing service both end in actOnServiceNotFound.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    actOnServiceNotFound();
                    return;
                }

                BluetoothGattService gattService = connectedGatt.getService(UUID_WELRALIN_CORE_CONTROL_POINT_SERVICE);
                if (gattService == null) {
                    actOnServiceNotFound();
                    return;
                }
                WelralinSdk.sdkLog(Log.INFO, Tag, "Service UUID found: " + gattService.getUuid().toString());
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

                // Characteristics other than RX and TX are logged and skipped; if a UUID appeared
                // twice, the later characteristic would replace the earlier one.
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    WelralinSdk.sdkLog(Log.DEBUG, Tag, "Characteristic UUID found: " + gattCharacteristic.getUuid().toString());
                    // compareTo returning zero means the two UUIDs are equal.
                    if (gattCharacteristic.getUuid().compareTo(UUID_WELRALIN_CORE_CONTROL_POINT_RX_CHARACTERISTIC) == 0) {
                        WelralinSdk.sdkLog(Log.INFO, Tag, "UUID_WELRALIN_CORE_CONTROL_POINT_RX_CHARACTERISTIC found");
                        characteristicRx = gattCharacteristic;

                        // Notifications are enabled only when RX has the notify property; the
                        // result of setCharacteristicNotification is not checked.
                        if ((characteristicRx.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            try {setCharacteristicNotification(characteristicRx, true);} catch (InterruptedException e) {e.printStackTrace();}
                        }
                    } else if (gattCharacteristic.getUuid().compareTo(UUID_WELRALIN_CORE_CONTROL_POINT_TX_CHARACTERISTIC) == 0) {
                        WelralinSdk.sdkLog(Log.INFO, Tag, "UUID_WELRALIN_CORE_CONTROL_POINT_TX_CHARACTERISTIC found");
                        characteristicTx = gattCharacteristic;
                    }
                }

                // Both characteristics are needed before the service counts as connected.
                if ((characteristicRx != null) && (characteristicTx != null)) {
                    // Only a service in CONNECTING moves to CONNECTED, so a late or repeated
                    // discovery callback is logged and ignored.
                    if (serviceStatus.compare(ServiceStatus.CONNECTING)) {
                        // The writer thread starts here, the first point at which
                        // WriteControlPoint can succeed; isAlive avoids starting it a second time
                        // while it is running.
                        if (!threadWriter.isAlive()) {
                            threadWriter.start();
                            WelralinSdk.sdkLog(Log.DEBUG, Tag, "THREAD is started");
                        }
                        // The status is set before the bundle and delegate are told, so code that
                        // reacts to CONNECTED sees the new status.
                        serviceStatus.set(ServiceStatus.CONNECTED);
                        if (bundle != null) {try {bundle.onServiceConnected(deviceDescriptor, getType());} catch (InterruptedException e) {e.printStackTrace();}}
                        WelralinSdk.<IControlPointServiceCallback>runCallback(() -> {
                            WelralinSdk.sdkLog(Log.DEBUG, Tag, "Service discovered and connected");
                            serviceDelegate.didServiceEvent(deviceDescriptor, getType(), ServiceEvent.CONNECTED);
                        });
                    } else {
                        WelralinSdk.sdkLog(Log.WARN, Tag, "Gatt callback came in when state was already changed, ignore");
                    }
                } else {
                    // A missing characteristic is reported to the bundle and the delegate and the
                    // status drops to DISCONNECTED; the writer thread is not started.
                    if (bundle != null) {try {bundle.onServiceError(deviceDescriptor, getType(), SdkError.ERROR_CHARACTERISTIC_NOT_FOUND);} catch (InterruptedException e) {e.printStackTrace();}}
                    WelralinSdk.<IControlPointServiceCallback>runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "onServicesDiscovered", SdkError.ERROR_CHARACTERISTIC_NOT_FOUND, null));
                    serviceStatus.set(ServiceStatus.DISCONNECTED);
                }
            }

            // Descriptor write results are ignored; setCharacteristicNotification does not wait
            // for them.
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Write confirmations go to the base class handler.
                actOnCharacteristicWrite(characteristic, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Notifications, including those on RX, go to the base class handler.
                actOnCharacteristicChanged(characteristic);
            }
        };
    }
}
