/*
 * Wraps one Bluetooth serial-port client from the Feasycom library behind the PrinterInstanceApi
 * interface, and keeps both the client and the single instance in static fields. Most public calls
 * check that init has run. If it has not, they log and return a default such as false, -1, an
 * empty string or an empty array; otherwise they pass the static instance to a PrinterCommands
 * helper. Outgoing bytes go through sendBytesData, which splits them into batches with pauses
 * between them. Incoming packets arrive through SppCallbacksImp, which stores them in returnData
 * and feeds them to analysisPrintDataWithData, so a query such as getBatteryVoltageEsc must clear
 * returnData before sending and then poll it.
 */
package com.telrovex.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.feasycom.controler.FscSppApiImp;
import com.telrovex.sdk.bean.PrintStatus;
import com.telrovex.sdk.callback.DeviceFoundImp;
import com.telrovex.sdk.callback.PrintCallback;
import com.telrovex.sdk.callback.PrinterInstanceApi;
import com.telrovex.sdk.callback.PutySppCallbacksImp;
import com.telrovex.sdk.utils.Barcode;
import com.telrovex.sdk.utils.PAlign;
import com.telrovex.sdk.utils.XLog;

import java.util.Arrays;

/**
 * Single SDK entry point, created once by init() and reached through the static mPrinter. Most
 * methods check mPrinter and then hand mPrinter to helpers on PrinterCommands.
 */
public class PrinterInstance implements PrinterInstanceApi {

    /**
     * Created and initialized only on the first construction and then kept; a later construction
     * only replaces its callback object.
     */
    private static FscSppApiImp fscSppApi;
    /**
     * Assigned only by init and never reset here; getInstance returns null until init has run.
     */
    static PrinterInstanceApi mPrinter;
    /**
     * Last raw packet received, overwritten by SppCallbacksImp on each packet;
     * getBatteryVoltageEsc sets it to null before sending so an earlier packet is not taken as the
     * answer.
     */
    static byte[] returnData;
    /**
     * Latest complete frame found by analysisPrintDataWithData, header and length bytes included;
     * it stays until the next complete frame or clearReturnData6068, and it is null before either.
     */
    private static byte[] returnData6068;
    /**
     * Bytes of an incomplete or trailing frame, put in front of the next received packet before
     * parsing.
     */
    byte[] leftData = new byte[0];
    /**
     * True after printLabelNewEsc chose the newer path; later calls with width other than 1 reuse
     * that choice, and printLabelEsc sets it back to false.
     */
    boolean isPrintLabelNew = false;
    /**
     * Receives connection and device-found events from SppCallbacksImp when it is not null.
     */
    DeviceFoundImp deviceFoundImp;
    /**
     * SppCallbacksImp forwards every client event to this listener when it is not null.
     */
    PutySppCallbacksImp putySppCallbacksImp;
    /**
     * Hex text of recent packets, built by SppCallbacksImp so that pieces arriving in separate
     * packets, such as 12 then 3456, read as one string.
     */
    static String returnDataT6000 = "";

    /**
     * Callbacks are bound to this object even when the client already exists, so the most recently
     * built instance receives incoming packets.
     */
    private PrinterInstance(Context context) {
        if (fscSppApi == null) {
            fscSppApi = FscSppApiImp.getInstance(context);
            fscSppApi.initialize();
        }
        fscSppApi.setCallbacks(new SppCallbacksImp(this));
    }

    public static PrinterInstanceApi getInstance() {
        return mPrinter;
    }

    /**
     * Builds the instance only on the first call; later calls, even with another Context, keep the
     * first instance and client.
     */
    public static void init(Context context) {
        if (mPrinter == null) {
            mPrinter = new PrinterInstance(context);
        }
    }

    @Override
    public boolean isSupportUpgrade() {
        boolean b = false;
        // Returns false without asking the printer when init has not run.
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            b = PrinterCommands.isSupportUpgrade(mPrinter);
        }

