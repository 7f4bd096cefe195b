/*
 * Runs one GATT service on a Bluetooth LE device through a fixed lifecycle of start, connect,
 * disconnect and stop, tracked by the InternalStatus state. start() binds the delegate and context
 * and moves NOT_INITIALIZED to DISCONNECTED. connect() opens the GATT link and moves to
 * CONNECTING. The subclass callback returned by getGattCallBack() feeds the actOn* handlers, which
 * run discovery, fill characteristicMap and move to CONNECTED. Each state change is reported first
 * to the optional Bundle and then to the user delegate through runCallback. Read, write and notify
 * results are fanned out to every Command registered as a subscriber.
 */
package io.welralin.sdk.services;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import io.welralin.sdk.DeviceDescriptor;
import io.welralin.sdk.WelralinSdk;
import io.welralin.sdk.commands.Command;
import io.welralin.sdk.data.Bundle;
import io.welralin.sdk.data.BundleObject;
import io.welralin.sdk.data.GattCharacteristic;
import io.welralin.sdk.enums.SdkError;
import io.welralin.sdk.enums.ServiceEvent;
import io.welralin.sdk.enums.ServiceStatus;
import io.welralin.sdk.enums.ServiceType;
import io.welralin.sdk.exceptions.SdkException;
import io.welralin.sdk.interfaces.IBundleServiceCallback;
import io.welralin.sdk.interfaces.IServiceCallback;
import io.welralin.sdk.loggers.RawDataLogger;
import io.welralin.sdk.utils.BluetoothUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

import static io.welralin.sdk.WelralinSdk.runCallback;

@SuppressLint({"MissingPermission", "DefaultLocale"})
public abstract class BaseService implements Serializable
{
	protected       Context              context;
	// Assigned only by prepService, so it stays null until start() succeeds; every user-facing
	// callback is sent to it.
	IServiceCallback                     serviceDelegate;
	protected       DeviceDescriptor     deviceDescriptor;
	protected       String               deviceMac;
	protected       String               serviceName;
	BluetoothAdapter            bluetoothAdapter;
	// Set by connect(); closed and nulled when the link reports DISCONNECTED, when the service is
	// not found, or in deInit().
	BluetoothGatt               connectedGatt;
	// Keyed by the int from BluetoothUtils.get16BitBluetoothUUID for each characteristic found at
	// discovery; commands look up their target by comparing their getCharacteristic() value with
	// these keys.
	protected       HashMap<Integer, BluetoothGattCharacteristic> characteristicMap;
	Thread threadWriter;
	MyRunnable writer;
	protected RawDataLogger dataLogger = null;

	// Identity hash of this instance, written in hex into Tag so that logs from several services
	// on the same device can be told apart.
	private int       hashCode;
	protected UUID    serviceUuid;

	protected final String TAG = getClass().getSimpleName();
	// Per-instance log tag built from TAG, the hash and the device name or MAC; it may be rebuilt
	// in prepService once the device name is known.
	protected       String Tag;
	volatile boolean isWriterStarted = false;
	// Cleared at once on any status other than CONNECTED, but set true only 250 ms after
	// CONNECTED, by serviceReady().
	protected boolean serviceReady   = false;
	protected InternalStatus serviceStatus  = new InternalStatus();
	// Only used when the service was built with the queue constructor; prepService then wraps it
	// in a Bundle.
	private   BlockingQueue<BundleObject> bundleQueue;
	// Stays null unless a bundle queue was given; every bundle notification checks for null first.
	IBundleServiceCallback bundle;
	private   boolean      hasBundle;

	public String getServiceName()
	{
		return serviceName;
	}

	public abstract ServiceType getType();

	// Iteration must hold the list's own lock even though the list is synchronized, which is why
	// every loop over it is inside synchronized(subscribers).
	final List<Command> subscribers = Collections.synchronizedList(new ArrayList<>());

	//region Gatt Callback subclass
	abstract BluetoothGattCallback getGattCallBack();
	//endregion

	public UUID getServiceUuid()
	{
		return serviceUuid;
	}

	public boolean isServiceReady() {
		return serviceReady;
	}

	// Single source of truth for the lifecycle state; set() also keeps the serviceReady flag in
	// step with the state.
	protected class InternalStatus implements Serializable
	{
		private ServiceStatus status = ServiceStatus.NOT_INITIALIZED;

		private InternalStatus() {}

