/*
 * Hands NFC work to separate activities and returns their results to the caller. scanopen and
 * scanupdate start NfcScanActivity or NfcWriteTextActivity with the first argument as an extra and
 * request code 10000. onActivityResult turns the returned content and nfcid extras into a JSON
 * object for the stored callback.
 */
package com.soldetia.myplugins;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.util.Log;
import android.widget.Button;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NfcPDA extends CordovaPlugin {
    private CallbackContext cbctext;
    private Button btnWrite;
    String datas;
    private String jsstr;
    private int regflg = 0;
    NfcAdapter mAdapter;
    PendingIntent mPendingIntent;
    NdefMessage mNdefPushMessage;
    String[][] techListsArray;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // onActivityResult answers the callback from the latest call, so a second call made before
        // a result arrives takes over the reply.
        cbctext = callbackContext;
        if (args.length() > 0) {
            jsstr = args.getString(0);
        } else {
            jsstr = null;
        }

        if (action.equals("scanopen")) {
            Intent intent = new Intent();
            intent.setClass(cordova.getActivity(), NfcScanActivity.class);
            intent.putExtra("jsstr", jsstr);
            // Passing this plugin lets Cordova route the started activity's result back to
            // onActivityResult below.
            cordova.startActivityForResult(this, intent, 10000);
            Log.i("NFC", "-------------------scanopen");

        } else if (action.equals("scanupdate")) {
            Intent intent = new Intent();
            intent.setClass(cordova.getActivity(), NfcWriteTextActivity.class);
            intent.putExtra("billno", jsstr);
            cordova.startActivityForResult(this, intent, 10000);
            Log.i("NFC", "-------------------scanupdate");
        } else if (action.equals("scanclose")) {
            Log.i("NFC", "-------------------scanclose");
        } else {
            cbctext.error("未找到方法");
        }

        return true;
    }

    @Override
    public void onDestroy() {
        if (mAdapter != null) {
            if (!mAdapter.isEnabled()) {
                Log.i("NFC", "请在系统设置中先启用NFC功能！");
            }
            mAdapter.enableForegroundDispatch(cordova.getActivity(), mPendingIntent, null, null);
            super.onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The check uses the result code, not the request code, so the launched activities must
        // finish with result code 10000 for the caller to hear back.
        if (resultCode == 10000) {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("content", intent.getStringExtra("content"));
                jobj.put("nfcid", intent.getStringExtra("nfcid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If put throws a JSONException, the object is left partly filled, but success is
            // still sent.
            cbctext.success(jobj);
        }
    }

}
