/*
 * Cordova plugin that powers and triggers a scanner service through broadcasts and returns decoded
 * barcodes to the WebView. The first execute registers the result receiver and powers the scanner
 * on. Each action then sends the matching power, trigger-down or trigger-up broadcast. The first
 * argument of any call replaces the stored JavaScript template. The receiver passes both the
 * filled-in template and the escaped scan value to the page's doscaneval function, and onDestroy
 * unregisters the receiver and powers the scanner off.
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

public class SupoinPDA extends CordovaPlugin {
	private int regflg = 0;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        cbctext = callbackContext;
		// With no else branch, a call without arguments, such as scanclose, leaves the earlier
		// template in place.
		if(args.length()>0){
			jsstr = args.getString(0);
		}
		if(regflg == 0) {
            IntentFilter filter = new IntentFilter(SCN_CUST_ACTION_SCODE);  // 注册广播,扫描结果返回在该广播中
            cordova.getActivity().registerReceiver(mSamDataReceiver, filter);
            cordova.getActivity().sendBroadcast(new Intent("com.android.server.scannerservice.onoff").putExtra("scanneronoff", 1)); // 开启扫描模块
			regflg = 1;
		}
		if(action.equals("scanopen")){
			// 开启扫描模块
			cordova.getActivity().sendBroadcast(new Intent("com.android.server.scannerservice.onoff").putExtra("scanneronoff", 1));
		}else if(action.equals("scanclose")){
			// 关闭扫描模块
			cordova.getActivity().sendBroadcast(new Intent("com.android.server.scannerservice.onoff").putExtra("scanneronoff", 0));
		}else if(action.equals("scanstart")){
			// 以软件触发的方式触发开始扫描
			Intent scannerIntent = new Intent(SCN_CUST_ACTION_START);
			cordova.getActivity().sendBroadcast(scannerIntent);
		}else if(action.equals("scancancel")){
			//取消扫描
			Intent scannerIntent = new Intent(SCN_CUST_ACTION_CANCEL);
			cordova.getActivity().sendBroadcast(scannerIntent);
		}else if(action.equals("jsCallBack")){
			//js回调方法,扫描结果可通过该方法返回JS，主要传入[val]参数，扫描后系统会自动用扫描结果替换[val]来执行js算法
		}
		return true;
	}

    private static final String SCANNER_CTRL_FILE = "/sys/devices/platform/scan_se955/se955_state";
    public static final String SCN_CUST_EX_SCODE = "scannerdata";  // 扫描结果的数据键
    public static final String SCN_CUST_ACTION_SCODE = "com.android.server.scannerservice.broadcast";  //扫描结果通过该广播返回
    public static final String SCN_CUST_ACTION_START = "android.intent.action.SCANNER_BUTTON_DOWN";  //开始扫描
    public static final String SCN_CUST_ACTION_CANCEL = "android.intent.action.SCANNER_BUTTON_UP"; // 取消扫描
	private CallbackContext cbctext;
	private String jsstr = null;

	private BroadcastReceiver mSamDataReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(SCN_CUST_ACTION_SCODE)){
				try {
					// getStringExtra returns null when the key is missing, and toString then
					// throws; the catch block reports the error through the most recently stored
					// callback context.
					String values = intent.getStringExtra(SCN_CUST_EX_SCODE).toString();
					String values2 = NewLandPDA.escapeJs(new String(values.getBytes(), "UTF-8"));//扫描内容,[val]
					// the stored callback keeps its [val] for the next scan
					String js = jsstr == null ? null : jsstr.replace("[val]",values2);
					// The filled template is spliced in as a JavaScript expression, so it is
					// evaluated before doscaneval runs; e.g. template show('[val]') with scan 123
					// yields doscaneval(show('123'),'123'), and with no template the first
					// argument is the literal null.
					webView.loadUrl("javascript:doscaneval(" + js + ",'"+ values2 +"')");
					Log.v("values", values2);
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
        cordova.getActivity().sendBroadcast(new Intent("com.android.server.scannerservice.onoff").putExtra("scanneronoff", 0));  // 关灯断电
        super.onDestroy();
	}
}
