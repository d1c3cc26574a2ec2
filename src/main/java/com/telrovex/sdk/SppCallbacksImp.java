/*
 * Receives every event from the Feasycom serial-port client and passes it on to the listeners
 * stored on the single PrinterInstance. Each callback reads PrinterInstance.mPrinter, so it relies
 * on init having assigned it, and forwards to putySppCallbacksImp when that is set. Connection and
 * device-found events also go to deviceFoundImp. Incoming packets also update the shared reply
 * state: the raw returnData, the frame parser through leftData, and the hex string
 * returnDataT6000.
 */
package com.telrovex.sdk;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.feasycom.bean.BluetoothDeviceWrapper;
import com.feasycom.controler.FscSppCallbacks;

class SppCallbacksImp implements FscSppCallbacks {

    /**
     * The instance that registered this object; packetReceived uses it for the frame parser, while
     * listeners are read through the static mPrinter, which is the same object when it was built
     * by init.
     */
    private PrinterInstance printer;

    SppCallbacksImp(PrinterInstance printerInstance) {
        this.printer = printerInstance;
    }

    /**
     * at指令返回体
     *
     * @param datetime      返回体时间戳
     * @param atCommand     at指令字符串
     * @param returnContent 返回体内容
     */
    @Override
    public void atCommandCallBack(String datetime, String atCommand, String returnContent) {
        // The cast relies on mPrinter being the PrinterInstance built by init.
        if (((PrinterInstance) PrinterInstance.mPrinter).putySppCallbacksImp != null) {
            ((PrinterInstance) PrinterInstance.mPrinter).putySppCallbacksImp.atCommandCallBack(datetime, atCommand, returnContent);
        }
    }

    /**
     * 连接进度
     *
     * @param device   设备
     * @param progress 当前进度
     */
    @Override
    public void connectProgressUpdate(BluetoothDevice device, int progress) {
        if (((PrinterInstance) PrinterInstance.mPrinter).putySppCallbacksImp != null) {
            ((PrinterInstance) PrinterInstance.mPrinter).putySppCallbacksImp.connectProgressUpdate(device, progress);
        }
    }

    /**
     * ota批量升级反馈当前进度
     *
     * @param current 发送当前量
     * @param total   发送数据总量
     */
    @Override
    public void otaProgressUpdate(int current, int total) {
        if (((PrinterInstance) PrinterInstance.mPrinter).putySppCallbacksImp != null) {
            ((PrinterInstance) PrinterInstance.mPrinter).putySppCallbacksImp.otaProgressUpdate(current, total);
        }
    }

    /**
     * 接收到机器返回数据
     *
     * @param receivedPacket 返回的数据
     * @param deviceAddress  当前设备地址
     * @param deviceName     当前设备名称
     */
    @Override
    public void packetReceived(byte[] receivedPacket, String deviceAddress, String deviceName) {
        if (((PrinterInstance) PrinterInstance.mPrinter).putySppCallbacksImp != null) {
            ((PrinterInstance) PrinterInstance.mPrinter).putySppCallbacksImp.packetReceived(receivedPacket, deviceAddress, deviceName);
        }

        // Each packet overwrites the previous one, so a reply split across packets leaves only its
        // last piece here for getBatteryVoltageEsc to read.
        PrinterInstance.returnData = receivedPacket;
        // Carried-over bytes go in front, so a frame split between packets is parsed whole.
        printer.analysisPrintDataWithData(PrinterCommands.concat(printer.leftData, receivedPacket));
        String received = PrinterCommands.toHex(receivedPacket);
        Log.i("TAG", "接收到机器返回数据：" + received);

        // Joins reply pieces that arrive in separate packets. Packets 12, 34 and 56 in turn leave
        // 12, then 1234, then 123456, and 12 followed by 3456 also gives 123456. A piece that does
        // not follow its expected start, or any other packet, replaces the string.
        switch (received) {
            case "12":
                PrinterInstance.returnDataT6000 = "12";
                break;
            case "34":
                if ("12".equals(PrinterInstance.returnDataT6000)) {
                    PrinterInstance.returnDataT6000 += "34";
                } else {
                    PrinterInstance.returnDataT6000 = received;
                }
                break;
            case "3456":
                if ("12".equals(PrinterInstance.returnDataT6000)) {
                    PrinterInstance.returnDataT6000 += "3456";
                } else {
                    PrinterInstance.returnDataT6000 = received;
                }
                break;
            case "1234":
                PrinterInstance.returnDataT6000 = "1234";
                break;
            case "56":
                if ("1234".equals(PrinterInstance.returnDataT6000)) {
                    PrinterInstance.returnDataT6000 += "56";
                } else {
                    PrinterInstance.returnDataT6000 = received;
                }
                break;
            default:
                PrinterInstance.returnDataT6000 = received;
                break;
        }


    }

    /**
     * 发送数据进度
     *
     * @param device     当前连接的设备
     * @param cachedSize 当前已经发送的个数
     * @param packet     当前数据
     */
    @Override
    public void sendPacketProgress(BluetoothDevice device, int cachedSize, byte[] packet) {
        if (((PrinterInstance) PrinterInstance.mPrinter).putySppCallbacksImp != null) {
            ((PrinterInstance) PrinterInstance.mPrinter).putySppCallbacksImp.sendPacketProgress(device, cachedSize, packet);
        }
    }

    /**
     * sdk自己开启搜索时的回调
     */
    @Override
    public void startScan() {
        if (((PrinterInstance) PrinterInstance.mPrinter).putySppCallbacksImp != null) {
            ((PrinterInstance) PrinterInstance.mPrinter).putySppCallbacksImp.startScan();
        }
    }

    /**
     * sdk自己停止搜索时的回调
     */
    @Override
    public void stopScan() {
        if (((PrinterInstance) PrinterInstance.mPrinter).putySppCallbacksImp != null) {
            ((PrinterInstance) PrinterInstance.mPrinter).putySppCallbacksImp.stopScan();
        }
    }

    /**
     * 蓝牙连接下的设备
     */
    @Override
    public void sppConnected(BluetoothDevice device) {
        if (((PrinterInstance) PrinterInstance.mPrinter).putySppCallbacksImp != null) {
            ((PrinterInstance) PrinterInstance.mPrinter).putySppCallbacksImp.sppConnected(device);
        }
        // Only connection and discovery events reach deviceFoundImp; disconnection goes to
        // putySppCallbacksImp alone.
        if (((PrinterInstance) PrinterInstance.mPrinter).deviceFoundImp != null) {
            ((PrinterInstance) PrinterInstance.mPrinter).deviceFoundImp.sppConnected(device);
        }
    }

    /**
     * 搜索发现的设备
     */
    @Override
    public void sppDeviceFound(BluetoothDeviceWrapper deviceWrapper, int rssi) {
        if (((PrinterInstance) PrinterInstance.mPrinter).putySppCallbacksImp != null) {
            ((PrinterInstance) PrinterInstance.mPrinter).putySppCallbacksImp.sppDeviceFound(deviceWrapper, rssi);
        }
        if (((PrinterInstance) PrinterInstance.mPrinter).deviceFoundImp != null) {
            ((PrinterInstance) PrinterInstance.mPrinter).deviceFoundImp.sppDeviceFound(deviceWrapper, rssi);
        }
    }

    /**
     * 断开连接下的设备
     */
    @Override
    public void sppDisconnected(BluetoothDevice device) {
        if (((PrinterInstance) PrinterInstance.mPrinter).putySppCallbacksImp != null) {
            ((PrinterInstance) PrinterInstance.mPrinter).putySppCallbacksImp.sppDisconnected(device);
        }
    }
}
