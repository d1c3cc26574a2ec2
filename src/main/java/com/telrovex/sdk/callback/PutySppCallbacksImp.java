package com.telrovex.sdk.callback;

import com.feasycom.controler.FscSppCallbacks;

/**
 * Takes every callback of the Bluetooth SPP layer, which the SDK forwards as it gets them.
 */
public interface PutySppCallbacksImp extends FscSppCallbacks {
}
