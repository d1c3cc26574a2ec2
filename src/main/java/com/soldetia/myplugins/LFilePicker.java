/*
 * Collects the file picker's settings through chained with* calls, each returning this, then start
 * turns them into one intent for LFilePickerActivity. Unset values go out as their defaults: title
 * and fileFilter null, isGreater true, fileSize 0, maxNum 1. start needs withActivity and
 * withCordovaPlugin first, and withRequestCode tells the plugin's result apart from its other
 * requests.
 */
package com.soldetia.myplugins;

import android.app.Activity;
import android.content.Intent;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;
import com.leon.lfilepickerlibrary.utils.Constant;

import org.apache.cordova.CordovaPlugin;

/**
 * 文件选择器：设置后由插件启动，选中的路径回到插件的 onActivityResult
 */
public class LFilePicker {
    /**
     * Used only as the context of the launch intent.
     */
    private Activity activity;
    private CordovaPlugin plugin;
    private int requestCode;
    private String title;
    private boolean isGreater = true;
    /**
     * Passed as Constant.FILE_SIZE; it is compared under the isGreater rule.
     */
    private long fileSize;
    /**
     * The number of files the user may pick, 1 unless withMaxNum changes it.
     */
    private int maxNum = 1;
    /**
     * Passed through as given, so it is null when withFileFilter was not called.
     */
    private String[] fileFilter;

    public LFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public LFilePicker withCordovaPlugin(CordovaPlugin plugin) {
        this.plugin = plugin;
        return this;
    }

    public LFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public LFilePicker withTitle(String title) {
        this.title = title;
        return this;
    }

    //true 只列出大于 fileSize 的文件，false 只列出不大于的
    public LFilePicker withIsGreater(boolean isGreater) {
        this.isGreater = isGreater;
        return this;
    }

    public LFilePicker withFileSize(long fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    public LFilePicker withMaxNum(int maxNum) {
        this.maxNum = maxNum;
        return this;
    }

    public LFilePicker withFileFilter(String[] fileFilter) {
        this.fileFilter = fileFilter;
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, LFilePickerActivity.class);
        intent.putExtra(Constant.TITLE, title);
        intent.putExtra(Constant.IS_GREATER, isGreater);
        intent.putExtra(Constant.FILE_SIZE, fileSize);
        intent.putExtra(Constant.MAX_NUM, maxNum);
        intent.putExtra(Constant.FILE_TYPES, fileFilter);
        // Launching through the plugin's CordovaInterface ties the result to this plugin. A null
        // plugin throws NullPointerException here.
        plugin.cordova.startActivityForResult(plugin, intent, requestCode);
    }
}
