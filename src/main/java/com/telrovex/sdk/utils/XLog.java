package com.telrovex.sdk.utils;

import android.util.Log;

/**
 * The SDK's log, to Android's log.
 */
public class XLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
