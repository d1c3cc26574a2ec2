/*
 * Cordova plugin that runs a ScanManager-controlled scanner and, in broadcast output mode, returns
 * decoded barcodes to the WebView. Every execute call and every resume reopens the scanner, stops
 * decoding and reloads the beep sound before acting. start and close switch decoding on and off in
 * output mode 1. scan and jsCallBack register the receiver for the configured broadcast action and
 * switch to output mode 0, and scan also starts decoding. pause and destroy stop decoding and
 * unregister the receiver.
 */
package com.soldetia.myplugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class UrovoPDA extends CordovaPlugin {

	private ScanManager mScanManager = new ScanManager();
	private SoundPool soundpool = null;
	private int soundid;
	private String barcodeStr;
	private boolean isScaning = false;
	private static final String SCAN_ACTION = "android.intent.ACTION_DECODE_DATA";//default action
	private CallbackContext callbackContext;//回调
	private String actionstr = null;
	private String jsstr;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if(args.length()>0){
			jsstr = args.getString(0);
		};
		initScan();
		if("start".equals(action)){//开扫
			mScanManager.switchOutputMode( 1);
			mScanManager.startDecode();
			callbackContext.success("打开了扫描枪");
		}else if("close".equals(action)){//关闭
			mScanManager.switchOutputMode( 1);
			mScanManager.stopDecode();
			// close answers through the error callback, so page code receives its message on the
			// failure path.
			callbackContext.error("关闭了扫描枪");
		}else if("scan".equals(action)){//开启扫描回调
			IntentFilter filter = new IntentFilter();

			// The receiver's action is the first value returned for these parameter ids when it is
			// non-empty; a null or empty value falls back to SCAN_ACTION.
			String[] value_buf = mScanManager.getParameterString(new int[] { 200000, 200002 });
			if (value_buf != null && value_buf[0] != null && !("").equals(value_buf[0])) {
				filter.addAction(value_buf[0]);
			} else {
				filter.addAction(SCAN_ACTION);
			}

			cordova.getActivity().registerReceiver(mScanReceiver, filter);
			mScanManager.switchOutputMode(0);
			mScanManager.startDecode();
			actionstr = "scan";
		}else if("jsCallBack".equals(action)){
			IntentFilter filter = new IntentFilter();
			String[] value_buf = mScanManager.getParameterString(new int[] { 200000, 200002 });
			if (value_buf != null && value_buf[0] != null && !("").equals(value_buf[0])) {
				filter.addAction(value_buf[0]);
			} else {
				filter.addAction(SCAN_ACTION);
			}
			cordova.getActivity().registerReceiver(mScanReceiver, filter);
			actionstr = "jsCallBack";
			mScanManager.switchOutputMode(0);
		}else{
			callbackContext.error("未找到要执行的方法");
		}
		return true;
	}

	private void initScan() {
		mScanManager.openScanner();// 初始化模块
		mScanManager.stopDecode();// 	停止扫描
		try{
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		soundpool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
		soundid = soundpool.load("/etc/Scan_new.ogg", 1);
	}

	private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {


		@Override
		public void onReceive(Context context, Intent intent) {
			isScaning = false;
			soundpool.play(soundid, 1, 1, 0, 0, 1);

			byte[] barcode = intent.getByteArrayExtra("barcode");
			int barocodelen = intent.getIntExtra("length", 0);
			byte temp = intent.getByteExtra("barcodeType", (byte) 0);
			android.util.Log.i("debug", "----code  type--" + temp);
			// A missing length extra defaults to 0 and gives an empty string; the bytes are
			// decoded with the platform default charset.
			barcodeStr = new String(barcode, 0, barocodelen);
			Log.v("扫码结果为:",barcodeStr);
			// actionstr stays null until scan or jsCallBack has run, so broadcasts that arrive
			// after onResume alone only beep and log.
			if(actionstr != null){
				try {
					barcodeStr = new String(barcodeStr.getBytes(), "UTF-8");
					// URL encoding turns a scan of A B into A+B, and that encoded form both fills
					// [val] and becomes doscaneval's second argument.
					barcodeStr = URLEncoder.encode(barcodeStr,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				if(jsstr != null){
					jsstr = jsstr.replace("[val]",barcodeStr);
					// Double quotes become single quotes because the template is placed inside a
					// double-quoted JavaScript string.
					jsstr = jsstr.replace("\"", "'");
				}
				webView.loadUrl("javascript:doscaneval(\"" + jsstr + "\",'"+ barcodeStr +"')");
				if(jsstr != null){
					// Putting [val] back in place of the value restores the template for the next
					// scan; e.g. f('[val]') with scan 123 sends f('123'), then becomes f('[val]')
					// again.
					jsstr = jsstr.replace(barcodeStr, "[val]");
				}
			}
		}

	};

	@Override
	public void onResume(boolean multitasking) {
		initScan();
		IntentFilter filter = new IntentFilter();
		String[] value_buf = mScanManager.getParameterString(new int[] { 200000, 200002 });
		if (value_buf != null && value_buf[0] != null && !("").equals(value_buf[0])) {
			filter.addAction(value_buf[0]);
		} else {
			filter.addAction(SCAN_ACTION);
		}
		cordova.getActivity().registerReceiver(mScanReceiver, filter);
	}

	@Override
	public void onPause(boolean multitasking) {
		if (mScanManager != null) {
			mScanManager.stopDecode();
			isScaning = false;
		}
		try {
			cordova.getActivity().unregisterReceiver(mScanReceiver);
		} catch (IllegalArgumentException e) {
			// 广播未注册（未调用 scan/jsCallBack，或暂停时已注销）
		}
	}

	@Override
	public void onDestroy() {
		if (mScanManager != null) {
			mScanManager.stopDecode();
			isScaning = false;
		}
		try {
			cordova.getActivity().unregisterReceiver(mScanReceiver);
		} catch (IllegalArgumentException e) {
			// 广播未注册（未调用 scan/jsCallBack，或暂停时已注销）
		}
		super.onDestroy();
	}
}
