package com.bjw.utils;

import com.bjw.bean.ComBean;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the serial port library's helper (not served). Its native part, which sets the
 * tty's line speed and raw mode, is not here: the port's device file is opened as it is
 * configured, for reading and writing. A reader thread hands each read to onDataReceived.
 */
public abstract class SerialHelper {
    private String port;
    private FileInputStream input;
    private FileOutputStream output;
    private Thread reader;
    private volatile boolean open;

    public void setPort(String port) {
        this.port = port;
    }

    /** Setting the line speed is the native part's: the stand-in leaves the tty's speed as it is. */
    public void setBaudRate(String baudRate) {
    }

    public void open() throws IOException {
        input = new FileInputStream(port);
        output = new FileOutputStream(port);
        open = true;
        reader = new Thread("SerialHelper " + port) {
            @Override
            public void run() {
                byte[] buffer = new byte[512];
                try {
                    while (open) {
                        // available() lets the loop see close() instead of blocking in read
                        if (input.available() > 0) {
                            int size = input.read(buffer);
                            if (size > 0) {
                                onDataReceived(new ComBean(buffer, size));
                            }
                        } else {
                            Thread.sleep(20);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    open = false;
                }
            }
        };
        reader.start();
    }

    public void close() {
        open = false;
        try {
            if (reader != null) {
                reader.join(1000);
            }
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    public boolean isOpen() {
        return open;
    }

    /** Writes hex text such as "0A 03" as its bytes; an odd count of digits is read as "0" first. */
    public void sendHex(String hex) {
        String digits = hex.replaceAll("\\s", "");
        if (digits.length() % 2 == 1) {
            digits = "0" + digits;
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
        }
        try {
            output.write(bytes);
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected abstract void onDataReceived(ComBean comBean);
}
