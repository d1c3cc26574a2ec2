/*
 * Opens a document given as a URI in the WPS Office app, read-only by default. execute stores the
 * URL from the second argument and calls openDocument, which has openDocFile build a launch intent
 * with mode and broadcast options in a Bundle and start it. Failures go to the stored callback as
 * errors. WpsCloseListener reacts to save and close broadcasts by passing the save path to
 * wpsInterface, then unregistering itself.
 */
package com.soldetia.myplugins;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Nfileuds extends CordovaPlugin {
    private CallbackContext cbctext;
    public CordovaPlugin cordovaPlugin;
    public static String str = "";
    private String fileUrl;
    private String fileName;
    private Activity mActivity;
    /**
     * Decides both the open mode in openDocFile and whether a save broadcast reaches wpsInterface;
     * execute sets it to false on every open.
     */
    private Boolean canWrite;
    public CallbackContext callbackContext;
    private WpsCloseListener wpsCloseListener=null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        cbctext = callbackContext;

        if (action.equals("open")) {
            canWrite = false;
            mActivity = cordova.getActivity();
            fileName = "";
            // Only the second argument is read; a call with fewer than two arguments throws
            // JSONException out of execute.
            fileUrl = args.getString(1);
            openDocument(null);
        } else {
            cbctext.error("未找到方法");
        }
        return true;
    }

    public void openDocument(File param) {
        try {
            IntentFilter _IntentFilter = new IntentFilter();
            _IntentFilter.addAction("com.kingsoft.writer.back.key.down");
            _IntentFilter.addAction("com.kingsoft.writer.home.key.down");
            _IntentFilter.addAction("cn.wps.moffice.file.save");
            _IntentFilter.addAction("cn.wps.moffice.file.close");
            // Only a null param leads to an open; a non-null File returns without opening or
            // reporting anything.
            if (param == null && !openDocFile()) {
                cbctext.error("打开文件失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            cbctext.error("打开文件失败");
        }
    }

    private class WpsCloseListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            try {
                if (arg1.getAction().equals("cn.wps.moffice.file.save")) {
                    // SavePath comes from the broadcast extras; when canWrite is false the path is
                    // dropped.
                    String savePath = arg1.getExtras().getString("SavePath"); //文件返回路径
                    if (canWrite) {
                        wpsInterface.doRequest(savePath);
                    }
                }
                // The back-key broadcast is handled like a close: the interface is told to finish
                // and the listener unregisters itself, so later saves are not delivered.
                if (arg1.getAction().equals("cn.wps.moffice.file.close") || arg1.getAction().equals("com.kingsoft.writer.back.key.down")) {
                    wpsInterface.doFinish();
                    mActivity.unregisterReceiver(wpsCloseListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hook through which the host receives the saved file path and the end of editing.
     */
    public interface WpsInterface {
        void doRequest(String s);
        void doFinish();
    }

    public WpsInterface wpsInterface;

    boolean openDocFile() {
        try {
            // The launch-intent lookup also serves as the install check: a null intent means the
            // package is missing and the method returns false.
            Intent intent1 = cordova.getActivity().getPackageManager().getLaunchIntentForPackage("cn.wps.moffice_eng");
            if (intent1 == null) {
                return false; // 未安装 WPS
            }
            Bundle bundle = new Bundle();
            if(canWrite) {
                bundle.putString("OpenMode", "Normal");    // 也可以用"ReadOnly"以只读模式打开
                bundle.putBoolean("EnterReviseMode", true);    // 以修订模式打开
            }
            else
                bundle.putString("OpenMode", "ReadOnly");

            bundle.putBoolean("SendSaveBroad", true);    // 保存时发送广播
            bundle.putBoolean("SendCloseBroad", true);    // 关闭时发送广播
            bundle.putBoolean("HomeKeyDown", true);
            bundle.putBoolean("BackKeyDown", true);
            // This is set after the mode branch regardless of mode, so revise mode is requested in
            // read-only mode too.
            bundle.putBoolean("EnterReviseMode", true);
            bundle.putBoolean("IsShowView", false);    	 // 是否显示"打开"界面
            bundle.putBoolean("AutoJump", true);           // 自动定位
            bundle.putString("ThirdPackage", cordova.getActivity().getPackageName());
            intent1.setAction(android.content.Intent.ACTION_VIEW);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // fileUrl is parsed as given, so it must already be a full URI with a scheme the
            // viewer accepts.
            intent1.setData(Uri.parse(fileUrl));
            intent1.putExtras(bundle);
            cordova.getActivity().startActivity(intent1);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }



}