		void set(ServiceStatus status)
		{
			WelralinSdk.sdkLog(Log.DEBUG, Tag, String.format(Locale.getDefault(), "Service state change from %s to %s", this.status, status));
			this.status = status;
			// Every transition into CONNECTED starts a delayed ready check, and every other
			// transition clears readiness at once, so isServiceReady() is never true outside
			// CONNECTED.
			if(this.status == ServiceStatus.CONNECTED)
				serviceReady();
			else
				serviceNotReady();
		}

		boolean compare(ServiceStatus status) { return this.status == status; }

		public ServiceStatus get() { return status; }
	}

	public ServiceStatus getStatus() { return serviceStatus.get(); }

	// Used only to make log messages readable; a value that is not one of the four profile states
	// is printed as its number.
	protected String connectionState(int status)
	{
		switch (status)
		{
			case BluetoothProfile.STATE_CONNECTED:
				return "Connected";
			case BluetoothProfile.STATE_DISCONNECTED:
				return "Disconnected";
			case BluetoothProfile.STATE_CONNECTING:
				return "Connecting";
			case BluetoothProfile.STATE_DISCONNECTING:
				return "Disconnecting";
			default:
				return String.valueOf(status);
		}
	}

	/**
	 * Protected no-args constructor
	 */
	protected BaseService()
	{
	}

	/**
	 * Bluetooth Service Constructor
	 */
	public BaseService(DeviceDescriptor deviceDescriptor)
	{
		// Every service constructor passes through here, so creating any service before
		// WelralinSdk.initialize() throws.
		if(!WelralinSdk.isInitialized())
		{
			WelralinSdk.sdkLog(Log.ERROR, Tag, "SDK NOT initialized - call WelralinSdk.initialize() first");
			throw new IllegalStateException("SDK NOT initialized - call WelralinSdk.initialize() first");
		}

		hashCode = System.identityHashCode(this);
		characteristicMap = new HashMap<>();

		this.deviceDescriptor = deviceDescriptor;

		if(this.deviceDescriptor != null)
		{
			deviceMac = this.deviceDescriptor.deviceMac;
			Tag = String.format("%s@%x/%s", TAG, hashCode, this.deviceDescriptor.deviceName);
		}
		else
		{
			deviceMac = null;
			Tag = String.format("%s@%x", TAG, hashCode);
		}

		this.hasBundle = false;
	}

	/**
	 * @param deviceMac mac address
	 */
	public BaseService(String deviceMac)
	{
		// Delegating with a null descriptor leaves deviceDescriptor null, so prepService later
		// builds it from this MAC; the tag is rebuilt here to show the MAC instead of the bare
		// hash.
		this((DeviceDescriptor) null);
		Tag = String.format("%s@%x/%s", TAG, hashCode, deviceMac);
		this.deviceMac = deviceMac;
	}

	/**
	 * @param deviceDescriptor
	 * @param bundleQueue
	 */
	protected BaseService(DeviceDescriptor deviceDescriptor, BlockingQueue<BundleObject> bundleQueue)
	{
		this(deviceDescriptor);
		// hasBundle is set after this(...) returns because that constructor resets it to false.
		this.bundleQueue = bundleQueue;
		this.hasBundle = true;
	}

	/**
	 * @return debug TAG
	 */
	@Override
	public String toString()
	{
		return Tag;
	}

	/**
	 * set service not ready
	 */
	protected void serviceNotReady()
	{
		serviceReady = false;
	}

