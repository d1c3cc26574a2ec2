/*
 * Holds one shared link to a bound printer service and runs a background thread that polls it for
 * a firmware version string. onCreate stores the context and handler and binds. The
 * ServiceConnection keeps the binder in the static mIzkcService and posts message 17 on connect or
 * 18 on disconnect. beginLinkToPrinter opens a detection window, and the thread then asks the
 * service for the version until it posts 21 with a non-empty string or 22 once the window times
 * out. onDestroy stops the thread and unbinds. onCreate must run first, because every callback and
 * the thread post to mHandler.
 */
package com.mivevio.baseLibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.smartdevice.aidl.IZKCService;

public class ZkcManager {
    public static IZKCService mIzkcService;
    private static ZkcManager instance = null;
    /**
     * Set when the singleton is created and cleared only after setModuleFlag(8) succeeds on
     * connect; if that call throws, it stays true and the call is retried on the next connect.
     */
    private static boolean first = false;
    private Context mContext;
    private Handler mHandler;
    DetectPrinterThread mDetectPrinterThread;
    /**
     * runFlag keeps the thread loop alive and detectFlag gates polling; both are volatile because
     * caller threads write them and the detect thread reads them.
     */
    private volatile boolean runFlag = true;
    private volatile boolean detectFlag = false;
    /**
     * Timeout in milliseconds (30 000), compared with elapsed uptime.
     */
    private float PINTER_LINK_TIMEOUT_MAX = 30 * 1000;
    private boolean isBind = false;
    /** When the current detection started, in SystemClock.uptimeMillis. */
    private long start_time;

    public static ZkcManager getInstance() {
        if (instance == null) {
            instance = new ZkcManager();
            first = true;
        }
        return instance;
    }

    /**
     * A call during an open window does nothing, so start_time is not reset. The thread is created
     * only once; later calls just raise detectFlag, and the running loop picks that up.
     */
    public void beginLinkToPrinter() {
        if (!detectFlag) {
            detectFlag = true;
            start_time = SystemClock.uptimeMillis();
            if (mDetectPrinterThread == null) {
                runFlag = true;
                mDetectPrinterThread = new DetectPrinterThread();
                mDetectPrinterThread.start();
            }
        }
    }
    private ServiceConnection mServiceConn = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            mIzkcService = null;
            // Clearing the static reference makes the detect loop skip querying until a reconnect.
            mHandler.sendEmptyMessage(18);
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mIzkcService = IZKCService.Stub.asInterface(service);
            if (mIzkcService != null) {
                if (first) {
                    try {
                        mIzkcService.setModuleFlag(8);
                        first = false;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // Message 17 hands the service object itself to the handler.
                Message msg = new Message();
                msg.what = 17;
                msg.obj = mIzkcService;
                mHandler.sendMessage(msg);
            }
        }
    };
    class DetectPrinterThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (runFlag) {
                if (detectFlag) {
                    try {
                        // Until the service connects, each pass only sleeps 1 ms.
                        // read once: the service may disconnect (and the field become null) meanwhile
                        IZKCService service = mIzkcService;
                        if (service != null) {
                            String printerSoftVersion = service.getFirmwareVersion1();
                            if (TextUtils.isEmpty(printerSoftVersion)) {
                                //读取打印机软件版本号为空时重新扫描打印机，超过 PINTER_LINK_TIMEOUT_MAX 则放弃
                                service.setModuleFlag(0);
                                // Worked example: start_time 1 000 and now 32 000 gives 31 000 >
                                // 30 000, so detection stops and 22 is posted. Because the
                                // comparison is strict, at exactly 30 000 it keeps retrying.
                                float time_lapse = SystemClock.uptimeMillis() - start_time;
                                if (time_lapse > PINTER_LINK_TIMEOUT_MAX) {
                                    detectFlag = false;
                                    mHandler.sendEmptyMessage(22);
                                }
                            } else {
                                // On success, 21 carries the version and the window closes, so
                                // later passes only sleep until beginLinkToPrinter is called
                                // again.
                                Message msg = new Message();
                                msg.what = 21;
                                msg.obj = printerSoftVersion;
                                mHandler.sendMessage(msg);
                                detectFlag = false;
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                SystemClock.sleep(1);
            }
        }
    }
    private void bindService() {
        // The explicit package plus BIND_AUTO_CREATE makes the system create the service if it is
        // not already running.
        Intent intent = new Intent("com.mivevio.aidl.all");
        intent.setPackage("com.smartdevice.aidl");
        mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void onCreate(Context mContext, Handler mHandler) {
        this.mContext = mContext;
        this.mHandler = mHandler;
        bindService();
    }
    private void unbindService() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
    }
    /**
     * SystemClock.sleep ignores interrupts, so the thread actually ends when the loop next checks
     * runFlag. Nulling the field lets a later beginLinkToPrinter build a new thread.
     */
    public void onDestroy() {
        if (mDetectPrinterThread != null) {
            runFlag = false;
            mDetectPrinterThread.interrupt();
            mDetectPrinterThread = null;
        }
        // If unbinding throws, for example when the connection was never registered, the whole
        // process exits with System.exit(0).
        try {
            unbindService();
        }catch (Exception e){
            System.exit(0);
        }
    }
}
