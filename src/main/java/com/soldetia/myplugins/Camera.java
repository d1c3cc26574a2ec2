/*
 * Cordova plugin that either takes a photo into a fixed temp.jpg under a my_camera folder on
 * external storage or lets the user pick an image from the media store, and answers the callback
 * with a file path. execute launches the matching activity on the UI thread, with request code 1
 * for the camera and 2 for the picker. onActivityResult turns each result into a path or "error".
 * The callback and the target file are kept in fields, so a second call made before the first
 * finishes sends the answer to the newer callback.
 */
package com.soldetia.myplugins;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * 拍照或从相册选取图片，并返回图片路径。
 */
public class Camera extends CordovaPlugin {
    public String callback;
    public CallbackContext callbackContext;
    public CordovaPlugin cordovaPlugin;
    public File my_camera;
    public File file_name;
    public String parth;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContextpar) {
        cordovaPlugin = this;
        callbackContext = callbackContextpar;
        if (action.equals("takePhoto")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parth = Environment.getExternalStorageDirectory().getPath();
                    my_camera = new File(parth + "/my_camera");
                    // Every photo is written to the same file name, so each capture replaces the
                    // previous one.
                    file_name = new File(parth + "/my_camera/temp.jpg");

                    // Without mounted external storage, no activity starts, and the error is sent
                    // right away after a toast.
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

                        if (!my_camera.exists()) {
                            my_camera.mkdirs();
                        }

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // EXTRA_OUTPUT makes the camera app write the full image to this file, so
                        // the result intent is not needed for request code 1.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file_name));
                        cordova.startActivityForResult(cordovaPlugin, intent, 1);
                    } else {
                        Toast.makeText(cordova.getActivity(), "请先安装好sd卡", Toast.LENGTH_LONG).show();
                        callbackContext.error("error");
                    }
                }
            });
        } else if (action.equals("getPhoto")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {


                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        cordova.startActivityForResult(cordovaPlugin, intent, 2);
                    } else {
                        Toast.makeText(cordova.getActivity(), "请先安装好sd卡", Toast.LENGTH_LONG).show();
                        callbackContext.error("error");
                    }
                }
            });
        }
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 answers with the file path chosen in execute.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            callbackContext.success(file_name.getAbsolutePath());
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            Uri uri = intent.getData();
            // With a null projection, the path is read from the first row's _data column, wherever
            // the provider puts it; columns 0, 2 and 3 are read and discarded.
            Cursor cursor = cordova.getActivity().getContentResolver().query(uri, null, null, null, null);
            cursor.moveToFirst(); //游标移至第一位
            cursor.getString(0);
            String img_path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)); //获取照片路径
            cursor.getString(2);
            cursor.getString(3);
            cursor.close();
            callbackContext.success(img_path);
        } else {
            // Cancelled or failed activities, and any other request code, end in "error".
            callbackContext.error("error");
        }
    }
}
