/*
 * Turns service lifecycle callbacks into BundleObject records and hands them to a BlockingQueue
 * given at construction, so another thread can consume the events by taking from that same queue.
 * Each callback builds one record tagged with the matching ServiceOperation plus the device and
 * service type, adds the SdkError only for errors, then calls put. Because put waits while a
 * bounded queue is full, a slow consumer stalls whichever thread delivers the callback. An
 * interrupt during that wait reaches the caller as InterruptedException.
 */
package io.welralin.sdk.data;

import io.welralin.sdk.DeviceDescriptor;
import io.welralin.sdk.enums.SdkError;
import io.welralin.sdk.enums.ServiceType;
import io.welralin.sdk.interfaces.IBundleServiceCallback;

import java.util.concurrent.BlockingQueue;

public class Bundle implements IBundleServiceCallback {

    //==============================================================================================
    // Constructor
    //==============================================================================================
    public Bundle(BlockingQueue<BundleObject> bundleQueue){
        this.bundleQueue = bundleQueue;
    }


    //==============================================================================================
    // Callbacks
    //==============================================================================================
    BlockingQueue<BundleObject> bundleQueue;
    @Override
    public void onServiceConnected(DeviceDescriptor deviceDescriptor, ServiceType serviceType) throws InterruptedException {
        BundleObject bundleObject = new BundleObject(BundleObject.ServiceOperation.SERVICE_CONNECTED, deviceDescriptor, serviceType);
        bundleQueue.put(bundleObject);
    }

    @Override
    public void onServiceDisconnected(DeviceDescriptor deviceDescriptor, ServiceType serviceType) throws InterruptedException {

        BundleObject bundleObject = new BundleObject(BundleObject.ServiceOperation.SERVICE_DISCONNECTED, deviceDescriptor, serviceType);
        bundleQueue.put(bundleObject);
    }

    @Override
    public void onServiceSignalLost(DeviceDescriptor deviceDescriptor, ServiceType serviceType) throws InterruptedException {

        BundleObject bundleObject = new BundleObject(BundleObject.ServiceOperation.SERVICE_SIGNAL_LOST, deviceDescriptor, serviceType);
        bundleQueue.put(bundleObject);
    }

    @Override
    public void onServiceError(DeviceDescriptor deviceDescriptor, ServiceType serviceType, SdkError error) throws InterruptedException {

        // Only this callback uses the four-argument constructor, so its record is the only one
        // built here with a non-null getError().
        BundleObject bundleObject = new BundleObject(BundleObject.ServiceOperation.SERVICE_ERROR, deviceDescriptor, serviceType, error);
        bundleQueue.put(bundleObject);
    }

    @Override
    public void onServiceStarted(DeviceDescriptor deviceDescriptor, ServiceType serviceType) throws InterruptedException {

        BundleObject bundleObject = new BundleObject(BundleObject.ServiceOperation.SERVICE_STARTED, deviceDescriptor, serviceType);
        bundleQueue.put(bundleObject);
    }

    @Override
    public void onServiceStopped(DeviceDescriptor deviceDescriptor, ServiceType serviceType) throws InterruptedException {

        BundleObject bundleObject = new BundleObject(BundleObject.ServiceOperation.SERVICE_STOPPED, deviceDescriptor, serviceType);
        bundleQueue.put(bundleObject);
    }

}
