package com.telrovex.sdk.callback;

import android.bluetooth.BluetoothDevice;

import com.feasycom.bean.BluetoothDeviceWrapper;

/**
 * Told of the devices a scan finds and of a connected printer.
 */
public interface DeviceFoundImp {

    void sppConnected(BluetoothDevice device);

    void sppDeviceFound(BluetoothDeviceWrapper deviceWrapper, int rssi);
}
