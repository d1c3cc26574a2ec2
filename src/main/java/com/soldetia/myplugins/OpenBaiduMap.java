/*
 * Starts OpenBaiduNavigation with up to three string arguments so it can launch route guidance;
 * open is the only action handled.
 */
package com.soldetia.myplugins;

import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class OpenBaiduMap extends CordovaPlugin {
    private CallbackContext callbackContext;
    public CordovaPlugin cordovaPlugin;


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.i("是否进入了","是进入了 openbaidumap");
        this.cordovaPlugin = this;
        if ("open".equals(action)) {
            open(args, callbackContext);
            return true;
        }else{
            Log.i("123", cordova.getActivity().toString());
            // Returning false makes Cordova report the action as invalid to the caller.
            return false;
        }
    }

        private void open(JSONArray args,CallbackContext callbackContext) {
            try {
                Intent intent=new Intent();
                // Has three slots: origin, destination and title. A fourth argument throws
                // ArrayIndexOutOfBoundsException, which the catch turns into an error callback.
                // Fewer than three leave null entries.
                String[] arr=new String[3];
                for(int i=0;i<args.length();i++)
                {
                    arr[i]=args.getString(i);
                }
                intent.putExtra("args", arr);
                //切换到OpenBaiduNavigation类中
                intent.setClass(cordova.getActivity(), OpenBaiduNavigation.class);
                //启动OpenBaiduNavigation
                cordova.startActivityForResult(this.cordovaPlugin, intent, 1);
            } catch (Exception e) {
                Log.i("启动地图错误信息", "打开百度地图错误:" + e.getMessage().toString());
                callbackContext.error("打开百度地图错误:" + e.getMessage());
            }
        }
    }
