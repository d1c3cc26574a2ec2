/*
 * Cordova plugin that connects page JavaScript to a barcode scanner controlled through Android
 * broadcasts. Each execute call stores the callback context and the first argument as a JavaScript
 * template. On the first call only, it registers the result receiver, and then it sends the
 * configuration or start broadcast that the action name selects. The receiver puts the scanned
 * text in place of [val] in the template and runs it in the WebView. onDestroy unregisters the
 * receiver and sends a power-off broadcast.
 */
package com.soldetia.myplugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;
import android.util.Log;
import android.widget.EditText;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SpeePDA extends CordovaPlugin {
	private EditText mReception;
	private CallbackContext cbctext;
	private String jsstr;
	private String  RECE_DATA_ACTION = "com.se4500.onDecodeComplete";
	private String  START_SCAN_ACTION = "com.geomobile.se4500barcode";
	private int regflg = 0;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		cbctext = callbackContext;

		// A call without arguments clears the template, so the next scan shows the fallback alert
		// instead of running an earlier callback.
		if(args.length()>0){
			jsstr = args.getString(0);
		}else{
			jsstr=null;
		}
		// regflg makes registration and the scan-mode broadcast happen only on the first execute,
		// whatever its action.
		if(regflg == 0){
			IntentFilter filter2 = new IntentFilter(RECE_DATA_ACTION);
			//注册广播接收
			cordova.getActivity().registerReceiver(mSamDataReceiver, filter2);
			cordova.getActivity().sendBroadcast(new Intent("ACTION_BAR_SCANCFG").putExtra("EXTRA_SCAN_MODE", 3));
			regflg = 1;
		}
		if(action.equals("scanopen")){
			//开启扫描模块
			SystemProperties.set("persist.sys.scanstopimme", "false");
			Intent intent = new Intent();
			intent.setAction(START_SCAN_ACTION);
			cordova.getActivity().sendBroadcast(intent);
		}else if(action.equals("scanclose")){
			//关闭扫描模块
			Intent intent2 = new Intent("ACTION_BAR_SCANCFG");
			intent2.putExtra("EXTRA_SCAN_POWER", 0);
			cordova.getActivity().sendBroadcast(intent2);
		}else if(action.equals("trigmode")) {
			// trigmode and autoent read the first argument as an integer; with no argument jsstr
			// is null and parseInt throws NumberFormatException.
			int trig_mode = Integer.parseInt(jsstr);
			Intent intent2 = new Intent("ACTION_BAR_SCANCFG");
			intent2.putExtra("EXTRA_TRIG_MODE", trig_mode);
			cordova.getActivity().sendBroadcast(intent2);
		}else if(action.equals("autoent")){
			int auto_en = Integer.parseInt(jsstr);
			Intent i = new Intent("ACTION_BAR_SCANCFG");
			i.putExtra("EXTRA_SCAN_AUTOENT", auto_en);
			cordova.getActivity().sendBroadcast(i);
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
			if (action.equals(RECE_DATA_ACTION)) {
				String values = intent.getStringExtra("se4500");
				try {
					if(jsstr != null){
						// replace returns a new string, so the stored template keeps its [val]
						// placeholder for later scans.
						webView.loadUrl("javascript:eval(" + jsstr.replace("[val]",NewLandPDA.escapeJs(values)) + ")");
					}else{
						webView.loadUrl("javascript:mylert('未找到回调方法')");
					}
					Log.v("values", values);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("in", e.toString());
					cbctext.error(e.toString());
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		cordova.getActivity().unregisterReceiver(mSamDataReceiver);
		cordova.getActivity().sendBroadcast(new Intent("com.android.server.scannerservice.onoff").putExtra("scanneronoff", 0));
		super.onDestroy();
	}
}
