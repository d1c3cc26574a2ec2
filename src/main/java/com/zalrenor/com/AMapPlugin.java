package com.zalrenor.com;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the map picker activity and returns the chosen location to JavaScript.
 */
public class AMapPlugin extends CordovaPlugin {
	/**
	 * Holds the callback of the latest open call; onActivityResult replies through this field. A
	 * newer open cancels the pick still open, and that cancel is answered before the field is
	 * replaced.
	 */
	private CallbackContext cbc;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean result = true;
		if (action.equals("coolMethod")) {
			String message = args.getString(0);
			this.coolMethod(message, callbackContext);
		} else if (action.equals("open")) {

			Intent it = new Intent();
			it.setClass(cordova.getActivity(), AMapPluginActivity.class);
			// Type 0 opens at a fixed default point; openWithLatLng sends type 1 with the caller's
			// point and coordinate type.
			it.putExtra("type", 0);
			it.putExtra("latlng", "22.511663,114.042509");
			it.putExtra("latlngtype", "baidu");
			// Passing this plugin routes the activity's result back to onActivityResult here.
			cordova.startActivityForResult(this, it, 10000);
			cbc = callbackContext;
		} else if (action.equals("openWithLatLng")) {
			String latlng = args.getString(0);
			String latlngtype = args.getString(1);
			Intent it = new Intent();
			it.setClass(cordova.getActivity(), AMapPluginActivity.class);
			it.putExtra("type", 1);
			it.putExtra("latlng", latlng);
			it.putExtra("latlngtype", latlngtype);
			cordova.startActivityForResult(this, it, 10000);
			cbc = callbackContext;
		} else {
			// False tells Cordova the action is unknown.
			result = false;
		}
		return result;
	}
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Result code 10000 carries the picked place; any other result (back, cancel) answers an
		// error.
		if(resultCode == 10000){
			String value = intent.getStringExtra("value");
			JSONObject jobj=new JSONObject();
			// Android's JSONObject.put drops the key when the value is null, so missing extras are
			// absent from the reply rather than null.
			try {
				//LatLng,title,provincename,cityname,adname,snippet,getndoordata

				jobj.put("LatLng", intent.getStringExtra("LatLng"));
				jobj.put("title", intent.getStringExtra("title"));
				jobj.put("provincename", intent.getStringExtra("provincename"));
				jobj.put("cityname", intent.getStringExtra("cityname"));
				jobj.put("adname", intent.getStringExtra("adname"));
				jobj.put("snippet", intent.getStringExtra("snippet"));
				jobj.put("getndoordata", intent.getStringExtra("getndoordata"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.cbc.success(jobj);
		} else {
			this.cbc.error("未选择位置");
		}
	}
	/**
	 * Echoes the message back, or reports an error if it is empty.
	 */
	private void coolMethod(String message, CallbackContext callbackContext) {
		if (message != null && message.length() > 0) {
			callbackContext.success(message);
		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}
	}
}
