/*
 * Connects to a Bluetooth LE device's Health Thermometer service, subscribes to its temperature
 * measurement characteristic and turns each received value into a rounded float for a thermometer
 * delegate. start() keeps the delegate only if it implements IHealthThermometerServiceCallback.
 * The GATT callback from getGattCallBack() finds the characteristic on discovery and enables
 * indications or notifications through setCharacteristicNotification(). It then moves the status
 * from CONNECTING to CONNECTED. Each onCharacteristicChanged() decodes the value through
 * setTemperature() into the shared temperature field, then reports getTemperature(). disconnect()
 * undoes the subscription, drops the GATT link and leaves the final state to the connection-state
 * callback.
 */
package io.welralin.sdk.services;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import io.welralin.sdk.DeviceDescriptor;
import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.data.BundleObject;
import io.welralin.sdk.enums.SdkError;
import io.welralin.sdk.enums.ServiceEvent;
import io.welralin.sdk.enums.ServiceStatus;
import io.welralin.sdk.enums.ServiceType;
import io.welralin.sdk.interfaces.IHealthThermometerServiceCallback;
import io.welralin.sdk.interfaces.IServiceCallback;
import io.welralin.sdk.utils.BluetoothUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

/**
 * class: HealthThermometerService
 * <p>
 */
@SuppressLint({"MissingPermission", "DefaultLocale"})
public class HealthThermometerService extends BaseService implements Serializable {
	/**
	 * Health Thermometer service UUID
	 */
	private final UUID UUID_HEALTH_THERMOMETER_SERVICE = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");

	// Stays null until start() receives a delegate implementing the thermometer interface;
	// onCharacteristicChanged checks for null, so readings arriving before then are decoded but
	// not delivered.
	private IHealthThermometerServiceCallback healthTermometerServiceDelegate;

	// Standard Bluetooth Temperature Measurement characteristic (0x2A1C), matched against each
	// characteristic of the discovered service.
	private final UUID UUID_HEALTH_THERMOMETER_SERVICE_CHARACTERISTIC =
			UUID.fromString("00002A1C-0000-1000-8000-00805f9b34fb");
	// Last decoded reading, already rounded to two decimal places by setTemperature; overwritten
	// by every change notification.
	private float temperature;
	/**
	 * Temperature measurement characteristic received from the sensor
	 */
	private BluetoothGattCharacteristic mCharacteristicRX = null;

	// Both constructors differ only in what they pass to the base class; each sets the same
	// service name and service UUID.
	public HealthThermometerService(String deviceMac)
	{
		super(deviceMac);
		WelralinSdk.sdkLog(Log.DEBUG, Tag, "ctor");

		serviceName = "Health Thermometer Service";
		serviceUuid = UUID_HEALTH_THERMOMETER_SERVICE;
	}


	public HealthThermometerService(DeviceDescriptor deviceDescriptor, BlockingQueue<BundleObject> bundleQueue)
	{
		super(deviceDescriptor, bundleQueue);
		WelralinSdk.sdkLog(Log.DEBUG, Tag, "ctor");

		serviceName = "Health Thermometer Service";
		serviceUuid = UUID_HEALTH_THERMOMETER_SERVICE;
	}

	/**
	 * @return ServiceType
	 */
	@Override
	public ServiceType getType()
	{
		return ServiceType.HEALTH_THERMOMETER_SERVICE;
	}

	// This service has no optional writer, so this hook and deleteOptionalWriter() do nothing.
	@Override
	protected void setOptionalWriter(boolean force)
	{
	}

	@Override
	protected void deleteOptionalWriter()
	{
	}

