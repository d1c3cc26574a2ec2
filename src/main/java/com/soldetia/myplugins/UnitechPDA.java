/*
 * Cordova plugin that drives a scan service over broadcasts and sends decoded text to the WebView.
 * The first execute sends a start broadcast to the service. scanopen turns off the scan2key
 * setting, registers the data receiver for four result actions and fires a software trigger. The
 * receiver handles only the text action: it fills [val] in the stored template and evaluates the
 * result. onDestroy allows for a receiver that was never registered before it sends the power-off
 * broadcast.
 */
package com.soldetia.myplugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class UnitechPDA extends CordovaPlugin {
    // Action Name
    public static final String INIT_INTENT = "unitech.scanservice.init";
    public static final String SCAN2KEY_SETTING = "unitech.scanservice.scan2key_setting";

    static final String ACTION_RECEIVE_DATA = "unitech.scanservice.data";
    static final String ACTION_RECEIVE_DATABYTES = "unitech.scanservice.databyte";
    static final String ACTION_RECEIVE_DATALENGTH = "unitech.scanservice.datalength";
    static final String ACTION_RECEIVE_DATATYPE = "unitech.scanservice.datatype";

    private CallbackContext cbctext;
    private int regflg = 0;
    private String jsstr;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        cbctext = callbackContext;

        // Each call replaces the template, and a call without arguments, including scanclose,
        // clears it, so later scans show the fallback alert.
        if(args.length()>0){
            jsstr = args.getString(0);
        }else{
            jsstr=null;
        }

        // The start broadcast goes out only on the first execute; if sending fails, the error is
        // printed and the flag is still set, so the broadcast is not sent again.
        if(regflg == 0){
            try {
                Intent intent = new Intent().setAction("unitech.scanservice.start");
                cordova.getActivity().sendBroadcast(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
            regflg = 1;
        }

        if(action.equals("scanopen")){
            Intent intent2 = new Intent();
            intent2.setAction(SCAN2KEY_SETTING);
            intent2.putExtra("scan2key", false);
            cordova.getActivity().sendBroadcast(intent2);

            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_RECEIVE_DATA);
            filter.addAction(ACTION_RECEIVE_DATABYTES);
            filter.addAction(ACTION_RECEIVE_DATALENGTH);
            filter.addAction(ACTION_RECEIVE_DATATYPE);
            // Registration happens on every scanopen, not only once. The filter also lists the
            // byte, length and type actions, but onReceive acts only on ACTION_RECEIVE_DATA.
            cordova.getActivity().registerReceiver(mSamDataReceiver, filter);

            //开启扫描模块
            Intent intent = new Intent("unitech.scanservice.software_scankey");
            intent.putExtra("scan", true);
            cordova.getActivity().sendBroadcast(intent);
        }else if(action.equals("scanclose")){
            //关闭时不发送任何命令
        }else{
            //未找到方法
            cbctext.error("未找到方法");
        }
        return true;
    }

    // 返回扫描结果
    private BroadcastReceiver mSamDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            // Broadcasts without extras are dropped before their action is checked.
            if(bundle != null){
                if (action.equals(ACTION_RECEIVE_DATA)) {
                    String values = bundle.getString("text");

                    if(jsstr != null){
                        webView.loadUrl("javascript:eval(" + jsstr.replace("[val]",NewLandPDA.escapeJs(values)) + ")");
                    }else{
                        webView.loadUrl("javascript:mylert('未找到回调方法')");
                    }
                    Log.v("values", values);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        try {
            cordova.getActivity().unregisterReceiver(mSamDataReceiver);
        } catch (IllegalArgumentException e) {
            // scanopen 未调用过，广播未注册
        }
        cordova.getActivity().sendBroadcast(new Intent("com.android.server.scannerservice.onoff").putExtra("scanneronoff", 0));  // 关灯断电
        super.onDestroy();
    }
}
