package com.zebra.sdk.printer;

/**
 * Stand-in for the Zebra SDK's error for a printer whose language is unknown (not served).
 */
public class ZebraPrinterLanguageUnknownException extends Exception {

    public ZebraPrinterLanguageUnknownException(String message) {
        super(message);
    }
}
