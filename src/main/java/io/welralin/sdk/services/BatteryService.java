/*
 * Binds the base lifecycle to the Battery GATT service and exposes a single blocking-style query,
 * readBatteryLevel(). The GATT callback passes every event to the base handlers along with this
 * service's UUID, and the read path registers a BatteryLevelCommand as a subscriber, issues the
 * read and takes its result from the command.
 */
package io.welralin.sdk.services;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import io.welralin.sdk.DeviceDescriptor;
import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.commands.BatteryLevelCommand;
import io.welralin.sdk.commands.Command;
import io.welralin.sdk.data.BundleObject;
import io.welralin.sdk.enums.SdkError;
import io.welralin.sdk.enums.ServiceType;
import io.welralin.sdk.utils.BluetoothUtils;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

import static io.welralin.sdk.WelralinSdk.runCallback;

/**
 * Bluetooth Battery Level Service
 */
@SuppressLint({"MissingPermission", "DefaultLocale"})
public class BatteryService extends BaseService implements Serializable
{
	//service and characteristics UUIDs
	private final UUID UUID_BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");


	/**
	 * Bluetooth Battery Service Constructor
	 */
	public BatteryService(String deviceMac)
	{
		// serviceName and serviceUuid are set after super(), so the base constructor's log tag and
		// the SDK check never use them.
		super(deviceMac);
		WelralinSdk.sdkLog(Log.DEBUG, Tag, "ctor");
		serviceName = "Battery Service";
		serviceUuid = UUID_BATTERY_SERVICE;
	}

	/**
	 * Bluetooth Battery Service Constructor
	 */
	public BatteryService(DeviceDescriptor deviceDescriptor, BlockingQueue<BundleObject> bundleQueue)
	{
		super(deviceDescriptor, bundleQueue);
		WelralinSdk.sdkLog(Log.DEBUG, Tag, "ctor");
		serviceName = "Battery Service";
		serviceUuid = UUID_BATTERY_SERVICE;
	}


	@Override
	public ServiceType getType()
	{
		return ServiceType.BATTERY_SERVICE;
	}

	// This service has no background writer, so both writer hooks do nothing.
	@Override
	protected void setOptionalWriter(boolean initial)
	{
	}

	@Override
	protected void deleteOptionalWriter()
	{
	}

	/**
	 * provides an interface to read the current battery level from the device
	 *
	 * @return current battery level from the device, -1 on error
	 */
	public int readBatteryLevel()
	{
		WelralinSdk.sdkLog(Log.DEBUG, Tag, "readBatteryLevel");

		// -1 is the error value that every failing path returns to the caller.
		int response = -1;

		BatteryLevelCommand command = new BatteryLevelCommand();

		// The characteristic must have been found during service discovery; otherwise an error is
		// reported and -1 is returned without issuing a read.
		if(!characteristicMap.containsKey((int) command.getCharacteristic()))
		{
			runCallback(() ->serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName,
					"readBatteryLevel", SdkError.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, "The mandatory characteristic 2A19 of Battery service is not implemented"));
			return -1;
		}

		//register listener for characteristic callbacks
		addListener(command);

		// The command is registered before the read is issued so that the read callback, fanned
		// out by actOnCharacteristicRead, can reach it.
		if(ReadCharacteristic(command))
		{
			// The level comes from the command once the read request has been accepted; -1 means
			// it failed, and the command's last error is passed to the delegate.
			response = command.readBatteryLevel();
			//if response is -1, something went wrong, otherwise its the battery %

			if(response == -1) //notify caller about error
			{
				runCallback(() ->serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName,
						"readBatteryLevel", command.getLastError(), null));
			}
		}
		else
		{
			runCallback(() -> runCallback(() ->serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName,
					"readBatteryLevel", SdkError.ERROR_CHARACTERISTIC_NOT_IMPLEMENTED, "Error reading Battery Service characteristic 0x2A19")));
		}

		//local unregister listener
		removeListener(command);

		return response;
	}

	/**
	 * read characteristic and return read/write status
	 *
	 * @param command command in charge
	 * @return true if the read request was issued
	 */
	//region Read Characteristic API methods
	private boolean ReadCharacteristic(final Command command)
	{
		WelralinSdk.sdkLog(Log.DEBUG, Tag,
                           "ReadCharacteristic: " + BluetoothUtils.shortToHexString(command.getCharacteristic()));
		// Uses connectedGatt from connect() and returns whether the read request was accepted, not
		// whether the read succeeded.
		return connectedGatt.readCharacteristic(characteristicMap.get((int) command.getCharacteristic()));
	}
	//endregion

	@Override
	BluetoothGattCallback getGattCallBack()
	{
		// Each callback forwards to the matching base handler; discovery passes the Battery UUID
		// so that only that service's characteristics fill the map.
		return new BluetoothGattCallback()
		{
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
			{
				actOnConnectionStateChange(gatt, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status)
			{
				actOnServicesDiscovered(gatt, status, UUID_BATTERY_SERVICE);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt,
			                                  BluetoothGattCharacteristic characteristic, int status)
			{
				actOnCharacteristicWrite(characteristic, status);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt,
			                                 BluetoothGattCharacteristic characteristic, int status)
			{
				actOnCharacteristicRead(characteristic, status);
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt,
			                                    BluetoothGattCharacteristic characteristic)
			{
				actOnCharacteristicChanged(characteristic);
			}
		};
	}
}
