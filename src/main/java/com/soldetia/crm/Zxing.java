/*
 * Cordova plugin that, for the "scan" action, opens MipcaActivityCapture and answers the
 * JavaScript callback with the "result" string the activity returns. If the camera permission is
 * missing, execute asks for it and returns. The permission result then either re-enters execute,
 * which now launches the scanner, or answers with "error". Only the latest CallbackContext is kept
 * in a field, so every later answer, whether from the permission result or the activity result,
 * goes to the most recent call.
 */
package com.soldetia.crm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;

/**
 * This calls out to the ZXing barcode reader and returns the result.
 */
public class Zxing extends CordovaPlugin
{
    public String callback;
    public CallbackContext callbackContext;
    public CordovaPlugin cordovaPlugin;

    private static final int SCANNIN_GREQUEST_CODE = 1;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContextpar) {
        cordovaPlugin = this;
        callbackContext = callbackContextpar;
        // Any other action does nothing and still returns true, so the caller is never told that
        // the action was unknown.
        if (action.equals("scan")) {
            // The permission request is asynchronous; without the permission the scan activity is
            // launched from onRequestPermissionResult once the user has answered.
            if (!ReqPermission()) {
                return true;
            }
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                Intent intent = new Intent();
                intent.setClass(cordova.getActivity(), MipcaActivityCapture.class);
                // CLEAR_TOP closes the activities above an existing scanner in the task instead of
                // stacking a second scanner.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                cordova.startActivityForResult(cordovaPlugin, intent, SCANNIN_GREQUEST_CODE);
            }
            });
        }
        return true;
    }

    /**
     * 请求相机权限，没有通过的就去请求他
     */
    private boolean ReqPermission() {
        boolean takePicturePermission = PermissionHelper.hasPermission(this, android.Manifest.permission.CAMERA);
        // Request permission from user
        if (!takePicturePermission) {
            PermissionHelper.requestPermission(this, 0, android.Manifest.permission.CAMERA);
        }
        return takePicturePermission;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, since only the camera permission is requested;
        // an empty array counts as refused.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            execute("scan", new JSONArray(), callbackContext);
        } else {
            callbackContext.error("error");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {

            case SCANNIN_GREQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = intent.getExtras();
                    String result = bundle.getString("result");
                    callbackContext.success(result);
                } else {
                    callbackContext.error("error");
                }
                break;
            default:
                callbackContext.error("error");
                break;
        }
    }
}
