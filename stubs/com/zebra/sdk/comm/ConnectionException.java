package com.zebra.sdk.comm;

/**
 * Stand-in for the Zebra SDK's connection error (not served).
 */
public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }
}
