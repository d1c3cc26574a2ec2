package com.zebra.sdk.printer;

/**
 * Stand-in for the Zebra SDK's printer (not served), with the member the app calls.
 */
public interface ZebraPrinter {

    String getPrinterControlLanguage();
}
