/*
 * connect blocks its caller until the RFCOMM socket connects or fails. packetReceived and
 * sppDisconnected are then called on the reader thread, not on the main thread. The stub has none
 * of the library's AT-command or OTA work, so atCommandCallBack and otaProgressUpdate are never
 * called. sendPacketProgress reports each packet once, with its full length, after it is written.
 */
package com.feasycom.controler;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.feasycom.bean.BluetoothDeviceWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the SPP library of a Bluetooth module maker (not served), over Android's Bluetooth
 * API: discovery reports the devices found, connect opens an RFCOMM socket with the serial-port
 * UUID, a reader thread hands each read to packetReceived, and send writes to the socket.
 */
public class FscSppApiImp {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static FscSppApiImp instance;
    private final Context context;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private FscSppCallbacks callbacks;
    private BluetoothDevice device;
    private BluetoothSocket socket;

    private final BroadcastReceiver discovery = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice found = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            callbacks.sppDeviceFound(new BluetoothDeviceWrapper(found), intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
        }
    };

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private FscSppApiImp(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FscSppApiImp getInstance(Context context) {
        if (instance == null) {
            instance = new FscSppApiImp(context);
        }
        return instance;
    }

    public boolean initialize() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        context.registerReceiver(discovery, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        return adapter != null;
    }

    public void setCallbacks(FscSppCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public boolean isBtEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /** Discovers devices for timeout milliseconds. */
    public void startScan(int timeout) {
        callbacks.startScan();
        adapter.startDiscovery();
        mainThread.removeCallbacks(scanTimeout);
        mainThread.postDelayed(scanTimeout, timeout);
    }

    public void stopScan() {
        mainThread.removeCallbacks(scanTimeout);
        adapter.cancelDiscovery();
        callbacks.stopScan();
    }

    public boolean connect(String address) {
        disconnect();
        try {
            device = adapter.getRemoteDevice(address);
            callbacks.connectProgressUpdate(device, 0);
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
        } catch (IllegalArgumentException | IOException e) {
            socket = null;
            return false;
        }
        callbacks.connectProgressUpdate(device, 100);
        callbacks.sppConnected(device);
        final BluetoothSocket connected = socket;
        final BluetoothDevice peer = device;
        new Thread("FscSpp " + address) {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                try {
                    InputStream in = connected.getInputStream();
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // Each read is copied to its exact length, so a 10-byte read out of the
                        // 1024-byte buffer yields a 10-byte packet.
                        callbacks.packetReceived(Arrays.copyOf(buffer, n), peer.getAddress(), peer.getName());
                    }
                } catch (IOException e) {
                    // the socket was closed
                }
                callbacks.sppDisconnected(peer);
            }
        }.start();
        return true;
    }

    public boolean send(byte[] packet) {
        if (socket == null) {
            return false;
        }
        try {
            socket.getOutputStream().write(packet);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            return false;
        }
        callbacks.sendPacketProgress(device, packet.length, packet);
        return true;
    }

    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }
}