	/**
	 * Start the service
	 */
	@Override
	public boolean start(IServiceCallback delegate, Context context) throws InterruptedException
	{

		// The base result is what this method returns; the delegate check below only decides
		// whether temperature callbacks can be delivered.
		boolean result = super.start(delegate, context);

		// enforce delegate class support for IHealthThermometerServiceCallback callbacks
		if (!IHealthThermometerServiceCallback.class.isAssignableFrom(delegate.getClass()))
		{
			WelralinSdk.sdkLog(Log.WARN, Tag, String.format(
					"Delegate %s should also implement IHealthThermometerServiceCallback, callbacks will not be called",
					delegate));

			// The mismatch is reported through the generic delegate, but start() still returns the
			// base result.
			WelralinSdk.runCallback(
					() -> delegate.didServiceError(deviceDescriptor, getType(), serviceName, "start",
							SdkError.ERROR_NULL_OR_NOT_IMPLEMENTED_SERVICE_INTERFACE,
							"delegate must also implement IStreamingServiceCallback for full functionality"));
		}
		else
		{
			this.healthTermometerServiceDelegate = (IHealthThermometerServiceCallback) delegate;
		}

		return result;
	}

	@Override
	public boolean disconnect()
	{
		WelralinSdk.sdkLog(Log.DEBUG, Tag, "disconnect() request");

		// disconnection is allowed in both CONNECTED and CONNECTING states
		if (!serviceStatus.compare(ServiceStatus.CONNECTED) && !serviceStatus.compare(ServiceStatus.CONNECTING))
		{
			String errorInfo = String.format("Service is not in a valid state to connect: %s", serviceStatus.get());
			WelralinSdk.sdkLog(Log.WARN, Tag, errorInfo);
			WelralinSdk.runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName,
					"disconnect", SdkError.ERROR_INVALID_STATE, errorInfo));

