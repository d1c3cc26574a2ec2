/*
 * Receives barcodes from a scanner service broadcast and runs a page script with each one. The
 * first execute call registers a receiver at top priority and switches the service to broadcast
 * output. scanopen sets that mode again and sends a start-scan broadcast; scanclose switches
 * output to focus mode. Each received value is escaped and put in place of [val] in the script
 * from the latest call, and onDestroy unregisters the receiver.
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

public class SeuicPDA extends CordovaPlugin {
	    private CallbackContext cbctext;
	    public static final String SCANACTION="com.android.server.scannerservice.broadcast";
	    /**
	     * Makes registerReceiver run only once per instance; onDestroy unregisters that single
	     * registration.
	     */
	    private int regflg=0;
	    /**
	     * Replaced by every call, scanclose included, so later scans use the first argument of the
	     * latest call.
	     */
	    private String jsstr;
	    @Override
	    public boolean execute(String action,JSONArray args, CallbackContext callbackContext) throws JSONException {
	        cbctext = callbackContext;
	        if (args.length() > 0)
	        {
	            jsstr=args.getString(0);
	        }else{
	            jsstr=null;
	        }
	        if(regflg==0)
            {
                IntentFilter filter = new IntentFilter(SCANACTION);
                // The highest priority asks the system to deliver ordered broadcasts of this
                // action to this receiver before others.
                filter.setPriority(Integer.MAX_VALUE);
                cordova.getActivity().registerReceiver(scanReceiver, filter);
                setBCKey("BROADCAST");
                regflg=1;
            }
	        if(action.equals("scanopen")) {
	            // The mode is set on every open because scanclose may have switched it to FOCUS in
	            // between.
	            setBCKey("BROADCAST");
	            Intent intent = new Intent("com.scan.onStartScan");
	            cordova.getActivity().sendBroadcast(intent);

	        } else if(action.equals("scanclose")) {
                setBCKey("FOCUS");
                Log.i("ssss", "22222222222222");
	        }else{
	            cbctext.error("未找到方法");
	        }

	        return true;
	    }

	    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
                try {
                    String val = intent.getStringExtra("scannerdata");
                    Log.i("ssss", val);
                    if (jsstr != null) {
                        // A missing scannerdata extra makes escapeJs return null and replace
                        // throw; the catch below reports that through the latest callback.
                        webView.loadUrl("javascript:eval(" + jsstr.replace("[val]",escapeJs(val)) + ")");
                    } else {
                        webView.loadUrl("javascript:mylert('未找到回调方法')");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("in", e.toString());
                    cbctext.error(e.toString());
                }
	        }
	    };

    private static String escapeJs(String s) {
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

    /**
     * Sends the given value as the barcode_send_mode extra to the scanner service settings; this
     * class only passes "BROADCAST" or "FOCUS".
     */
    private void setBCKey(String val){
        Intent intent = new Intent("com.android.scanner.service_settings");
        intent.putExtra("barcode_send_mode", val);
        cordova.getActivity().sendBroadcast(intent);
    }
	    // 注销广播
	    @Override
	    public void onDestroy() {
	        cordova.getActivity().unregisterReceiver(scanReceiver);

	        super.onDestroy();
	    }

}
