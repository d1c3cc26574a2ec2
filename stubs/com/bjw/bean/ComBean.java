package com.bjw.bean;

/**
 * Stand-in for the serial port library's received-data bean (not served): the bytes of one read.
 */
public class ComBean {
    public byte[] bRec;

    public ComBean(byte[] buffer, int size) {
        bRec = new byte[size];
        System.arraycopy(buffer, 0, bRec, 0, size);
    }
}
