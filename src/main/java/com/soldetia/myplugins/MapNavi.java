/*
 * A Cordova plugin that hands driving directions to an external map app. execute routes each of
 * three action names to a method that takes longitude, latitude and destination name from args 0
 * to 2. Each method checks that its target app is installed, then starts it by URI or through
 * AppQQMapUtil, or shows a short toast instead. No branch completes the callback, and execute
 * returns false only for unknown actions.
 */
package com.soldetia.myplugins;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.net.URISyntaxException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class MapNavi extends CordovaPlugin {
	public CordovaPlugin cordovaPlugin;
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		this.cordovaPlugin = this;
		// args must hold at least three entries; otherwise getString throws JSONException out of
		// execute.
		if ("openBaiDuNavi".equals(action)) {
			openBaiDuNavi(args.getString(0),args.getString(1),args.getString(2));
		} else if ("openGaoDeNavi".equals(action)) {
			openGaoDeNavi(args.getString(0),args.getString(1),args.getString(2));
		}else if("openTencentNavi".equals(action)){
			openTencentNavi(args.getString(0),args.getString(1),args.getString(2));
		}else{
			return false;
		}
		return true;
	}

	public void  openBaiDuNavi(String lon, String lat,String desname){
		 Intent intent = new Intent();
        // The URI lists latitude before longitude ("latlng:lat,lon") though the parameters arrive
        // longitude first; only the name is URI-encoded, so the coordinates must already be plain
        // numbers.
        intent.setData(Uri.parse("baidumap://map/direction?origin="+"\u6211\u7684\u4f4d\u7f6e"+"&destination=name:"+Uri.encode(desname)+ "|latlng:"+lat+","+lon+"&mode=driving"));		 
			if(isInstalled("com.baidu.BaiduMap")){
				cordova.getActivity().startActivity(intent);	
			}else{
				Toast.makeText(cordova.getActivity(), "\u5c1a\u672a\u5b89\u88c5\u767e\u5ea6\u5730\u56fe,\u8bf7\u5148\u4e0b\u8f7d\u5b89\u88c5", Toast.LENGTH_SHORT).show();
			}		
	}

	public void  openGaoDeNavi(String lon, String lat,String desname){
		try {
			// Intent.getIntent parses the URI string and throws URISyntaxException on malformed
			// input, which is only printed here; dlat and dlon carry the coordinates separately.
			Intent intent = Intent.getIntent("androidamap://route?sourceApplication=softname&sname="+"\u6211\u7684\u4f4d\u7f6e"+"&dlat="+lat+"&dlon="+lon+"&dname="+Uri.encode(desname)+"&dev=0&m=0&t=2");
			if(isInstalled("com.autonavi.minimap")){
				cordova.getActivity().startActivity(intent);	
			}else{
				Toast.makeText(cordova.getActivity(), "\u5c1a\u672a\u5b89\u88c5\u9ad8\u5fb7\u5730\u56fe,\u8bf7\u5148\u4e0b\u8f7d\u5b89\u88c5", Toast.LENGTH_SHORT).show();
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	public void openTencentNavi(String lon, String lat,String desname){
		if(AppQQMapUtil.isInstalled(cordova.getActivity())){
			// Passes the name already URI-encoded and the coordinates as "lat,lon"; the last
			// argument is this app's label from getAppName, which may be null.
			AppQQMapUtil.invokeNavi(cordova.getActivity(), "drive",null,null,null,Uri.encode(desname),lat+","+lon,null,getAppName(cordova.getActivity()));
		}else{
			Toast.makeText(cordova.getActivity(), "\u5c1a\u672a\u5b89\u88c5\u817e\u8baf\u5730\u56fe,\u8bf7\u5148\u4e0b\u8f7d\u5b89\u88c5", Toast.LENGTH_SHORT).show();
		}				
	}		
		
		/**
		 * Builds the same directions URI and install check as openBaiDuNavi.
		 */
		private void  open(String lon, String lat,String desname){
		 Intent intent = new Intent();
        intent.setData(Uri.parse("baidumap://map/direction?origin="+"\u6211\u7684\u4f4d\u7f6e"+"&destination=name:"+Uri.encode(desname)+ "|latlng:"+lat+","+lon+"&mode=driving"));
		 
			if(isInstalled("com.baidu.BaiduMap")){
				cordova.getActivity().startActivity(intent);	
			}else{
				Toast.makeText(cordova.getActivity(), "\u5c1a\u672a\u5b89\u88c5\u767e\u5ea6\u5730\u56fe,\u8bf7\u5148\u4e0b\u8f7d\u5b89\u88c5", Toast.LENGTH_SHORT).show();
			}
	}
	
	/**
	 * Any installed package with this name counts; getPackageInfo throws NameNotFoundException
	 * when it is absent.
	 */
	private boolean isInstalled(String packageName) {
		try {
			cordova.getActivity().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	public String getAppName(Context ctx){
		
		String appName = null;
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
			// Reads the label resource id from the application info; a label given as a literal
			// string has labelRes 0, getString then throws, and null is returned.
			int labelRes = packageInfo.applicationInfo.labelRes;
			appName = ctx.getResources().getString(labelRes);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return appName;
	}

}
