package com.feasycom.bean;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the SPP library's found-device wrapper (a Bluetooth module maker's library, not
 * served).
 */
public class BluetoothDeviceWrapper {
    private final BluetoothDevice device;

    public BluetoothDeviceWrapper(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