			WelralinSdk.sdkLog(Log.DEBUG, Tag, "disconnect() request completed");
			return false;
		}

		try
		{
			// the characteristic is not known yet if services were not discovered
			if (mCharacteristicRX != null)
			{
				// Uses the same indication-before-notification preference as the subscribe path in
				// onServicesDiscovered, so the descriptor is reset in the mode it was enabled
				// with.
				if ((mCharacteristicRX.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0)
				{
					setCharacteristicNotification(mCharacteristicRX, false, true);
				}
				else if ((mCharacteristicRX.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
				{
					setCharacteristicNotification(mCharacteristicRX, false, false);
				}
			}

		}
		catch (InterruptedException e)
		{
			// An interruption only skips the unsubscription; the disconnect still goes ahead.
			e.printStackTrace();
		}

		deleteOptionalWriter();

		if (connectedGatt != null)
		{
			connectedGatt.disconnect(); // may be called before service fully discovered but after connection
		}

		// Returns true once the disconnect is requested, not when the link is down; the final
		// state arrives through onConnectionStateChange.
		serviceStatus.set(ServiceStatus.DISCONNECTING);

		WelralinSdk.sdkLog(Log.DEBUG, Tag, "disconnect() request completed, waiting for GATT callback...");
		return true;
	}

	@Override
	BluetoothGattCallback getGattCallBack()
	{
		return new BluetoothGattCallback()
		{

			/**
			 * Triggered whenever the device connects or disconnects; handled by actOnConnectionStateChange.
			 *
			 * @param gatt     BluetoothGatt instance
			 * @param status   Status of last GATT operation
			 * @param newState New connection state
			 */
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
			{
				actOnConnectionStateChange(gatt, status, newState);
			}

			/**
			 * Triggered when services are discovered. Looks up the temperature measurement
			 * characteristic, subscribes to it and marks the service as connected.
			 *
			 * @param gatt   BluetoothGatt instance (connectedGatt is used instead)
			 * @param status Status of the discovery
			 */
			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status)
			{
				WelralinSdk.sdkLog(Log.DEBUG, Tag, "onServicesDiscovered");

				// When discovery fails or the service is absent, actOnServiceNotFound() below ends
				// the connect.
				if (status == BluetoothGatt.GATT_SUCCESS)
				{
					// Looks the service up on connectedGatt, while the final check below uses the
					// gatt argument.
					BluetoothGattService gattService =
							connectedGatt.getService(HealthThermometerService.this.UUID_HEALTH_THERMOMETER_SERVICE);
					if (gattService != null)
					{
						WelralinSdk.sdkLog(Log.INFO, Tag, "Service UUID found: " + gattService.getUuid().toString());

						List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
						for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
						{
							WelralinSdk.sdkLog(Log.DEBUG, Tag, "Characteristic UUID found: " + gattCharacteristic.getUuid().toString());

							// compareTo returning 0 means equal UUIDs; the break below keeps the
							// first match only.
							if (gattCharacteristic.getUuid().compareTo(UUID_HEALTH_THERMOMETER_SERVICE_CHARACTERISTIC) == 0)
							{
								WelralinSdk.sdkLog(Log.INFO, Tag, "UUID_HEALTH_THERMOMETER_SERVICE_CHARACTERISTIC found");

								mCharacteristicRX = gattCharacteristic;

								try
								{
									// One descriptor write at a time: indications are preferred
									if ((mCharacteristicRX.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0)
									{
										setCharacteristicNotification(mCharacteristicRX, true, true);
									}
									else if ((mCharacteristicRX.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
									{
										setCharacteristicNotification(mCharacteristicRX, true, false);
									}
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
								break;
							}
						}

						// Still null here means no characteristic matched, so the error goes to
						// the bundle and the delegate, and the status becomes DISCONNECTED.
						if (mCharacteristicRX == null)
						{
							if (bundle != null)
							{
								try
								{
									bundle.onServiceError(deviceDescriptor, getType(),
											SdkError.ERROR_CHARACTERISTIC_NOT_FOUND);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
							}

							WelralinSdk.runCallback(() -> serviceDelegate
									.didServiceError(deviceDescriptor, getType(), serviceName, "onServicesDiscovered",
											SdkError.ERROR_CHARACTERISTIC_NOT_FOUND, null));

							serviceStatus.set(ServiceStatus.DISCONNECTED);
						}
						else // this is the happy path we expect to see when all goes well
						{
							// The status becomes CONNECTED as soon as the descriptor write is
							// issued, without waiting for onDescriptorWrite to report its outcome.
							if (serviceStatus.compare(ServiceStatus.CONNECTING))
							{
								// connected
								serviceStatus.set(ServiceStatus.CONNECTED);

								if (bundle != null)
								{
									try
									{
										bundle.onServiceConnected(deviceDescriptor, getType());
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}
								}

								WelralinSdk.runCallback(() ->
								{
									WelralinSdk.sdkLog(Log.DEBUG, Tag, "Service discovered and connected");
									serviceDelegate.didServiceEvent(deviceDescriptor, getType(), ServiceEvent.CONNECTED);
								});
							}
							else
							{
								// the service state was already changed elsewhere (e.g. by disconnect()), leave it untouched
								WelralinSdk.sdkLog(Log.WARN, Tag, "Gatt callback came in when state was already changed, ignore");
							}
						}
					}
				}
				// Covers both failed discovery and a missing service; when the service is found,
				// this branch is skipped.
				if (status != BluetoothGatt.GATT_SUCCESS || gatt.getService(UUID_HEALTH_THERMOMETER_SERVICE) == null)
				{
					actOnServiceNotFound();
				}
			}


			@Override
			public void onReadRemoteRssi(BluetoothGatt gatt,
										 int rssi, int status)
			{
				WelralinSdk.sdkLog(Log.DEBUG, Tag,"Remote RSSI: " + rssi);

			}

			/**
			 * Triggered whenever a subscribed characteristic value changes.
			 * Parses the temperature and forwards it to the delegate.
			 *
			 * @param gatt           BluetoothGatt instance
			 * @param characteristic Characteristic holding the new value
			 */
			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
			{

				WelralinSdk.sdkLog(Log.VERBOSE, Tag, "onCharacteristicChanged: " + BluetoothUtils.byteArrayToHexString(characteristic.getValue()));

				// Decoding runs on this callback; the delegate then gets the stored value through
				// getTemperature().
				setTemperature(characteristic.getValue());

				WelralinSdk.sdkLog(Log.VERBOSE, Tag, "Temperature Measurement: " + getTemperature());

				WelralinSdk.runCallback(() ->
				{
					if (healthTermometerServiceDelegate != null)
					{
						healthTermometerServiceDelegate.didUpdateTemperature(getTemperature());

					}

				});
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
			{
				super.onDescriptorWrite(gatt, descriptor, status);
				WelralinSdk.sdkLog(Log.VERBOSE, TAG, "onDescriptorWrite :" + (status == BluetoothGatt.GATT_SUCCESS ? "Success" : "false"));
			}

		};
	}

	// Enables or disables updates for the characteristic locally, then writes the matching value
	// to its first descriptor. It returns false without writing when there is no GATT connection,
	// which is reported to the bundle and delegate, or when the characteristic has no descriptors.
	private boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
												  boolean enabled, boolean isIndicate) throws InterruptedException
	{
		WelralinSdk.sdkLog(Log.DEBUG, Tag, "HealthThermometerService:setCharacteristicNotification");

		if (connectedGatt == null)
		{
			if (bundle != null)
			{
				bundle.onServiceError(deviceDescriptor, getType(), SdkError.ERROR_GATT_NOT_INITIALIZED);
			}

			WelralinSdk.runCallback(
					() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName,
							"setCharacteristicNotification", SdkError.ERROR_GATT_NOT_INITIALIZED, null));

			return false;

		}

		connectedGatt.setCharacteristicNotification(characteristic, enabled);

		// Disabling always writes the disable value whatever isIndicate says; enabling picks the
		// indication value when isIndicate is true, otherwise the notification value.
		byte[] enableNotification = !enabled ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
				: isIndicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
		UUID uuidCharacteristic = characteristic.getUuid();
		WelralinSdk.sdkLog(Log.DEBUG, Tag, "setCharacteristicNotification: UUID: " + uuidCharacteristic.toString());
		List<BluetoothGattDescriptor> bluetoothGattDescriptors = characteristic.getDescriptors();
		if (bluetoothGattDescriptors == null || bluetoothGattDescriptors.size() == 0)
		{
			return false;
		}

		// Only the first descriptor in the list is written.
		BluetoothGattDescriptor descriptor = bluetoothGattDescriptors.get(0);
		descriptor.setValue(enableNotification);
		connectedGatt.writeDescriptor(descriptor);

		// True only means the write was issued; its outcome is logged in onDescriptorWrite.
		return true;
	}

	/**
	 * Decodes the temperature from a measurement value: 24-bit mantissa in bytes 1-3,
	 * 8-bit exponent in byte 4, both two's complement.
	 *
	 * @param arr Bytes received from BLE
	 */
	private void setTemperature(byte[] arr)
	{
		// Byte 0 is not read. Example: bytes 1-3 = 6C 0E 00 give mantissa 0x000E6C = 3692,
		// positive since bit 23 is clear.
		float mantissa = byteArrayToMantissa(arr);
		mantissa = twos_complement((int) mantissa, 24);

		// Masking with 0xff turns the signed byte into 0-255 before sign conversion, for example
		// FE becomes 254 and then -2.
		float exponent = arr[4] & 0xff;
		exponent = twos_complement((int) exponent, 8);

		// With mantissa 3692 and exponent -2 this gives 36.92, then rounded to two places.
		float temperatureCelsius =  (float) (mantissa * Math.pow(10, exponent));
		temperatureCelsius = round(temperatureCelsius,2);
		temperature = temperatureCelsius;

	}

	// Assembles bytes 1-3 little-endian into an unsigned 24-bit value; it fits a float exactly, so
	// the later int cast loses nothing.
	private static float byteArrayToMantissa(byte[] arr)
	{
		return ((arr[3] & 0xff) << 16) | ((arr[2] & 0xff) << 8) | (arr[1] & 0xff); // 0xff = 11111111
	}

	// Subtracts the sign bit's weight instead of adding it. Example: 0xFF with 8 bits gives mask
	// 128, so -(128) + 127 = -1; values with the top bit clear come back unchanged.
	public static int twos_complement(int input_value, int num_bits)
	{
		int mask = (int) Math.pow(2, num_bits - 1);
		return -(input_value & mask) + (input_value & ~mask);
	}

	public static float round(float d, int decimalPlace)
	{
		// Going through Float.toString rounds the printed decimal rather than the exact binary
		// value, so 36.925f becomes 36.93 with HALF_UP.
		BigDecimal bd = new BigDecimal(Float.toString(d));
		bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
		return bd.floatValue();
	}

	// The stored value is already rounded, so rounding again returns the same two-place value.
	public float getTemperature()
	{
		return round(temperature, 2);
	}
}
