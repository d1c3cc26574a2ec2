/*
 * Bridges Cordova calls to a Zebra Bluetooth printer through the Zebra SDK. execute dispatches on
 * the action name: chooseprinter lists bonded Bluetooth devices, connect opens a connection on the
 * thread pool, and print sends raw label text on the thread pool, connecting first only when no
 * printer is held. The connection and printer live in shared fields. connect closes any earlier
 * connection before opening a new one, a successful print leaves the connection open for reuse,
 * and a write failure closes it and clears the printer so the next print reconnects.
 */
package com.soldetia.myplugins;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

import java.util.Iterator;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Zebra extends CordovaPlugin {

    /**
     * Set only by the chooseprinter action.
     */
    private BluetoothAdapter bluetoothadp;

    /**
     * pgDialog covers the connect phase and pgdialog2 the print phase; the print worker dismisses
     * both on each path it handles.
     */
    private ProgressDialog pgDialog = null, pgdialog2 = null;

    /**
     * Opened by connect and kept open between prints; disconnect closes it but leaves the field
     * pointing at the closed connection.
     */
    private Connection zebraPrinterConnection = null;

    /**
     * Non-null means print skips connecting and writes straight to zebraPrinterConnection.
     */
    private ZebraPrinter printer = null;

    private String macAddr;

    /**
     * Set on every execute call; the print worker reports through this field, not through its own
     * callbackContext argument.
     */
    private CallbackContext newcallbackContext;

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        newcallbackContext = callbackContext;
        if ("chooseprinter".equals(action)) {
            // Maps each bonded device's name to its MAC address; JSONObject.put replaces a
            // repeated key, so two devices both named P1 leave only the later address. With no
            // bonded devices the object is empty, and any exception, including a missing adapter,
            // becomes an error result.
            JSONObject bluetoothinfojobj = new JSONObject();
            try {
                bluetoothadp = BluetoothAdapter.getDefaultAdapter();
                Set<BluetoothDevice> btbd = bluetoothadp.getBondedDevices();
                Iterator<BluetoothDevice> ibd = btbd.iterator();
                BluetoothDevice bluetoothDevice = null;
                while (ibd.hasNext()) {
                    bluetoothDevice = ibd.next();
                    bluetoothinfojobj.put(bluetoothDevice.getName(), bluetoothDevice.getAddress());
                    Log.v("蓝牙信息:", "蓝牙名称:" + bluetoothDevice.getName() + "蓝牙地址:" + bluetoothDevice.getAddress());
                }
                callbackContext.success(bluetoothinfojobj);
            } catch (Exception ex) {
                callbackContext.error("获取蓝牙信息错误:" + ex.getMessage());
            }
        } else if ("connect".equals(action)) {
            // Runs connect off the calling thread; this action sends no result to callbackContext.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    connect(args.optString(0));
                }
            });
            Log.v("Zebra", "connect");
        } else if ("print".equals(action)) {
            // Both dialogs are shown before the worker starts and stay up until it dismisses them;
            // args[0] is the label text and args[1] the MAC address.
            pgdialog2 = new ProgressDialog(cordova.getActivity());
            pgdialog2.setMessage("正在打印...");
            pgdialog2.setCancelable(false);
            pgdialog2.show();
            pgDialog = new ProgressDialog(cordova.getActivity());
            pgDialog.setMessage("正在连接打印机...");
            pgDialog.setCancelable(false);
            pgDialog.show();
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        Log.v("打印机连接步骤:", "开始连接");
                        // Reuses the held printer, so args.getString(1) is read only on the first
                        // print or after a failure cleared printer.
                        if(printer == null){
                            printer = connect(args.getString(1));
                        }
                        Log.v("打印机连接步骤:", "连接结束");
                        if (printer != null) {
                            // The array has a single entry, so the loop writes args[0] once, as
                            // raw bytes in the platform default charset, with no command text
                            // added.
                            String[] labelarr = {args.getString(0)};
                            try {
                                Log.v("打印长度为:", "" + labelarr.length);
                                for (int i = 0; i < labelarr.length; i++) {
                                    String label = labelarr[i].toString();
                                    Log.v("打印的内容为:", label);
                                    byte[] configLabel = label.getBytes();
                                    zebraPrinterConnection.write(configLabel);
                                    if (zebraPrinterConnection instanceof BluetoothConnection) {
                                        String friendlyName = ((BluetoothConnection) zebraPrinterConnection).getFriendlyName();
                                        Log.v("friendlyName", friendlyName);
                                    }
                                }
                                newcallbackContext.success("printok");
                            } catch (ConnectionException e) {
                                pgdialog2.dismiss();
                                Log.v("zebra_print", e.getMessage().toString());
                                // Closing the connection and clearing printer makes the next print
                                // reconnect instead of writing to a broken link.
                                disconnect();
                                printer = null;
                                newcallbackContext.error("printerr");
                            } finally {
                                pgDialog.dismiss();
                                pgdialog2.dismiss();
                            }
                        } else {
                            // connect returned null, so nothing is written.
                            pgDialog.dismiss();
                            pgdialog2.dismiss();
                            newcallbackContext.error("connecterr");
                        }
                    } catch (JSONException ex) {
                        // Reached when args lacks index 0, or index 1 when a connect is needed.
                        ex.printStackTrace();
                        pgDialog.dismiss();
                        pgdialog2.dismiss();
                        newcallbackContext.error(ex.getMessage());
                    }
                }
            });
            Log.v("Zebra", "print");
        } else {
            callbackContext.error("未找到要执行的方法!");
        }
        return true;
    }

    /**
     * Prints one label in a single connect, write, disconnect cycle, using a fixed command text
     * with strPrtTxt placed at the end of the BARCODE line. Write errors are only logged and the
     * connection is closed afterwards in every case. It also replaces the shared connection
     * through connect, while keeping the returned printer in a local variable.
     */
    private void sendLabelWithContent(String strPrtTxt, String macaddress) {
        ZebraPrinter printer = connect(macaddress);
        if (printer == null) {
            Log.v("连接打印机失败", "printer 为空");
        } else {
            String msg = "! 0 200 200 210 1 \r\n" +
                    "; Print 1 labels\r\n" +
                    "CENTER\r\n" +
                    "BARCODE-TEXT 7 0 0 \r\n" +
                    "BARCODE 128 3 1 100 0 0 " + strPrtTxt + "\r\n" +
                    "COUNT 1\r\n" +
                    "BARCODE-TEXT OFF\r\n" +
                    "FORM\r\n" +
                    "PRINT\r\n";
            byte[] configLabel = msg.getBytes();
            try {
                zebraPrinterConnection.write(configLabel);
                if (zebraPrinterConnection instanceof BluetoothConnection) {
                    String friendlyName = ((BluetoothConnection) zebraPrinterConnection).getFriendlyName();
                    Log.v("friendlyName", friendlyName);
                }

            } catch (ConnectionException e) {
                Log.v("zebra_print", e.getMessage().toString());
            } finally {

                disconnect();
            }
        }
    }

    /**
     * Closes any earlier connection, opens a Bluetooth connection to macaddress, and on success
     * builds a ZebraPrinter from it, setting and returning the shared printer field. A failed open
     * is logged and closed and the printer step is skipped, so the return value is whatever the
     * field already held; a failed factory call or language query clears the field and returns
     * null.
     */
    public ZebraPrinter connect(String macaddress) {

        disconnect();
        zebraPrinterConnection = new BluetoothConnection(macaddress);
        try {
            zebraPrinterConnection.open();
        } catch (ConnectionException e) {
            Log.v("connectcatch", e.getMessage().toString());
            disconnect();
        }
        if (zebraPrinterConnection.isConnected()) {
            try {
                printer = ZebraPrinterFactory.getInstance(zebraPrinterConnection);
                // querying the control language checks that the printer answers
                printer.getPrinterControlLanguage();
            } catch (ConnectionException | ZebraPrinterLanguageUnknownException e) {
                printer = null;
                disconnect();
            }
        }
        return printer;
    }

    /**
     * Accepts a null connection and calls close on an already-closed one; close errors are logged
     * and swallowed, and the field is not cleared.
     */
    public void disconnect() {
        try {
            Log.v("zebra disconnect", "Disconnecting");
            if (zebraPrinterConnection != null) {
                zebraPrinterConnection.close();
            }
            Log.v("zebra disconnect", "Not Connected");
        } catch (ConnectionException e) {
            Log.v("zebra disconnect", "COMM Error! Disconnected");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnect();
    }
}
