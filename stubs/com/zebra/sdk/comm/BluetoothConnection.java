package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the Zebra SDK's Bluetooth connection (not served): an RFCOMM socket with the
 * serial-port UUID to the printer's MAC address, through Android's Bluetooth API.
 */
public class BluetoothConnection implements Connection {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final String macAddress;
    private BluetoothDevice device;
    private BluetoothSocket socket;

    public BluetoothConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Any failure, including a malformed MAC address that getRemoteDevice rejects, becomes a
     * ConnectionException and leaves the connection closed.
     */
    @Override
    public void open() throws ConnectionException {
        try {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
        } catch (IllegalArgumentException | IOException e) {
            socket = null;
            throw new ConnectionException("Could not connect to device: " + e.getMessage());
        }
    }

    @Override
    public void close() throws ConnectionException {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                throw new ConnectionException(e.getMessage());
            } finally {
                socket = null;
            }
        }
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        if (socket == null) {
            throw new ConnectionException("The connection is not open");
        }
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            throw new ConnectionException("Error writing to connection: " + e.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    public String getFriendlyName() {
        return device == null ? "" : device.getName();
    }
}
