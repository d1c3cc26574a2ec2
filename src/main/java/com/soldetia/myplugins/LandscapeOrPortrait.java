/*
 * A Cordova plugin that sets the activity's requested orientation by action name: "hp" gives
 * landscape, "sp" portrait, and "mr" or any other name the user's preference.
 */
package com.soldetia.myplugins;

import android.content.pm.ActivityInfo;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class LandscapeOrPortrait extends CordovaPlugin {
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)  throws JSONException  {
		
				if(action.equals("hp")){
					// Landscape is requested only when not already set; every branch answers "ok"
					// and execute always returns true, so unknown actions never fail.
					if(cordova.getActivity().getRequestedOrientation() !=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
						cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	
					}
					callbackContext.success("ok");
				}
				else if (action.equals("sp")){
					cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					callbackContext.success("ok");
				}
				else if (action.equals("mr")){
					cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					callbackContext.success("ok");
				} 
				else{
					cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					callbackContext.success("ok");
				}    		 
    		 return true;
		} 
}
