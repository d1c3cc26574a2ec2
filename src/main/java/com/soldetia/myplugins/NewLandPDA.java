/*
 * Drives a scanner through broadcast intents and feeds each decoded barcode back into the page as
 * JavaScript. The first execute call of any action registers the result receiver and sends a
 * one-time configuration broadcast. After that, every call maps its action to one configuration or
 * trigger broadcast. The receiver runs the script string from the most recent call, with [val]
 * replaced by the escaped barcode, and onDestroy unregisters the receiver and sends a power-off
 * broadcast.
 */
package com.soldetia.myplugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class NewLandPDA extends CordovaPlugin {
    private CallbackContext cbctext;
    public static final String SCN_CUST_ACTION_SCODE = "nlscan.action.SCANNER_RESULT";
    /**
     * Set to 1 after the first execute so the receiver is registered only once per plugin
     * instance; onDestroy unregisters that single registration.
     */
    private int regflg=0;
    /**
     * Overwritten by every execute call with its first argument or null, so later scans use the
     * first argument of the latest call of any action, including the numeric argument of trigmode
     * or autoent.
     */
    private String jsstr;
    @Override
    public boolean execute(String action,JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Kept so the receiver can report errors to the latest caller; this class only ever calls
        // error on it, never success.
        cbctext = callbackContext;
        if (args.length() > 0)
        {
            jsstr=args.getString(0);
        }else{
            jsstr=null;
        }
        if(regflg==0)
        {
            IntentFilter intentFilter = new IntentFilter(SCN_CUST_ACTION_SCODE);
            cordova.getActivity().registerReceiver(mSamDataReceiver, intentFilter);
            cordova.getActivity().sendBroadcast(new Intent("ACTION_BAR_SCANCFG").putExtra("EXTRA_SCAN_MODE", 3));
            regflg=1;
        }
        if(action.equals("scanopen")) {
            Intent intent = new Intent("nlscan.action.SCANNER_TRIG"); // 开始扫描
            // 设置超时时间
            intent.putExtra("SCAN_TIMEOUT", 4);
            // 打开扫描头电源
            intent.putExtra("EXTRA_SCAN_POWER", 1);
            // 发送广播
            cordova.getActivity().sendBroadcast(intent);
        } else if(action.equals("scanclose")) {
            Intent intent = new Intent("ACTION_BAR_SCANCFG"); // 关闭扫码
            // 关闭扫描头电源
            intent.putExtra("EXTRA_SCAN_POWER", 0);
            // 发送广播
            cordova.getActivity().sendBroadcast(intent);
        } else if(action.equals("trigmode")) {
            // jsstr doubles as the numeric setting here; a missing or non-numeric argument makes
            // parseInt throw NumberFormatException out of execute before any broadcast is sent.
            int trigmode = Integer.parseInt(jsstr);
            Intent intent = new Intent("ACTION_BAR_SCANCFG"); // 设置触发模式
            // 设置触发模式
            intent.putExtra("EXTRA_TRIG_MODE", trigmode);
            // 发送广播
            cordova.getActivity().sendBroadcast(intent);
        } else if(action.equals("autoent")) {
            int eol = Integer.parseInt(jsstr);
            Intent intent = new Intent("ACTION_BAR_SCANCFG"); // 设置换行
            // 设置换行
            intent.putExtra("EXTRA_SCAN_AUTOENT", eol);
            // 发送广播
            cordova.getActivity().sendBroadcast(intent);
        }else{
            // Unknown actions still return true, so the caller gets only this error callback and
            // not Cordova's invalid-action handling.
            cbctext.error("未找到方法");
        }

        return true;
    }


    private BroadcastReceiver mSamDataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String val="";
            String scanResult_1 = intent.getStringExtra("SCAN_BARCODE1");
            String scanResult_2 = intent.getStringExtra("SCAN_BARCODE2");
            int scanResult_type = intent.getIntExtra("SCAN_BARCODE_TYPE", -1);
            String scanStatus = intent.getStringExtra("SCAN_STATE");
            // Only a SCAN_STATE of "ok" leads to a callback; any other state, or none, is ignored
            // without a report.
            boolean status = "ok".equals(scanStatus);
            try {
                if(status) {
                    val=scanResult_1;
                    if(jsstr!=null) {
                        // The barcode is escaped before substitution so quotes, backslashes and
                        // line breaks stay inside a quoted [val]; for example ab'c becomes ab\'c.
                        webView.loadUrl("javascript:eval(" + jsstr.replace("[val]",escapeJs(val)) + ")");
                    }else{
                        webView.loadUrl("javascript:mylert('未找到回调方法')");
                    }
                    Log.v("values",val);
                }

            }catch (Exception e)
            {
                e.printStackTrace();
                Log.e("in",e.toString());
                // This also catches the NullPointerException from replace when SCAN_BARCODE1 is
                // absent, since escapeJs then returns null.
                cbctext.error(e.toString());
            }
        }
    };

    static String escapeJs(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    // 注销广播并关闭扫描头
    @Override
    public void onDestroy() {
        cordova.getActivity().unregisterReceiver(mSamDataReceiver);

        // Sent together with the unregister so that the scanner service is also switched off when
        // the plugin is destroyed.
        Intent intent = new Intent("com.android.server.scannerservice.onoff");
        intent.putExtra("scanneronoff", 0);
        cordova.getActivity().sendBroadcast(intent);

        super.onDestroy();
    }

}
