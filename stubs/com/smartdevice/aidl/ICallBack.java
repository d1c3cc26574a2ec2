package com.smartdevice.aidl;

import android.os.Binder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the AIDL interface through which the ZKC device's scanner service hands back what
 * it read (the service is the device's own, not served). In-process only: it carries no
 * cross-process proxy.
 */
public interface ICallBack extends IInterface {

    void onReturnValue(byte[] buffer, int size) throws RemoteException;

    abstract class Stub extends Binder implements ICallBack {
        private static final String DESCRIPTOR = "com.smartdevice.aidl.ICallBack";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