	/**
	 * set service ready
	 */
	protected void serviceReady()
	{
		(new Thread(() ->
		{
			// Runs on its own thread so that the 250 ms wait never blocks the GATT callback that
			// set CONNECTED; the state is checked again afterwards.
			try
			{
				Thread.sleep(250);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			// A link that dropped in the meantime is not reported ready
			if(!serviceStatus.compare(ServiceStatus.CONNECTED))
				return;

			// Readiness is flagged before the READY callback is queued, so a delegate that calls
			// isServiceReady() from READY sees true.
			serviceReady = true;
			runCallback(() ->
			{
				WelralinSdk.sdkLog(Log.INFO, Tag, "Service is Ready");
				if (serviceDelegate != null)
					serviceDelegate.didServiceEvent(deviceDescriptor, getType(), ServiceEvent.READY);
			});
		})).start();
	}

	//region Service Lifecycle (start, stop, connect, disconnect)

	/**
	 * @param delegate must implement callback interface IServiceCallback
	 * @return true if service start was accepted
	 * @throws InterruptedException if interrupted
	 */
	public boolean start(IServiceCallback delegate, Context context) throws InterruptedException
	{
		WelralinSdk.sdkLog(Log.DEBUG, Tag, "start() request");

		boolean isSuccess = false;

		//params sanity check - mandatory params
		if(delegate == null)
			throw new IllegalArgumentException("delegate cannot be null");
		if(context == null)
			throw new IllegalArgumentException("context cannot be null");

		//prepare service
		if (prepService(delegate, context))
		{
			// DISCONNECTED here means started but not linked, which is the only state from which
			// connect() is accepted.
			serviceStatus.set(ServiceStatus.DISCONNECTED);

			//server callback
			if(bundle != null)
				bundle.onServiceStarted(deviceDescriptor, getType());

			//user callback
			runCallback(() -> serviceDelegate.didServiceEvent(deviceDescriptor, getType(), ServiceEvent.STARTED));

			isSuccess = true;
		}

		WelralinSdk.sdkLog(Log.DEBUG, Tag, "start() request completed");
		return isSuccess;
	}

	/**
	 * @param dslDelegate
	 * @return if prep service is successful
	 * @throws InterruptedException
	 */
	protected boolean prepService(IServiceCallback dslDelegate, Context ctx) throws InterruptedException
	{
		//check if service is already started
		if(!serviceStatus.compare(ServiceStatus.NOT_INITIALIZED))
		{
			// A second start(), or a start() while connected, lands here and returns false without
			// any callback.
			WelralinSdk.sdkLog(Log.WARN, Tag, String.format("Service is already initialized, status: %s, ignoring request", serviceStatus.get()));
			return false;
		}

		serviceDelegate = dslDelegate;

		this.context = ctx;

		{
			// The adapter is taken fresh on each start because deInit() nulls it on stop.
			BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();

			try
			{
				// getRemoteDevice throws IllegalArgumentException for a malformed MAC; the catch
				// below turns that into ERROR_INVALID_MAC_ADDRESS and leaves the status
				// NOT_INITIALIZED.
				if(deviceDescriptor == null)
				{
					deviceDescriptor = new DeviceDescriptor(bluetoothAdapter.getRemoteDevice(deviceMac), null, 0);
					WelralinSdk.sdkLog(Log.INFO, Tag, String.format("Determine device descriptor from mac address: %s >> %s, tag change", deviceMac, deviceDescriptor.deviceName));
					Tag = String.format("%s@%x/%s", TAG, System.identityHashCode(this), deviceDescriptor.deviceName);
				}
				else if(deviceDescriptor.device == null)
					deviceDescriptor.device = bluetoothAdapter.getRemoteDevice(deviceDescriptor.deviceMac);

				//bundle service start
				if(bundleQueue != null && hasBundle)
					bundle = new Bundle(bundleQueue);

				if(deviceDescriptor == null)
				{
					deInit();

					if(bundle != null)
						bundle.onServiceError(deviceDescriptor, getType(), SdkError.ERROR_DEVICE_NOT_STARTED);

					runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "start",
							SdkError.ERROR_DEVICE_NOT_STARTED, null));
					return false;
				}

				// Called with true here, at start, and with false from connect(), so a subclass
				// can tell first setup from a reconnect.
				setOptionalWriter(true);
			}
			catch(IllegalArgumentException e)
			{
				// The bundle is told before deInit() so it gets the error even though the start is
				// abandoned.
				if(bundle != null)
					bundle.onServiceError(deviceDescriptor, getType(), SdkError.ERROR_INVALID_MAC_ADDRESS);

				deInit();
				runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName, "start",
						SdkError.ERROR_INVALID_MAC_ADDRESS, null));
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true if service stop was accepted
	 */
	public boolean stop()
	{
		WelralinSdk.sdkLog(Log.DEBUG, Tag, "stop() request");

		boolean isSuccess = false;

		// stop() is accepted from any started state, including CONNECTED; deInit() closes the GATT
		// directly rather than waiting for a disconnect callback.
		if(serviceStatus.compare(ServiceStatus.NOT_INITIALIZED))
			WelralinSdk.sdkLog(Log.WARN, Tag, "Service is already in NOT_INITIALIZED state, ignoring request");
		else
		{
			// deInit() runs before the status change so the link is already closed when
			// NOT_INITIALIZED is published.
			deInit();
			serviceStatus.set(ServiceStatus.NOT_INITIALIZED);

			//server callback
			try
			{
				if(bundle != null)
					bundle.onServiceStopped(deviceDescriptor, getType());
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}

			//user callback
			runCallback(() -> serviceDelegate.didServiceEvent(deviceDescriptor, getType(), ServiceEvent.STOPPED));

			isSuccess = true;
		}

		WelralinSdk.sdkLog(Log.DEBUG, Tag, "stop() request completed");
		return isSuccess;
	}

