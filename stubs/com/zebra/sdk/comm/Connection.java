package com.zebra.sdk.comm;

/**
 * Stand-in for the Zebra SDK's connection type (the printer maker's SDK, not served), with the
 * members the app calls.
 */
public interface Connection {

    void open() throws ConnectionException;

    void close() throws ConnectionException;

    void write(byte[] data) throws ConnectionException;

    boolean isConnected();
}
