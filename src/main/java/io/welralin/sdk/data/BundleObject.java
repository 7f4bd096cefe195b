/*
 * Carries one service event: which ServiceOperation occurred, for which device and service type,
 * plus an optional SdkError or Android Handler. The three constructors differ only in that extra
 * argument, so at most one of error and handler is set and the other stays null. Readers should
 * check getOperation before relying on either.
 */
package io.welralin.sdk.data;

import android.os.Handler;

import io.welralin.sdk.DeviceDescriptor;
import io.welralin.sdk.enums.SdkError;
import io.welralin.sdk.enums.ServiceType;

import java.io.Serializable;

public class BundleObject implements Serializable{

    /**
     * SERVICE_ERROR is the operation Bundle pairs with an SdkError; Bundle creates the other
     * values without one.
     */
    public enum ServiceOperation{
        SERVICE_STARTED,
        SERVICE_CONNECTED,
        SERVICE_DISCONNECTED,
        SERVICE_SIGNAL_LOST,
        SERVICE_STOPPED,
        SERVICE_ERROR
    }

    private final ServiceOperation serviceOperation;
    private final DeviceDescriptor deviceDescriptor;
    /**
     * handler and error are not final because each constructor sets at most one of them.
     */
    private Handler handler;
    private SdkError error;
    private final ServiceType serviceType;


    public BundleObject(ServiceOperation serviceOperation, DeviceDescriptor deviceDescriptor, ServiceType serviceType){
        this.serviceOperation = serviceOperation;
        this.deviceDescriptor = deviceDescriptor;
        this.serviceType = serviceType;
    }

    public BundleObject(ServiceOperation serviceOperation, DeviceDescriptor deviceDescriptor, ServiceType serviceType, Handler handler){
        this.serviceOperation = serviceOperation;
        this.deviceDescriptor = deviceDescriptor;
        this.serviceType = serviceType;
        this.handler = handler;
    }

    public BundleObject(ServiceOperation serviceOperation, DeviceDescriptor deviceDescriptor, ServiceType serviceType, SdkError error){
        this.serviceOperation = serviceOperation;
        this.deviceDescriptor = deviceDescriptor;
        this.serviceType = serviceType;
        this.error = error;
    }


    public ServiceOperation getOperation(){
        return serviceOperation;
    }
    public DeviceDescriptor getDevice(){
        return deviceDescriptor;
    }
    public SdkError getError() {return error; }
    public ServiceType getServiceType(){return serviceType;}
    public Handler getHandler(){return handler;}



}
