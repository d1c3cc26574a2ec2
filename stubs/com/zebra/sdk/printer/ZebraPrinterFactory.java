package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

/**
 * Stand-in for the Zebra SDK's printer factory (not served). The printer is a device: the
 * stand-in does not ask it for its language, and takes its mobile printers' CPCL.
 */
public class ZebraPrinterFactory {

    public static ZebraPrinter getInstance(Connection connection) throws ConnectionException, ZebraPrinterLanguageUnknownException {
        if (!connection.isConnected()) {
            throw new ConnectionException("The connection is not open");
        }
        return new ZebraPrinter() {
            @Override
            public String getPrinterControlLanguage() {
                return "CPCL";
            }
        };
    }
}
