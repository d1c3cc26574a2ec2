/*
 * Nothing here talks to a printer: connect only checks that Bluetooth is on and that the MAC
 * address is well formed, and print sends no data and reports StartCopy, DataEnded, then Success.
 * Since the callbacks are posted to the main thread, they arrive after connect or print has
 * already returned. The stub never reports Printing or Connected2 and never calls
 * onPrinterDiscovery or onProgressInfo.
 */
package com.dothantech.printer;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dothantech.lpapi.IAtBitmap;

/**
 * Stand-in for the label printer maker's printer driver (its SDK, not served; the printer is a
 * device). It connects to a valid address while Bluetooth is on, prints only while connected, and
 * reports its state and each print's progress on the main thread through the callback given to
 * init, as the device would.
 */
public interface IDzPrinter {

    boolean init(Context context, IDzPrinterCallback callback);

    boolean connect(PrinterAddress address);

    boolean print(IAtBitmap bitmap, Bundle params);

    enum AddressType {SPP, BLE}

    enum PrinterState {Disconnected, Connecting, Connected, Connected2, Printing}

    enum PrintProgress {StartCopy, DataEnded, Success, Failed}

    class PrinterInfo {
    }

    class ProgressInfo {
    }

    class PrinterAddress {
        public final String shownName;
        public final String macAddress;
        public final AddressType addressType;

        public PrinterAddress(String shownName, String macAddress, AddressType addressType) {
            this.shownName = shownName;
            this.macAddress = macAddress;
            this.addressType = addressType;
        }
    }

    interface IDzPrinterCallback {
        void onStateChange(PrinterAddress address, PrinterState state);

        void onPrinterDiscovery(PrinterAddress address, PrinterInfo info);

        void onProgressInfo(ProgressInfo info, Object o);

        void onPrintProgress(PrinterAddress address, Object bitmap, PrintProgress progress, Object o);
    }

    class Factory {
        private static IDzPrinter instance;

        public static synchronized IDzPrinter getInstance() {
            if (instance == null) {
                instance = new IDzPrinter() {
                    private final Handler mainThread = new Handler(Looper.getMainLooper());
                    private IDzPrinterCallback callback;
                    private PrinterAddress address;
                    private PrinterState state = PrinterState.Disconnected;

                    public boolean init(Context context, IDzPrinterCallback callback) {
                        this.callback = callback;
                        return true;
                    }

                    public boolean connect(PrinterAddress address) {
                        this.address = address;
                        report(PrinterState.Connecting);
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        boolean connected = adapter != null && adapter.isEnabled()
                                && BluetoothAdapter.checkBluetoothAddress(address.macAddress);
                        report(connected ? PrinterState.Connected : PrinterState.Disconnected);
                        return connected;
                    }

                    public boolean print(final IAtBitmap bitmap, Bundle params) {
                        // Only the Connected state passes, so a print before a connect that
                        // succeeded fails at once with a Failed progress.
                        if (state != PrinterState.Connected) {
                            progress(bitmap, PrintProgress.Failed);
                            return false;
                        }
                        Log.i("IDzPrinter", "print copies " + params.getInt("PRINT_COPIES", 1));
                        progress(bitmap, PrintProgress.StartCopy);
                        progress(bitmap, PrintProgress.DataEnded);
                        progress(bitmap, PrintProgress.Success);
                        return true;
                    }

                    private void report(final PrinterState newState) {
                        state = newState;
                        final IDzPrinterCallback target = callback;
                        mainThread.post(new Runnable() {
                            public void run() {
                                if (target != null) {
                                    target.onStateChange(address, newState);
                                }
                            }
                        });
                    }

                    private void progress(final IAtBitmap bitmap, final PrintProgress progress) {
                        final IDzPrinterCallback target = callback;
                        mainThread.post(new Runnable() {
                            public void run() {
                                if (target != null) {
                                    target.onPrintProgress(address, bitmap, progress, null);
                                }
                            }
                        });
                    }
                };
            }
            return instance;
        }
    }
}