	protected void deInit()
	{
		// The client is closed, not just disconnected, which releases it; a later GATT callback
		// then finds the status changed and is ignored.
		if(connectedGatt != null)
		{
			connectedGatt.close();
			connectedGatt = null;
		}

		bluetoothAdapter = null;
	}

	//region Service Writer Thread

	/**
	 * Service Runnable Abstract Class
	 * Terminate method to be managed by service
	 */
	abstract static class MyRunnable implements Runnable
	{
		/**
		 * Lets the owning service end a writer loop it started.
		 */
		abstract void terminate();
	}

	// Subclass hook for a background writer; the base class only decides when it is called.
	protected abstract void setOptionalWriter(boolean initial);

	// Called from disconnect() before the link is dropped, so a writer stops sending first.
	protected abstract void deleteOptionalWriter();
	//endregion

	/**
	 * connect service.
	 *
	 * @return true if service connect was accepted
	 */
	public boolean connect() throws InterruptedException
	{
		WelralinSdk.sdkLog(Log.DEBUG, Tag, "connect() request");

		//check if service is in a valid state to connect
		if(!serviceStatus.compare(ServiceStatus.DISCONNECTED))
		{
			// Rejects connect() unless the status is DISCONNECTED; for example, a call while
			// CONNECTING returns false and reports ERROR_INVALID_STATE.
			String errorInfo = String.format("Service is not in a valid state to connect: %s", serviceStatus.get());
			WelralinSdk.sdkLog(Log.WARN, Tag, errorInfo);
			runCallback(() ->serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName,
					"connect", SdkError.ERROR_INVALID_STATE, errorInfo));
			WelralinSdk.sdkLog(Log.DEBUG, Tag, "connect() request completed");
			return false;
		}

		setOptionalWriter(false);

