/*
 * Names the operations a Bluetooth label printer object offers: scanning, connecting and raw
 * sends, plus CPCL page commands, ESC commands and model-specific label calls, each group marked
 * by its suffix. Listeners come in through setters. setDeviceFoundImp takes the one told of found
 * devices and a connected printer, and setPutySppCallbacksImp takes the one that gets the SPP
 * layer's events. Most status queries return the printer's answer as a byte array, and the version
 * query returns a String. Two label calls report their outcome through a PrintCallback, and ESC
 * images take a PAlign for their position.
 */
package com.telrovex.sdk.callback;

import android.graphics.Bitmap;

import com.telrovex.sdk.utils.PAlign;

/**
 * The printer SDK's interface: scan for and connect to a Bluetooth printer, send data, query it
 * and print CPCL and ESC labels, text, images and barcodes.
 */
public interface PrinterInstanceApi {

    boolean isSupportUpgrade();

    boolean connect(String address);

    boolean isBtEnabled();

    int enterUpdateMode();

    void startCpcl(int orientation, int pageOffset, int qty);

    void boldFontStartCpcl(int bold);

    void boldFontEndCpcl();

    void rectangularBoxCpcl(int left, int top, int right, int bottom, int lineWidth);

    void lineSegmentCpcl(int xStart, int yStart, int xEnd, int yEnd, int lineWidth);

    void pringTextCpcl(int x, int y, int xMul, int yyMul, int line, String text);

    void pringBmpCpcl(int x, int y, Bitmap bitmap);

    void pringCodeCpcl(boolean isVertical, String type, int widthScale, int heightScale, int x, int y, int codeHeight, String codeContent);

    void pringQrCpcl(int left, int top, int codeWidth, int model, String errorCorrectLeve, String codeContent);

    void calibrateCpcl();

    void printCpcl();

    String getQueryVersionEsc();

    byte[] getPrinterStatusEsc();

    byte[] getPrinterErrorStatusEsc();

    byte[] getRibbonMessageEsc();

    byte[] getPrinterCacheSizeEsc();

    byte[] getBatteryVoltageEsc();

    byte[] getPrinterTransmissionStatusEsc(int n);

    /**
     * sendData takes text and sendBytesData takes raw bytes, and both return an int. The second
     * sendBytesData overload adds a timeout and a batch size to the same byte input.
     */
    int sendData(String data);

    void printLabelEsc(Bitmap bitmap, int width, int height, int density, int speed);

    void printLabelNewEsc(Bitmap bitmap, int height, int width, int concentration, int quality, int pitch);

    /**
     * Of all the print calls here, only this one and printLabel68DCEsc take a PrintCallback, whose
     * onPrintPallback receives the job's PrintStatus. This variant also takes two bitmaps, each
     * with its own height.
     */
    void printLabel60DCEsc(Bitmap taobaoBitmap, Bitmap deliveryBitmap, int taobaoHeight, int deliveryHeight, boolean deliveryBoolean, String sorter, int width, int height, PrintCallback printCallbacks);

    void printLabel68DCEsc(Bitmap bitmap, int top, int left, boolean isDoubleDense, String printScope, int speed, int density, PrintCallback printCallbacks);

    boolean isSendData();

    void stopPrinting();

    void startScan(int timeout);

    void closeConnection();

    void stopScan();

    void initializePrinterEsc();

    int sendBytesData(byte[] srcData);

    int sendBytesData(byte[] srcData, int timeOut, int batchSize);

    /**
     * There are two return buffers, a general one and one used by the 6068-suffixed calls. Each is
     * read through its own getter and emptied by its own clear call, so a caller must pair the
     * right getter with the right clear.
     */
    void clearReturnData();

    void clearReturnData6068();

    void goToTheNextPageEsc();

    byte[] getReturnData();

    void printCenteredTextEsc(String text);

    void printLeftTextEsc(String text);

    void printRightTextEsc(String text);

    void printTextEsc(String text);

    void setUnderlineModeEsc(int n);

    void printTheLowerFigureEsc(int n);

    void setTheLowerFigureEsc(int n, Bitmap bitmap);

    void setPrintDesityEsc(int intensity);

    void setPrintSpeedEsc(int grade);

    void setPrintQulityEsc(int n);

    void setPageTypeEsc(int n);

    /**
     * algin is a PAlign that places the image at the start, centre or end of the line.
     */
    void printImageEsc(Bitmap bitmap, PAlign algin, int lineSpace, boolean fill);

    void printColorImg2GrayEsc(Bitmap src, PAlign align, int top, boolean removeCache);

    void printCodeEsc(byte codeList, int left, int size, int right, String printStr);

    /**
     * The listener set here is an FscSppCallbacks, so it can receive every callback type of the
     * SPP layer.
     */
    void setPutySppCallbacksImp(PutySppCallbacksImp putySppCallbacksImp);

    void setDeviceFoundImp(DeviceFoundImp deviceFoundImp);

    byte[] getReturnData6068();

    byte[] queryPrinterInformationEsc(int n);

    void printLabelPT80(Bitmap bitmap, int moreConcentration, int left, int top, int doubleLabel, int mode);

    void printLabelOP380Cpcl(Bitmap bitmap, int num, int mode);

    void printLabelT6000ACEsc(Bitmap bitmap, int count, int bwPureLines, int mode);

    void printLabelT32Esc(Bitmap bitmap, boolean isPrintingShadow, boolean isBurnLine, boolean strongPrintMode, int plateWidth, int plateHeight, int n);

    void printLabelT3280Esc(Bitmap bitmap, boolean isPrintingShadow, boolean isBurnLine, boolean strongPrintMode, int plateWidth, int plateHeight, int n);

    void drawLineEsc(int isPrintingShadow, int isBurnLine, int strongPrintMode);

    void closePrinterEsc();

    void enterEsc();
}
