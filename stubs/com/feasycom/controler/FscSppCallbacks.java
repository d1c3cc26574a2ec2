package com.feasycom.controler;

import android.bluetooth.BluetoothDevice;

import com.feasycom.bean.BluetoothDeviceWrapper;

/**
 * Stand-in for the SPP library's callbacks (a Bluetooth module maker's library, not served).
 */
public interface FscSppCallbacks {

    void atCommandCallBack(String datetime, String atCommand, String returnContent);

    void connectProgressUpdate(BluetoothDevice device, int progress);

    void otaProgressUpdate(int current, int total);

    void packetReceived(byte[] receivedPacket, String deviceAddress, String deviceName);

    void sendPacketProgress(BluetoothDevice device, int cachedSize, byte[] packet);

    void startScan();

    void stopScan();

    void sppConnected(BluetoothDevice device);

    void sppDeviceFound(BluetoothDeviceWrapper deviceWrapper, int rssi);

    void sppDisconnected(BluetoothDevice device);
}
