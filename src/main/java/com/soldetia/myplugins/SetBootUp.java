/*
 * Stores an on or off auto-start flag under the key autobootup in the private appconfig
 * preferences, and reads it back for getflag.
 */
package com.soldetia.myplugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class SetBootUp extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (action.equals("on")) {
            Context ctx = cordova.getActivity();
            SharedPreferences sp = ctx.getSharedPreferences("appconfig", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("autobootup", "on");
            // commit writes synchronously, so a getflag that follows sees the new value.
            editor.commit();
            Toast ts=Toast.makeText(ctx, "设置开机启动成功!", Toast.LENGTH_SHORT);
            ts.show();
            callbackContext.success(action);
        }else if(action.equals("off")){
            Context ctx = cordova.getActivity();
            SharedPreferences sp = ctx.getSharedPreferences("appconfig", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("autobootup", "off");
            editor.commit();
            callbackContext.success(action);
            Toast ts=Toast.makeText(ctx, "已关闭开机启动!", Toast.LENGTH_SHORT);
            ts.show();
        }else if(action.equals("getflag")){
            Context ctx = cordova.getActivity();
            SharedPreferences sp = ctx.getSharedPreferences("appconfig", Context.MODE_PRIVATE);
            // Returns an empty string when the flag was never set, so callers must treat "" as
            // neither on nor off.
            String ifbootup=sp.getString("autobootup","");
            callbackContext.success(ifbootup);
        }
        // Unknown actions also return true but call no callback, so the caller's handlers never
        // fire.
        return true;
    }
}
