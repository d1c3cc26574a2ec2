/*
 * Cordova plugin whose "open" action drives a network label printer through TscWifiActivity and
 * answers success for each recognized action. The "open" path reads three string arguments and
 * sends the third as raw command text. It then clears the label, prints one ASCII text line and
 * one GB2312-encoded line, and closes the port. writeDelivery prints a fixed four-line label on a
 * port that is already open, and DOWNLOAD copies the URL in the static path to the file named by
 * dirName.
 */
package com.zalrenor.com;

import android.content.Context;
import android.util.Log;
import android.widget.VideoView;

import com.aruistar.cordova.baidumap.BaiduMapLocation;
import com.example.tscdll.TscWifiActivity;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class HtuploadPlugin extends CordovaPlugin {


	/**
	 * TAG takes the simple name of BaiduMapLocation, so log lines show that class name.
	 */
	private static final String TAG = BaiduMapLocation.class.getSimpleName();
	public static String path = "";
	public static String dirName = "";
	public static CallbackContext cbCtx = null;

	private Context mContext;
	private VideoView videoview;
	public static int viewWidth;
	public static int viewHeight;
	LocationHelper locateHelper;
	private LocationHelper.LocationListener mLocationListener;
	private LocalService myService;


	/**
	 * 对应js中的action&参数
	 * @param action          The action to execute.
	 * @param args            JSONArry of arguments for the plugin.
	 * @param callbackContext The callback id used when calling back into JavaScript.
	 */
	@Override
	public boolean execute(final String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean result = true;
		// The static cbCtx keeps the latest callback for every action, including unknown ones.
		cbCtx = callbackContext;
		if (action.equals("coolMethod")) {

		} else if (action.equals("open")) {

			final   String fxurl  = args.getString(0);
			final   String fxurl1  = args.getString(1);
			final   String fxurl2  = args.getString(2);
			Log.i(TAG,fxurl);
			Log.i(TAG,fxurl1);
			Log.i(TAG,fxurl2);
			TscWifiActivity TscEthernetDll = new TscWifiActivity();
			// Integer.valueOf throws NumberFormatException on a non-integer second argument,
			// before anything reaches the printer.
			int number=Integer.valueOf(fxurl1).intValue();

			String text="简体乱码";

			// The 1024-byte array survives only if GB2312 encoding fails; otherwise it is replaced
			// by the encoded text.
			byte[] textBytes=new byte[1024];

			try {
				textBytes= text.getBytes("GB2312");
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			}

			TscEthernetDll.openport("192.168.0.222",9100);
			// The caller's third argument is sent verbatim, ahead of CLS.
			TscEthernetDll.sendcommand(fxurl2);

			TscEthernetDll.sendcommand("CLS\n");
			TscEthernetDll.sendcommand("TEXT 1,1,\"3\",0,5,5,\"aaaaaa\"\n");
			// The TEXT command is split over three sends so that its quoted content can go as
			// GB2312 bytes; the closing quote and newline end the command.
			TscEthernetDll.sendcommand("TEXT 100,100,\"FONT001\",0,5,5,\"");
			TscEthernetDll.sendcommand(textBytes);
			TscEthernetDll.sendcommand("\"\n");
			TscEthernetDll.sendcommand("PRINT 1\n");
			TscEthernetDll.clearbuffer();
			TscEthernetDll.closeport();
		} else if (action.equals("openWithLatLng")) {


		} else {
			result = false;
		}
		// Success carries no payload, and the empty branches succeed too. An unknown action
		// returns false, which Cordova reports as an invalid action.
		if (result) {
			callbackContext.success();
		}
		return result;
	}


	/**
	 * Sends four TEXT lines and prints one label; the caller must already have opened the port.
	 */
	public void writeDelivery(TscWifiActivity TscEthernetDll,String msg, int font_size) {
		try {
			// Each line is encoded separately, some as UTF-8 and some as GB2312, so the byte form
			// differs per line; the Chinese font TSS24.BF2 takes GB2312.
			TscEthernetDll.sendcommand("TEXT 260,210,\"TSS24.BF2\",180,1,0,\"示例店 午餐\"\n".getBytes("gb2312"));
			TscEthernetDll.sendcommand("TEXT 220,185,\"5\",180,1,0,\"300 外送\"\n".getBytes("gb2312"));
			TscEthernetDll.sendcommand("TEXT 310,150,\"3\",180,1,0,\"联系人:某某\"\n".getBytes("utf-8"));
			TscEthernetDll.sendcommand("TEXT 310,110,\"TSS24.BF2\",180,1,0,\"电话: 1000000 ****\"\n".getBytes("gb2312"));
			TscEthernetDll.printlabel(1, 1);
			TscEthernetDll.clearbuffer();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}


	}



	/**
	 * Copies in 1024-byte chunks until read returns -1; any failure is only logged.
	 */
	private void DOWNLOAD() {
		try {
			URL url = new URL(path);
			URLConnection conn =url.openConnection();
			InputStream is = conn.getInputStream();
			byte[] bs = new byte[1024];
			int len;
			OutputStream os = new FileOutputStream(dirName);
			while((len = is.read(bs)) != -1){
				os.write(bs,0,len);
			}
			Log.e(TAG, "download-finish");
			os.close();
			is.close();
		} catch (Exception  e) {
			e.printStackTrace();
			Log.e(TAG, "e.getMessage() --- " + e.getMessage());
		}
	}

}
