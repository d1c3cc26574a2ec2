package com.smartdevice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the AIDL interface of the ZKC device's scanner and printer service (the device's
 * own, not served), with the methods the app calls. In-process only: asInterface gives the
 * service's local object and carries no cross-process proxy.
 */
public interface IZKCService extends IInterface {

    void registerCallBack(String module, ICallBack callback) throws RemoteException;

    void unregisterCallBack(String module, ICallBack callback) throws RemoteException;

    void setModuleFlag(int flag) throws RemoteException;

    void openScan(boolean open) throws RemoteException;

    void scan() throws RemoteException;

    String getFirmwareVersion1() throws RemoteException;

    abstract class Stub extends Binder implements IZKCService {
        private static final String DESCRIPTOR = "com.smartdevice.aidl.IZKCService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IZKCService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IZKCService ? (IZKCService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
