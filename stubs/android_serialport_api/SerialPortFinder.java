package android_serialport_api;

/**
 * Stand-in for the serial port library's port finder (not served). The app only creates it; the
 * port to open is named by the caller.
 */
public class SerialPortFinder {
}