		//connect
		try
		{
			// autoConnect is false, so this is a direct connection attempt, and LE transport is
			// forced; the result arrives later in actOnConnectionStateChange.
			connectedGatt = deviceDescriptor.device.connectGatt(context, false, getGattCallBack(),
					BluetoothDevice.TRANSPORT_LE);
		}
		catch(IllegalArgumentException e)
		{
			if(bundle != null)
				bundle.onServiceError(deviceDescriptor, getType(), SdkError.ERROR_INVALID_OR_NULL_CALLBACK);

			runCallback(() ->serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName,
					"connect", SdkError.ERROR_INVALID_OR_NULL_CALLBACK, null));
			WelralinSdk.sdkLog(Log.DEBUG, Tag, "connect() request completed");
			return false;
		}

		// CONNECTING is what the connection and discovery handlers check before they advance, so
		// callbacks for an abandoned attempt are ignored.
		serviceStatus.set(ServiceStatus.CONNECTING);

		WelralinSdk.sdkLog(Log.DEBUG, Tag, "connect() request completed, waiting for GATT callback...");
		return true;
	}

	/**
	 * disconnect service
	 *
	 * @return true if service disconnect was accepted
	 */
	public boolean disconnect()
	{
		WelralinSdk.sdkLog(Log.DEBUG, Tag, "disconnect() request");

		// Disconnect is allowed while CONNECTING too, which cancels an attempt that is still under
		// way.
		if(!serviceStatus.compare(ServiceStatus.CONNECTED) && !serviceStatus.compare(ServiceStatus.CONNECTING))
		{
			String errorInfo = String.format("Service is not in a valid state to disconnect: %s", serviceStatus.get());
			WelralinSdk.sdkLog(Log.WARN, Tag, errorInfo);
			runCallback(() ->serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName,
					"disconnect", SdkError.ERROR_INVALID_STATE, errorInfo));
			WelralinSdk.sdkLog(Log.DEBUG, Tag, "disconnect() request completed");
			return false;
		}

		deleteOptionalWriter();

		// Only disconnect() is requested here; close() and the DISCONNECTED state wait for the
		// STATE_DISCONNECTED callback.
		if(connectedGatt != null)
			connectedGatt.disconnect();

		// DISCONNECTING marks the drop as requested, so the callback reports DISCONNECTED rather
		// than SIGNAL_LOST.
		serviceStatus.set(ServiceStatus.DISCONNECTING);

		WelralinSdk.sdkLog(Log.DEBUG, Tag, "disconnect() request completed, waiting for GATT callback...");
		return true;
	}
	//endregion

	//region Listeners functionality
	protected void addListener(Command command)
	{
		WelralinSdk.sdkLog(Log.DEBUG, Tag, String.format("addListener: %s", command.getClass().getSimpleName()));

		synchronized(subscribers)
		{
			subscribers.add(command);
		}
	}

	protected void removeListener(Command command)
	{
		WelralinSdk.sdkLog(Log.DEBUG, Tag, String.format("removeListener: %s", command.getClass().getSimpleName()));

		synchronized(subscribers)
		{
			subscribers.remove(command);
		}
	}
	//endregion

	//region Act On methods
	protected void actOnConnectionStateChange(BluetoothGatt gatt, int status, int newState)
	{
		WelralinSdk.sdkLog(Log.DEBUG, Tag, String.format(Locale.getDefault(), "onConnectionStateChange: Current Service Status = %s, Gatt status = %d, new connection state: %s, API level = %d",
				serviceStatus.status, status, connectionState(newState), Build.VERSION.SDK_INT));

		if(newState == BluetoothProfile.STATE_CONNECTED)
		{
			// Discovery starts only for the attempt still in progress; once discovery finishes,
			// actOnServicesDiscovered moves the status to CONNECTED.
			if(serviceStatus.compare(ServiceStatus.CONNECTING))
			{
				WelralinSdk.sdkLog(Log.DEBUG, Tag, "Before Gatt discovery services");
				gatt.discoverServices();
			}
			else //we already disconnected on this address, don't start gatt discovery
			{
				WelralinSdk.sdkLog(Log.WARN, Tag, "Gatt callback came in when state was already changed, ignore");
			}
		}
		else if(newState == BluetoothProfile.STATE_DISCONNECTED)
		{
			boolean isSignalLost;

			//handle Gatt on close
			if(serviceStatus.compare(ServiceStatus.CONNECTED)
					|| serviceStatus.compare(ServiceStatus.DISCONNECTING)
					|| serviceStatus.compare(ServiceStatus.CONNECTING))
			{
				// A drop while CONNECTED or CONNECTING was not requested, so it counts as signal
				// loss; only DISCONNECTING yields a plain DISCONNECTED event.
				isSignalLost = (serviceStatus.compare(ServiceStatus.CONNECTED)
						|| serviceStatus.compare(ServiceStatus.CONNECTING));

				// The status changes before close() so that any GATT callback arriving late for
				// this link is ignored.
				serviceStatus.set(ServiceStatus.DISCONNECTED);
				connectedGatt.close();
				connectedGatt = null;

				//server callback
				if(bundle != null)
				{
					try
					{
						if(isSignalLost)
							bundle.onServiceSignalLost(deviceDescriptor, getType());
						else
							bundle.onServiceDisconnected(deviceDescriptor, getType());
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
				}

				//user callback
				runCallback(() ->
				{
					if(isSignalLost)
						serviceDelegate.didServiceEvent(deviceDescriptor, getType(), ServiceEvent.SIGNAL_LOST);
					else
						serviceDelegate.didServiceEvent(deviceDescriptor, getType(), ServiceEvent.DISCONNECTED);
				});
			}
			else //we already disconnected on this address, notifications should have been stopped - do nothing
			{
				WelralinSdk.sdkLog(Log.WARN, Tag, "Gatt callback came in when state was already changed, ignore");
			}
		}
		else if(status != BluetoothGatt.GATT_SUCCESS)
		{
			// Any other state change that has a failing status is only logged as a stack trace;
			// the service status is left unchanged.
			try
			{
				throw new SdkException.UnmanagedConnectionException(status, newState);
			}
			catch(SdkException.UnmanagedConnectionException e)
			{
				e.printStackTrace();
			}
		}
	}

	protected void actOnServicesDiscovered(BluetoothGatt gatt, int status, UUID serviceUUID)
	{
		WelralinSdk.sdkLog(Log.DEBUG, Tag, "onServicesDiscovered");

		if(status == BluetoothGatt.GATT_SUCCESS)
		{
			BluetoothGattService gattService = gatt.getService(serviceUUID);

			if(gattService != null)
			{
				WelralinSdk.sdkLog(Log.INFO, Tag, "Service UUID found: " + gattService.getUuid().toString());

				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

				// Loops through available Characteristics.
				for(final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
				{
					WelralinSdk.sdkLog(Log.DEBUG, Tag, "Characteristic UUID found: " + gattCharacteristic.getUuid().toString());
					// Two characteristics that give the same key overwrite each other, so the last
					// one listed wins; entries from an earlier discovery are replaced by key and
					// are not cleared.
					long gattKey = BluetoothUtils.get16BitBluetoothUUID(gattCharacteristic.getUuid());
					characteristicMap.put((int) gattKey, gattCharacteristic);
				}

				//set service as connected
				if(serviceStatus.compare(ServiceStatus.CONNECTING))
				{
					// The map is filled before CONNECTED is set, so commands issued from the
					// CONNECTED callback can find their characteristics.
					serviceStatus.set(ServiceStatus.CONNECTED);

					//server callback
					if(bundle != null)
					{
						try
						{
							bundle.onServiceConnected(deviceDescriptor, getType());
						}
						catch(InterruptedException e)
						{
							e.printStackTrace();
						}
					}

					//user callback
					runCallback(() ->
					{
						WelralinSdk.sdkLog(Log.DEBUG, Tag, "Service discovered and connected");
						serviceDelegate.didServiceEvent(deviceDescriptor, getType(), ServiceEvent.CONNECTED);
					});
				}
				else //state already changed on this address, don't mark as connected
				{
					WelralinSdk.sdkLog(Log.WARN, Tag, "Gatt callback came in when state was already changed, ignore");
				}
			}
		}
		// Covers both a failed discovery and a successful one that lacks this service;
		// actOnServiceNotFound does nothing unless the status is still CONNECTING.
		if(status != BluetoothGatt.GATT_SUCCESS || gatt.getService(serviceUUID) == null)
			actOnServiceNotFound();
	}

	/**
	 * Ends a connect whose service discovery failed or did not find this service: the link is
	 * closed, and the bundle and the delegate get ERROR_SERVICE_NOT_FOUND
	 */
	protected void actOnServiceNotFound()
	{
		if(!serviceStatus.compare(ServiceStatus.CONNECTING))
			return;

		// Unlike a signal loss, this path reports an error and no DISCONNECTED or SIGNAL_LOST
		// event.
		serviceStatus.set(ServiceStatus.DISCONNECTED);
		connectedGatt.close();
		connectedGatt = null;

		try
		{
			if(bundle != null)
				bundle.onServiceError(deviceDescriptor, getType(), SdkError.ERROR_SERVICE_NOT_FOUND);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		runCallback(() -> serviceDelegate.didServiceError(deviceDescriptor, getType(), serviceName,
				"onServicesDiscovered", SdkError.ERROR_SERVICE_NOT_FOUND, null));
	}

	protected void actOnCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status)
	{
		WelralinSdk.sdkLog(Log.DEBUG, Tag, "onCharacteristicWrite: " + BluetoothUtils.byteArrayToHexString(characteristic.getValue()));

		// Every registered command gets each result, whatever the characteristic, wrapped in a new
		// GattCharacteristic carrying the GATT status.
		synchronized(subscribers)
		{
			for(Command command : subscribers)
			{
				WelralinSdk.sdkLog(Log.VERBOSE, Tag, "onCharacteristicWrite/notify subscriber command: " + command.getCommandType());
				command.setCharacteristic(new GattCharacteristic(characteristic, status));
			}
		}
	}

	protected void actOnCharacteristicRead(BluetoothGattCharacteristic characteristic, int status)
	{
		WelralinSdk.sdkLog(Log.DEBUG, Tag, "onCharacteristicRead:" + BluetoothUtils.byteArrayToHexString(characteristic.getValue()));

		synchronized(subscribers)
		{
			for(Command command : subscribers)
			{
				WelralinSdk.sdkLog(Log.VERBOSE, Tag, "onCharacteristicRead/notify subscriber command: " + command.getCommandType());
				command.setCharacteristic(new GattCharacteristic(characteristic, status));
			}
		}
	}

	protected void actOnCharacteristicChanged(BluetoothGattCharacteristic characteristic)
	{
		WelralinSdk.sdkLog(Log.DEBUG, Tag, "onCharacteristicChanged: " + BluetoothUtils.byteArrayToHexString(characteristic.getValue()));

		synchronized(subscribers)
		{
			for(Command command : subscribers)
			{
				WelralinSdk.sdkLog(Log.VERBOSE, Tag, "onCharacteristicChanged/notify subscriber command: " + command.getCommandType());
				// Notifications come with no GATT status, so the wrapper is built without one.
				command.setCharacteristic(new GattCharacteristic(characteristic));
			}
		}
	}
	//endregion
}