        return b;
    }

    /**
     * Returns false without trying when the client was never created; otherwise it returns the
     * client's own result.
     */
    @Override
    public boolean connect(String address) {
        boolean b = false;
        if (fscSppApi == null) {
            XLog.e("printer", "close failed! fscSppApi is null");
        } else {
            b = fscSppApi.connect(address);
        }

        return b;
    }

    @Override
    public boolean isBtEnabled() {
        boolean b = false;
        if (fscSppApi == null) {
            XLog.e("printer", "close failed! fscSppApi is null");
        } else {
            b = fscSppApi.isBtEnabled();
        }

        return b;
    }

    @Override
    public int enterUpdateMode() {
        // -1 stays the result when init has not run.
        int i = -1;
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            i = PrinterCommands.enterUpdateMode(mPrinter);
        }

        return i;
    }

    @Override
    public void startCpcl(int orientation, int pageOffset, int qty) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.startCpcl(orientation, pageOffset, qty, mPrinter);
        }
    }

    @Override
    public void boldFontStartCpcl(int bold) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.boldFontStartCpcl(bold, mPrinter);
        }
    }

    @Override
    public void boldFontEndCpcl() {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.boldFontEndCpcl(mPrinter);
        }
    }

    @Override
    public void rectangularBoxCpcl(int left, int top, int right, int bottom, int lineWidth) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.rectangularBoxCpcl(left, top, right, bottom, lineWidth, mPrinter);
        }
    }

    @Override
    public void lineSegmentCpcl(int xStart, int yStart, int xEnd, int yEnd, int lineWidth) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.lineSegmentCpcl(xStart, yStart, xEnd, yEnd, lineWidth, mPrinter);
        }
    }

    @Override
    public void pringTextCpcl(int x, int y, int xMul, int yyMul, int line, String text) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.printTextCpcl(x, y, xMul, yyMul, line, text, mPrinter);
        }
    }

    @Override
    public void pringBmpCpcl(int x, int y, Bitmap bitmap) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.printBmpCpcl(x, y, bitmap, mPrinter);
        }
    }

    @Override
    public void pringCodeCpcl(boolean isVertical, String type, int widthScale, int heightScale, int x, int y, int codeHeight, String codeContent) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.printCodeCpcl(isVertical, type, widthScale, heightScale, x, y, codeHeight, codeContent, mPrinter);
        }
    }

    @Override
    public void pringQrCpcl(int left, int top, int codeWidth, int model, String errorCorrectLeve, String codeContent) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.printQrCpcl(left, top, codeWidth, model, errorCorrectLeve, codeContent, mPrinter);
        }
    }

    public void setLabelWidthCpcl(int width) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.setLabelWidthCpcl(width, mPrinter);
        }
    }

    @Override
    public void calibrateCpcl() {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.calibrateCpcl(mPrinter);
        }
    }

    @Override
    public void printCpcl() {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.printCpcl(mPrinter);
        }
    }

    /**
     * An empty string comes back when init has not run; printLabelNewEsc then treats the printer
     * as having no usable version and takes printLabelEsc.
     */
    @Override
    public String getQueryVersionEsc() {
        String s = "";
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            s = PrinterCommands.getQueryVersionEsc(mPrinter);
        }
        return s;
    }

    @Override
    public byte[] getPrinterStatusEsc() {
        // An empty array, not null, is returned when init has not run.
        byte[] bytes = new byte[0];
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            bytes = PrinterCommands.getPrinterStatusEsc(mPrinter);
        }

        return bytes;
    }

    @Override
    public byte[] getPrinterErrorStatusEsc() {
        byte[] bytes = new byte[0];
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            bytes = PrinterCommands.getPrinterErrorStatusEsc(mPrinter);
        }

        return bytes;
    }

    @Override
    public byte[] getRibbonMessageEsc() {
        byte[] bytes = new byte[0];
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            bytes = PrinterCommands.getRibbonMessageEsc(mPrinter);
        }

        return bytes;
    }

    @Override
    public byte[] getPrinterCacheSizeEsc() {
        byte[] bytes = new byte[0];
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            bytes = PrinterCommands.getPrinterCacheSizeEsc(mPrinter);
        }

        return bytes;
    }

    /**
     * Sends a fixed query and polls returnData, which SppCallbacksImp fills with the next incoming
     * packet. It returns the first two bytes of that packet, or two zero bytes when no packet of
     * at least two bytes arrives within about one second.
     */
    @Override
    public byte[] getBatteryVoltageEsc() {
        // Set to null first so a packet received before this query cannot end the wait.
        returnData = null;
        mPrinter.sendBytesData(new byte[]{0x1d, 0x28, 0x48, 0x02, 0x00, 0x32, 0x30});
        long start = System.currentTimeMillis();
        // wait up to one second for the printer to answer
        while (true) {
            // The loop spins without sleeping and ends on the first non-empty packet, whatever
            // reply that packet holds.
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed > 1000) {
                break;
            }
            if (returnData != null && returnData.length > 0) {
                break;
            }
        }
        // A one-byte packet, an empty array left by clearReturnData, or a timeout all give {0, 0}.
        if (returnData == null || returnData.length < 2) {
            return new byte[2];
        } else {
            return new byte[]{returnData[0], returnData[1]};
        }
    }

    @Override
    public byte[] getPrinterTransmissionStatusEsc(int n) {
        byte[] bytes = new byte[0];
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            bytes = PrinterCommands.getPrinterTransmissionStatusEsc(n, mPrinter);
        }

        return bytes;
    }

    @Override
    public int sendData(String data) {
        // -1 stays the result when init has not run.
        int i = -1;
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            i = PrinterCommands.sendData(data, mPrinter);
        }

        return i;
    }

    @Override
    public void printLabelEsc(Bitmap bitmap, int width, int height, int density, int speed) {
        // Cleared first, so after printLabelNewEsc falls back to this path, its later pages also
        // use this path.
        isPrintLabelNew = false;

        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            // Density and speed go through the range-checked setters below, so values outside
            // their ranges send nothing for that setting.
            mPrinter.setPrintDesityEsc(density);
            mPrinter.setPrintSpeedEsc(speed);
            PrinterCommands.printLabelEsc(bitmap, width, height, mPrinter);
        }
    }

    /**
     * Picks between PrinterCommands.printLabelNewEsc and printLabelEsc. Only a call with height
     * above 1 and width equal to 1 queries the printer. Calls with any other width reuse the
     * choice held in isPrintLabelNew, and a height of 1 or less always takes printLabelEsc.
     */
    @Override
    public void printLabelNewEsc(Bitmap bitmap, int height, int width, int concentration, int quality, int pitch) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {

            if (height > 1) {
                if (width == 1) {
                    // Characters 7 and 8 of the version go through corresponding and are joined
                    // with characters 9 to 12. For example, characters 7 to 12 reading C, A, 0, 3,
                    // 2, 0 give 200320, which just meets the threshold below.
                    String version = mPrinter.getQueryVersionEsc();
                    if (!TextUtils.isEmpty(version) && version.length() >= 13) {
                        String first = version.substring(7, 8);
                        String second = version.substring(8, 9);
                        String rest = version.substring(9, 13);
                        first = corresponding(first);
                        second = corresponding(second);
                        String versionNumber = first + second + rest;
                        byte[] buffer = getPrinterCacheSizeEsc();
                        Log.i("TAG", version + "      " + versionNumber);
                        // The new path needs version number >= 200320 and a cache size, read from
                        // bytes 4 (low) and 5 (high) unsigned, larger than the bitmap height. For
                        // example, bytes 0x20 and 0x03 give 800. A version whose six characters
                        // are not all digits after mapping takes printLabelEsc.
                        if (versionNumber.matches("\\d{6}") && Integer.parseInt(versionNumber) >= 200320 && buffer != null && buffer.length >= 6 && ((((buffer[5] & 0xff) << 8) + (buffer[4] & 0xff)) > bitmap.getHeight())) {
                            mPrinter.setPrintDesityEsc(concentration);
                            mPrinter.setPrintSpeedEsc(quality);

                            PrinterCommands.printLabelNewEsc(bitmap, height, width, pitch, mPrinter);
                            // Remembered so that following calls with width other than 1 skip the
                            // version and cache queries.
                            isPrintLabelNew = true;
                        } else {
                            // This fallback also resets isPrintLabelNew to false inside
                            // printLabelEsc.
                            mPrinter.printLabelEsc(bitmap, height, width, concentration, quality);
                        }
                    } else {
                        mPrinter.printLabelEsc(bitmap, height, width, concentration, quality);
                    }
                } else {
                    if (isPrintLabelNew) {
                        PrinterCommands.printLabelNewEsc(bitmap, height, width, pitch, mPrinter);
                    } else {
                        mPrinter.printLabelEsc(bitmap, height, width, concentration, quality);
                    }
                }
            } else {
                mPrinter.printLabelEsc(bitmap, height, width, concentration, quality);
            }
        }
    }

    @Override
    public void printLabel60DCEsc(Bitmap taobaoBitmap, Bitmap deliveryBitmap, int taobaoHeight,
                                  int deliveryHeight, boolean deliveryBoolean,
                                  String sorter, int width, int height, PrintCallback printCallbacks) {
        // Without init, the caller learns of the failure through the callback with printType -1
        // instead of a log line.
        if (mPrinter == null) {
            PrintStatus status = new PrintStatus();
            status.printType = -1;
            printCallbacks.onPrintPallback(status);
        } else {
            PrinterCommands.printLabel60DCEsc(taobaoBitmap, deliveryBitmap, taobaoHeight, deliveryHeight, deliveryBoolean,
                    sorter, width, height, mPrinter, printCallbacks);
        }
    }

    @Override
    public void printLabel68DCEsc(Bitmap bitmap, int top, int left, boolean isDoubleDense,
                                  String printScope, int speed, int density, PrintCallback printCallbacks){
        // Reports a missing init through the callback in the same way as printLabel60DCEsc.
        if (mPrinter == null) {
            PrintStatus status = new PrintStatus();
            status.printType = -1;
            printCallbacks.onPrintPallback(status);
        } else {
            PrinterCommands.printLabel68DCEsc(bitmap, top, left, isDoubleDense, printScope, speed, density, mPrinter, printCallbacks);
        }
    }

    @Override
    public boolean isSendData() {
        boolean b = false;
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            b = PrinterCommands.isSendData(mPrinter);
        }

        return b;
    }

    /**
     * Only sets the static PrinterCommands.stopped flag; it sends nothing to the printer and runs
     * even before init.
     */
    @Override
    public void stopPrinting() {
        PrinterCommands.stopped = true;
    }

    @Override
    public void startScan(int timeout) {
        // The connection and scan methods check the client rather than mPrinter.
        if (fscSppApi == null) {
            XLog.e("printer", "close failed! fscSppApi is null");
        } else {
            fscSppApi.startScan(timeout);
        }
    }

    @Override
    public void closeConnection() {
        if (fscSppApi == null) {
            XLog.e("printer", "close failed! fscSppApi is null");
        } else {
            fscSppApi.disconnect();
        }
    }

    @Override
    public void stopScan() {
        if (fscSppApi == null) {
            XLog.e("printer", "close failed! fscSppApi is null");
        } else {
            fscSppApi.stopScan();
        }
    }

    @Override
    public void initializePrinterEsc() {
        // Sends a fixed two-byte sequence through the default batching.
        sendBytesData(new byte[]{0x1b, 0x40});
    }

    /**
     * Uses a 60 ms pause and 512-byte batches.
     */
    @Override
    public int sendBytesData(byte[] srcData) {
        return sendBytesData(srcData, 60, 512);
    }

    /**
     * Returns -1 when the client is missing, -2 for null or empty data, and -3 when the final send
     * reports failure. Otherwise it returns the full input length. Only the final send's result
     * decides the return value.
     */
    @Override
    public int sendBytesData(byte[] srcData, int timeOut, int batchSize) {
        int result = -3;
        if (fscSppApi == null) {
            XLog.e("PrinterInstance", "sendBytesData failed! myPrinterPort is null");
            result = -1;
        } else if (srcData == null || srcData.length == 0) {
            XLog.w("PrinterInstance", "sendBytesData failed! srcData is null or srcData has no srcData!");
            result = -2;
        } else {

            Log.d("10000", "分包大小:512");

            // Count of full batches: 1300 bytes with a batch size of 512 give 2, and indexOf gets
            // the 276-byte remainder.
            int lastBatchSize = srcData.length / batchSize;
            // One buffer is reused for every full batch and refilled before each send.
            byte[] batchData = new byte[batchSize];
            byte[] indexOf = new byte[srcData.length - batchSize * lastBatchSize];

            if (lastBatchSize > 0) {
                for (int i = 0; i <= lastBatchSize - 1; i++) {
                    System.arraycopy(srcData, i * batchSize, batchData, 0, batchSize);
                    fscSppApi.send(batchData);
                    // Pause after each full batch; an interrupt is printed and sending goes on,
                    // with the thread's interrupt flag left cleared.
                    try {
                        Thread.sleep(timeOut);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // When the length is an exact multiple of batchSize, the remainder is an empty
                // array and it is still passed to send.
                System.arraycopy(srcData, lastBatchSize * batchSize, indexOf, 0, srcData.length - lastBatchSize * batchSize);
                boolean send = fscSppApi.send(indexOf);
                if (!send) {
                    return result;
                }
            } else {
                // Data shorter than one batch goes out in a single send.
                boolean send = fscSppApi.send(srcData);
                if (!send) {
                    return result;
                }
            }

            // A final pause follows the last send, so 1300 bytes at 60 ms take three pauses, about
            // 180 ms.
            try {
                Thread.sleep(timeOut);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            result = srcData.length;
        }

        return result;
    }

    @Override
    public void clearReturnData() {
        // Replaces the last packet with an empty array until the next incoming packet overwrites
        // it.
        returnData = new byte[0];
    }

    @Override
    public void clearReturnData6068() {
        // Drops the last parsed frame; leftData is left as it is.
        returnData6068 = new byte[0];
    }

    @Override
    public void goToTheNextPageEsc() {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.goToTheNextPageEsc(mPrinter);
        }
    }

    @Override
    public byte[] getReturnData() {
        // Returns the shared array itself, which may be null while a getBatteryVoltageEsc query
        // has had no reply.
        return returnData;
    }

    @Override
    public void printCenteredTextEsc(String text) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.printCenteredTextEsc(text, mPrinter);
        }
    }

    @Override
    public void printLeftTextEsc(String text) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.printLeftTextEsc(text, mPrinter);
        }
    }

    @Override
    public void printRightTextEsc(String text) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.printRightTextEsc(text, mPrinter);
        }
    }

    @Override
    public void printTextEsc(String text) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.printTextEsc(text, mPrinter);
        }
    }

    @Override
    public void setUnderlineModeEsc(int n) {
        PrinterCommands.setUnderlineModeEsc(n, mPrinter);
    }

    @Override
    public void printTheLowerFigureEsc(int n) {
        PrinterCommands.printTheLowerFigureEsc(n, mPrinter);
    }

    @Override
    public void setTheLowerFigureEsc(int n, Bitmap bitmap) {
        PrinterCommands.setTheLowerFigureEsc(n, bitmap, mPrinter);
    }

    @Override
    public void setPrintDesityEsc(int intensity) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            // Values outside 0 to 14 send nothing and are not logged.
            if (intensity >= 0 && intensity <= 14) {
                PrinterCommands.setPrintDensityEsc(intensity, mPrinter);
            }
        }
    }

    @Override
    public void setPrintSpeedEsc(int grade) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            // Values outside 0 to 4 send nothing and are not logged.
            if (grade >= 0 && grade <= 4) {
                PrinterCommands.setPrintSpeedEsc(grade, mPrinter);
            }
        }
    }

    @Override
    public void setPrintQulityEsc(int n) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            // Only 0, 1 or 2 is passed on; any other value sends nothing.
            if (n <= 2 && n >= 0) {
                PrinterCommands.setPrintQualityEsc(n, mPrinter);
            }
        }
    }

    @Override
    public void setPageTypeEsc(int n) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            // Only 0, 1 or 2 is passed on; any other value sends nothing.
            if (n <= 2 && n >= 0) {
                PrinterCommands.setPageTypeEsc(n, mPrinter);
            }
        }
    }

    @Override
    public void printImageEsc(Bitmap bitmap, PAlign algin, int lineSpace, boolean fill) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.printImageEsc(bitmap, algin, lineSpace, fill, mPrinter);
        }
    }

    @Override
    public void printColorImg2GrayEsc(Bitmap src, PAlign align, int top, boolean removeCache) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.printColorImg2GrayEsc(src, align, top, removeCache, mPrinter);
        }
    }

    @Override
    public void printCodeEsc(byte codeList, int left, int size, int right, String printStr) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            // Bundles the five values into a Barcode before handing it to PrinterCommands.
            PrinterCommands.printCodeEsc(new Barcode(codeList, left, size, right, printStr), mPrinter);
        }
    }

    @Override
    public void setPutySppCallbacksImp(PutySppCallbacksImp putySppCallbacksImp) {
        // Replaces any earlier listener; setting null stops forwarding, because SppCallbacksImp
        // checks for null.
        this.putySppCallbacksImp = putySppCallbacksImp;
    }

    @Override
    public void setDeviceFoundImp(DeviceFoundImp deviceFoundImp) {
        this.deviceFoundImp = deviceFoundImp;
    }

    @Override
    public byte[] getReturnData6068() {
        // Returns the last complete frame, header included, or null if none has been parsed and
        // clearReturnData6068 was never called.
        return returnData6068;
    }

    @Override
    public byte[] queryPrinterInformationEsc(int n) {
        byte[] bytes = new byte[0];
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            bytes = PrinterCommands.queryPrinterInformationEsc(n, mPrinter);
        }

        return bytes;
    }

    @Override
    public void printLabelPT80(Bitmap bitmap, int moreConcentration, int left, int top, int doubleLabel, int mode) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.printLabelPT80(bitmap, moreConcentration, left, top, doubleLabel, mode, mPrinter);
        }
    }

    @Override
    public void printLabelOP380Cpcl(Bitmap bitmap, int num, int mode) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            // The bitmap is always placed at 0, 0 on this path.
            PrinterCommands.printLabelOP380Cpcl(0, 0, num, mode, bitmap, mPrinter);
        }
    }

    @Override
    public void printLabelT6000ACEsc(Bitmap bitmap, int count, int bwPureLines, int mode) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.printLabelT6000ACEsc(bitmap, count, bwPureLines, mode, mPrinter);
        }
    }

    @Override
    public void printLabelT32Esc(Bitmap bitmap, boolean isPrintingShadow, boolean
            isBurnLine, boolean strongPrintMode, int plateWidth, int plateHeight, int n) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.printLabelT32Esc(bitmap, isPrintingShadow, isBurnLine, strongPrintMode, plateWidth, plateHeight, n, mPrinter);
        }
    }

    @Override
    public void printLabelT3280Esc(Bitmap bitmap, boolean isPrintingShadow, boolean
            isBurnLine, boolean strongPrintMode, int plateWidth, int plateHeight, int n) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.printLabelT3280Esc(bitmap, isPrintingShadow, isBurnLine, strongPrintMode, plateWidth, plateHeight, n, mPrinter);
        }
    }

    @Override
    public void drawLineEsc(int isPrintingShadow, int isBurnLine, int strongPrintMode) {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            // Any negative argument makes the call do nothing, with no log entry.
            if (isPrintingShadow < 0 || isBurnLine < 0 || strongPrintMode < 0) {

            } else {
                PrinterCommands.drawLineEsc(isPrintingShadow, isBurnLine, strongPrintMode, mPrinter);
            }
        }
    }

    @Override
    public void closePrinterEsc() {
        if (mPrinter == null) {
            XLog.e("printer", "close failed! myPrinterPort is null");
        } else {
            PrinterCommands.closePrinterEsc(mPrinter);
        }
    }

    @Override
    public void enterEsc() {
        // Sends a single byte through the default batching.
        sendBytesData(new byte[]{0x0d});
    }

    /**
     * Maps a single letter A to J onto a digit 0 to 9. Any other string, digits included, comes
     * back unchanged, so a version character that is already a digit passes through.
     */
    private String corresponding(String str) {
        switch (str) {
            case "A":
                str = "0";
                break;
            case "B":
                str = "1";
                break;
            case "C":
                str = "2";
                break;
            case "D":
                str = "3";
                break;
            case "E":
                str = "4";
                break;
            case "F":
                str = "5";
                break;
            case "G":
                str = "6";
                break;
            case "H":
                str = "7";
                break;
            case "I":
                str = "8";
                break;
            case "J":
                str = "9";
                break;
            default:
                break;
        }

        return str;
    }

    /**
     * Finds the first three-byte header followed by a two-byte body length in data, which is
     * leftData joined with the newest packet. A complete frame is copied to returnData6068 and any
     * bytes after it are kept in leftData; an incomplete frame is kept whole in leftData to wait
     * for more bytes. Bytes before the header are dropped, only the first header is handled per
     * call, and leftData is not changed when no header is found.
     */
    void analysisPrintDataWithData(byte[] data) {
        int k = 0;
        for (int i = 0; i < data.length; i++) {
            // The bound needs the header, both length bytes and at least one more byte to be
            // present; a shorter tail is not matched in this call.
            if (i + 5 < data.length && data[i] == 0x1d && data[i + 1] == 0x28 && data[i + 2] == 0x4c) {
                // Body length, low byte first, both bytes unsigned. For example, 0x10 then 0x00
                // gives k = 16, so the whole frame is 21 bytes.
                k = (data[i + 3] & 0xff) | ((data[i + 4] & 0xff) << 8);
                if (k <= data.length - (i + 5)) {
                    // More bytes follow the frame, so they are kept in leftData for the next
                    // packet. An exact fit empties leftData.
                    if (k < data.length - (i + 5)) {
                        leftData = Arrays.copyOfRange(data, i + 5 + k, data.length);
                    } else {
                        leftData = new byte[0];
                    }
                    // The copy spans the header, the length bytes and the body: 5 + k bytes
                    // starting at i.
                    returnData6068 = Arrays.copyOfRange(data, i, i + k + 5);
                } else {
                    // Incomplete frame: everything from the header onward is kept, so with k = 16
                    // and only 12 bytes from the header, all 12 wait for the next packet and
                    // returnData6068 keeps its previous frame.
                    leftData = Arrays.copyOfRange(data, i, data.length);
                }
                break;
            }
        }
    }
}
