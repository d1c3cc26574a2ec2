package com.example.tscdll;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for TSC's SDK for its network label printers (not served): TSPL commands over a TCP
 * socket. The system properties tsc.printer.host and tsc.printer.port, when set, replace the
 * address that openport is given, so a run can point the printer at this machine.
 */
public class TscWifiActivity {
    private Socket socket;
    private OutputStream out;

    public void openport(String host, int port) {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(System.getProperty("tsc.printer.host", host),
                    Integer.getInteger("tsc.printer.port", port)), 5000);
            out = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            out = null;
        }
    }

    /** Sent as its bytes in the platform's charset; nothing is sent while the port is closed. */
    public void sendcommand(String command) {
        sendcommand(command.getBytes());
    }

    public void sendcommand(byte[] command) {
        if (out == null) {
            return;
        }
        try {
            out.write(command);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void clearbuffer() {
        sendcommand("CLS\r\n");
    }

    public void printlabel(int quantity, int copy) {
        sendcommand("PRINT " + quantity + ", " + copy + "\r\n");
    }

    public void closeport() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        out = null;
    }
}
