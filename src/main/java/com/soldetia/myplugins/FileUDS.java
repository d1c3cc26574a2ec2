/*
 * Cordova plugin with two actions. "openFileBrow" opens a single-file picker for text and office
 * documents and returns the chosen path. "downFile" opens a document under external storage,
 * downloading it first when it is missing or when its size differs from the expected one. A
 * download shows a progress dialog, saves the file under the storage root with the given name, and
 * then re-enters downFile with the saved size so that the second pass opens the file. Cancelling
 * the dialog cancels the running request through onCancel.
 */
package com.soldetia.myplugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.leon.lfilepickerlibrary.utils.Constant;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.request.RequestCall;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 文件选择与下载
 */
public class FileUDS extends CordovaPlugin implements DialogProgress.OnCancel {
    public CallbackContext callbackContext;
    public CordovaPlugin cordovaPlugin;
    DialogProgress dialogProgress;//进度条对话框
    RequestCall call;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContextpar) throws JSONException {

        //初始化回调参数
        callbackContext = callbackContextpar;
        cordovaPlugin = this;

        // A fresh dialog is made on every call, even for the picker action, and it calls back into
        // this plugin's onCancel.
        dialogProgress = new DialogProgress(cordova.getActivity(), FileUDS.this);
        if ("openFileBrow".equals(action)) {
            openFileBrowser();
        }else if ("downFile".equals(action)){
            // The arguments are the file name relative to external storage, the download URL and
            // the expected size; a missing or mistyped entry throws JSONException out of execute.
            downFile(args.getString(0),args.getString(1),args.getLong(2));
        }
        return true;
    }

    /**
     * Opens a local copy whose size matches; otherwise downloads it and calls itself again with
     * the saved file's own size, so the fresh download is opened.
     */
    private void downFile(String filename, final String fileaddress, final Long size){
        final String finalfilename = filename;
        try{
            // Names resolving outside external storage, e.g. "../x", throw here before any file is
            // touched; the catch below answers the error.
            checkInStorage(filename);
            // For example, with an expected size of 2048, a local file of 2048 bytes is opened
            // directly, while one of 1500 bytes is downloaded again.
            if (isFileExit(filename)  ){
                //判断其他文件大小和后台传回来的大小是否一致（防止文件没下载完）
                if (getFileSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+filename)) == size){
                    //打开文件
                    Intent intent = OpenFile.openFileBySuffix(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+filename),"doc");
                    // A null intent ends in a toast instead of an activity; neither branch answers
                    // the callback.
                    if (intent == null){
                        Toast.makeText(cordova.getActivity(),"不支持这种文件类型",Toast.LENGTH_SHORT).show();
                    }else {
                        cordova.getActivity().startActivity(intent);
                    }
                }else {
                    //否则重新下载

                    dialogProgress.show();
                    call = OkHttpUtils.get()
                            .url(fileaddress)
                            .tag(this)
                            .build();
                    call.execute(new FileCallBack(Environment.getExternalStorageDirectory().getAbsolutePath(), finalfilename) {

                        @Override
                        public void onError(Call call, Exception e)
                        {
                            Log.d("downfile",e.getMessage());
                            dialogProgress.dismiss();
                            callbackContext.error("下载失败:" + e.getMessage());
                        }

                        @Override
                        public void onResponse(File response)
                        {
                            Log.d("downfile",response.getAbsolutePath());
                            dialogProgress.dismiss();
                            // The saved file's own length becomes the expected size, so the
                            // recursive call finds a match and opens the file.
                            downFile(finalfilename,fileaddress,response.length());

                        }

                        @Override
                        public void inProgress(float progress, long total) {
                            Log.d("progress",progress+"//"+total);
                            // Scaling by 100 treats progress as a fraction; for example, 0.37
                            // becomes 37 in the dialog.
                            dialogProgress.setProgress((int) (progress*100));

                        }
                    });                }
            }else {

                dialogProgress.show();
                call = OkHttpUtils.get()
                        .url(fileaddress)
                        .tag(this)
                        .build();
                call.execute(new FileCallBack(Environment.getExternalStorageDirectory().getAbsolutePath(), finalfilename) {

                    @Override
                    public void onError(Call call, Exception e)
                    {
                        Log.d("downfile",e.getMessage());
                        dialogProgress.dismiss();
                        callbackContext.error("下载失败:" + e.getMessage());
                    }

                    @Override
                    public void onResponse(File response)
                    {
                        Log.d("downfile",response.getAbsolutePath());
                        dialogProgress.dismiss();
                        downFile(finalfilename,fileaddress,response.length());

                    }

                    @Override
                    public void inProgress(float progress, long total) {
                        Log.d("progress",progress+"//"+total);
                        dialogProgress.setProgress((int) (progress*100));

                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
            // Any failure here, including a name outside storage or an unreadable local file,
            // answers the callback with the exception message.
            callbackContext.error(e.getMessage());
        }
    }

    //获取文件大小
    public long getFileSize(File file) throws Exception {
        // available() on a freshly opened FileInputStream reports the bytes left to read, which
        // for a local file is its length; a null or missing file gives 0.
        long size = 0;
        if (file != null && file.exists()) {
            FileInputStream fis = null;
            fis = new FileInputStream(file);
            try {
                size = fis.available();
            } finally {
                fis.close();
            }
        }
        return size;
    }

    //文件选择
    private void openFileBrowser() {
        // Request code 1000 is the one that onActivityResult matches; with a maximum of one file,
        // the first entry of the result list is the only pick.
        new LFilePicker()
                .withActivity(cordova.getActivity())
                .withCordovaPlugin(this)
                .withRequestCode(1000)
                .withTitle("文件选择")
                .withIsGreater(true)
                .withFileSize(2L)

                .withMaxNum(1)
                .withFileFilter(new String[]{"txt", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf"})
                .start();
    }

    //文件路径须位于外部存储目录之内
    private void checkInStorage(String filename) throws IOException {
        File base = Environment.getExternalStorageDirectory().getAbsoluteFile();
        String basePath = base.getCanonicalPath();
        // getCanonicalPath resolves "..", "." and symbolic links, so the check is made on the
        // place the name really leads to.
        String path = new File(base, filename).getCanonicalPath();
        // The prefix is the base plus a separator; for example, base /sd accepts /sd/a.pdf but
        // rejects /sd2/a.pdf and an empty name, whose path is /sd itself.
        if (!path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("invalid file name: " + filename);
        }
    }

    //文件是否在本地存有
    private boolean isFileExit(String filename){
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+filename);
        return f.exists();
    }

    //文件选择返回值处理
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful pick with code 1000 answers; a cancelled picker leaves the JavaScript
        // callback unanswered.
        if (resultCode == Activity.RESULT_OK && requestCode == 1000) {
            List<String> list = intent.getStringArrayListExtra(Constant.RESULT_INFO);
            callbackContext.success(list.get(0));
        }
    }

    @Override
    public void onCancel() {
        // Called by the dialog created in execute; it cancels the request stored by the latest
        // download.
        call.cancel();
    }
}
