package com.bjw.utils;

/**
 * Stand-in for the serial port library's conversions (not served).
 */
public class FuncUtil {

    /** Upper-case hex text without separators, e.g. {0x0A, 0x03} gives "0A03". */
    public static String ByteArrToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
