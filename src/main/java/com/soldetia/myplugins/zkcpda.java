/*
 * Exposes a vendor scanner service to Cordova: register hands a Handler to MessageCenter and
 * starts ZkcManager, whose bind outcome arrives as a Message that either stores the IZKCService or
 * shows a failure toast. After binding, openscan registers mCallback and opens the scanner, scan
 * triggers a scan, and unregister removes the callback. Each scan result is appended to an
 * accumulated text, and the whole text is pushed into the page by calling zkcpdagetscanval through
 * webView.loadUrl on the UI thread.
 */
package com.soldetia.myplugins;

import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.widget.Toast;

import com.soldetia.crm.MessageCenter;
import com.smartdevice.aidl.ICallBack;
import com.smartdevice.aidl.IZKCService;
import com.mivevio.baseLibrary.ZkcManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class zkcpda extends CordovaPlugin {

    /**
     * Replaced by every execute call; registerCallbackAndInitScan answers through it.
     */
    private CallbackContext cbctext;

    private Handler mhanlder;

    /**
     * Grows by one line per scan and is never cleared here, so each callback passes every scan so
     * far.
     */
    public String text = "";
    /**
     * Holds only the latest scan.
     */
    private String firstCodeStr = "";

    public static int DEVICE_MODEL = 0;

    /**
     * Stays null until the bind message 17 arrives. Until then unregister, openscan and scan
     * answer an error.
     */
    public IZKCService mIzkcService = null;

    /**
     * Receives scan results once registerCallbackAndInitScan registers it; unregister must pass
     * this same object with the same Scanner tag.
     */
    ICallBack.Stub mCallback = new ICallBack.Stub() {

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void onReturnValue(byte[] buffer, int size) throws RemoteException {
            // Decodes only the first size bytes, using the platform default charset.
            String codeStr = new String(buffer, 0, size);
            firstCodeStr = codeStr;
            // Example: scans A1 then B2 make text A1\nB2\n, so the second call sends both lines.
            zkcpda.this.text += codeStr + "\n";
            // escape so scanned data cannot end the JavaScript string literal
            final String js = "javascript:zkcpdagetscanval(" + toJsUrlLiteral(zkcpda.this.text) + ")";
            // the service calls back on a binder thread; the WebView takes calls on the UI thread only
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    webView.loadUrl(js);
                }
            });
        }
    };

    /**
     * Handles results the same way as mCallback but keeps the stub's inherited asBinder.
     */
    ICallBack.Stub mCallback2 = new ICallBack.Stub() {
        public void onReturnValue(byte[] buffer, int size) throws RemoteException {
            String codeStr = new String(buffer, 0, size);
            firstCodeStr = codeStr;
            zkcpda.this.text += codeStr + "\n";
            // escape so scanned data cannot end the JavaScript string literal
            final String js = "javascript:zkcpdagetscanval(" + toJsUrlLiteral(zkcpda.this.text) + ")";
            // the service calls back on a binder thread; the WebView takes calls on the UI thread only
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    webView.loadUrl(js);
                }
            });
        }
    };

    /**
     * Example: 50% is quoted to "50%" and then becomes "50%25", which loadUrl decodes back to
     * "50%"; a newline becomes \n inside the quotes.
     */
    private static String toJsUrlLiteral(String value) {
        // quote as a JavaScript string, then keep '%' literal through URL decoding
        return JSONObject.quote(value).replace("%", "%25");
    }


    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        this.cbctext = callbackContext;
        if (action.equals("register")) {
            // getHandler runs before ZkcManager.onCreate reads mhanlder, so the field is already
            // set when passed. Success is reported at once, before the bind message arrives.
            MessageCenter.getInstance().addHandler(getHandler());
            ZkcManager.getInstance().onCreate(cordova.getActivity().getApplicationContext(), mhanlder);
            cbctext.success("注册服务成功");
        } else if (mIzkcService == null) {
            cbctext.error("服务未绑定");
        } else if (action.equals("unregister")) {
            try {
                mIzkcService.unregisterCallBack("Scanner", mCallback);
                cbctext.success("解除服务成功");
            } catch (RemoteException ex) {
                ex.printStackTrace();
                cbctext.error("解除绑定服务失败" + ex.getMessage());
            }

        } else if (action.equals("openscan")) {
            registerCallbackAndInitScan();
        } else if (action.equals("scan")) {
            try {
                mIzkcService.scan();
                cbctext.success("调用扫码成功!");
            } catch (RemoteException ex) {
                ex.printStackTrace();
                cbctext.error("执行扫码失败" + ex.getMessage());
            }
        }
        // Returns false for every action, including ones already answered.
        return false;
    }

    /**
     * 状态处理
     */
    protected void handleStateMessage(Message message) {
        // Codes other than 17 and 18 are ignored; 18 leaves mIzkcService as it was.
        switch (message.what) {
            case 17:
                Toast.makeText(cordova.getActivity(), "服务绑定成功", Toast.LENGTH_SHORT).show();
                mIzkcService = (IZKCService) message.obj;
                break;
            case 18:
                Toast.makeText(cordova.getActivity(), "服务绑定失败", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    protected Handler getHandler() {
        // Created once, so repeated register calls pass the same Handler to MessageCenter and
        // ZkcManager.
        if (mhanlder == null) {
            mhanlder = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    handleStateMessage(msg);
                }
            };
        }
        return mhanlder;
    }

    private void registerCallbackAndInitScan() {
        try {
            // The module flag is set first, and the callback is registered before openScan so
            // results from the opened scanner reach mCallback.
            mIzkcService.setModuleFlag(4);
            //注册回调获得扫描结果
            mIzkcService.registerCallBack("Scanner", mCallback);
            mIzkcService.openScan(true);
            cbctext.success("初始化扫码模块成功!");
        } catch (RemoteException ex) {
            ex.printStackTrace();
            cbctext.error("初始化扫码模块失败!" + ex.getMessage());
        }

    }


}
