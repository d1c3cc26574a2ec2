package com.telrovex.sdk.callback;

import com.telrovex.sdk.bean.PrintStatus;

/**
 * Told how a label job that takes it ended.
 */
public interface PrintCallback {

    void onPrintPallback(PrintStatus status);
}
