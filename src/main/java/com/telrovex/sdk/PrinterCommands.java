package com.telrovex.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.telrovex.sdk.bean.PrintStatus;
import com.telrovex.sdk.callback.PrintCallback;
import com.telrovex.sdk.callback.PrinterInstanceApi;
import com.telrovex.sdk.utils.Barcode;
import com.telrovex.sdk.utils.PAlign;

import java.nio.charset.Charset;

/**
 * The SDK's commands: one static helper per PrinterInstance call, each building the printer's
 * bytes from its parameters and sending them through the PrinterInstanceApi it is given.
 * The *Cpcl calls send CPCL, the *Esc calls ESC/POS where a public command fits. The printer's own
 * settings and queries use its GS ( H commands (1D 28 48 pL pH fn ...), as the battery query
 * 1D 28 48 02 00 32 30 does: fn 0x32 queries, 0x33 print quality, 0x34 page type, and from 0x40
 * the label jobs of each model, whose header carries their parameters as two bytes each, low
 * first, before their bitmaps as GS v 0 raster data and GS FF. Text goes as GBK.
 */
class PrinterCommands {
    /**
     * Set by stopPrinting: a running print job stops before its next part.
     */
    static volatile boolean stopped;
    private static volatile boolean sending;
    private static final Charset GBK = Charset.forName("GBK");
    private static final byte[] NEXT_LABEL = {0x1d, 0x0c};
    private static final int PAPER_WIDTH = 576;

    // ---- bytes ----

    /** a then b in one array. */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = new byte[a.length + b.length];
        System.arraycopy(a, 0, joined, 0, a.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    /** A packet as upper-case hex without separators, e.g. {0x34, 0x56} gives "3456". */
    static String toHex(byte[] packet) {
        StringBuilder hex = new StringBuilder();
        for (byte b : packet) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static byte[] join(byte[]... parts) {
        byte[] joined = new byte[0];
        for (byte[] part : parts) {
            joined = concat(joined, part);
        }
        return joined;
    }

    private static int send(PrinterInstanceApi p, int... command) {
        return p.sendBytesData(bytes(command));
    }

    private static int cpcl(PrinterInstanceApi p, String command) {
        return p.sendBytesData(command.getBytes(GBK));
    }

    /** Sends the query and returns the printer's answer, or no bytes after a second. */
    private static byte[] query(PrinterInstanceApi p, int... command) {
        p.clearReturnData();
        send(p, command);
        long end = System.currentTimeMillis() + 1000;
        byte[] answer = p.getReturnData();
        while ((answer == null || answer.length == 0) && System.currentTimeMillis() < end) {
            pause(5);
            answer = p.getReturnData();
        }
        return answer == null ? new byte[0] : answer;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- images ----

    /**
     * One bit per pixel, rows padded to whole bytes, the leftmost pixel in the high bit; a pixel
     * is dark below half luminance, transparent ones are light. Dithering spreads each pixel's
     * error to its neighbours (Floyd-Steinberg), so grey tones print as dot patterns.
     */
    private static byte[] bits(Bitmap bitmap, boolean dither) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int row = (width + 7) / 8;
        int[] light = new int[width * height];
        for (int i = 0; i < light.length; i++) {
            int c = bitmap.getPixel(i % width, i / width);
            light[i] = Color.alpha(c) < 128 ? 255 : (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
        }
        byte[] bits = new byte[row * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int value = light[y * width + x];
                boolean dark = value < 128;
                if (dark) {
                    bits[y * row + x / 8] |= 0x80 >> (x % 8);
                }
                if (dither) {
                    int error = value - (dark ? 0 : 255);
                    spread(light, width, height, x + 1, y, error * 7 / 16);
                    spread(light, width, height, x - 1, y + 1, error * 3 / 16);
                    spread(light, width, height, x, y + 1, error * 5 / 16);
                    spread(light, width, height, x + 1, y + 1, error / 16);
                }
            }
        }
        return bits;
    }

    private static void spread(int[] light, int width, int height, int x, int y, int error) {
        if (x >= 0 && x < width && y < height) {
            light[y * width + x] += error;
        }
    }

    /** GS v 0: a raster bit image. */
    private static byte[] raster(Bitmap bitmap, boolean dither) {
        int row = (bitmap.getWidth() + 7) / 8;
        int height = bitmap.getHeight();
        return concat(bytes(0x1d, 0x76, 0x30, 0, row, row >> 8, height, height >> 8), bits(bitmap, dither));
    }

    /** CPCL CG: a bitmap at x, y. */
    private static byte[] cg(int x, int y, Bitmap bitmap) {
        String head = "CG " + (bitmap.getWidth() + 7) / 8 + " " + bitmap.getHeight() + " " + x + " " + y + " ";
        return join(head.getBytes(GBK), bits(bitmap, false), "\r\n".getBytes(GBK));
    }

    /** GS ( H fn, each parameter as two bytes low first, then the text. */
    private static byte[] header(int fn, String text, int... params) {
        byte[] words = new byte[params.length * 2];
        for (int i = 0; i < params.length; i++) {
            words[2 * i] = (byte) params[i];
            words[2 * i + 1] = (byte) (params[i] >> 8);
        }
        byte[] body = join(bytes(fn), words, text == null ? new byte[0] : text.getBytes(GBK));
        return concat(bytes(0x1d, 0x28, 0x48, body.length, body.length >> 8), body);
    }

    private static int flag(boolean value) {
        return value ? 1 : 0;
    }

    // ---- print jobs ----

    /**
     * Sends a job's parts in order, each after checking that stopPrinting was not called. False
     * when it was stopped or a part could not be sent.
     */
    private static boolean job(PrinterInstanceApi p, byte[]... parts) {
        stopped = false;
        sending = true;
        try {
            for (byte[] part : parts) {
                if (stopped || p.sendBytesData(part) < 0) {
                    return false;
                }
            }
            return true;
        } finally {
            sending = false;
        }
    }

    /**
     * Reports a 60DC/68DC job: the printer answers a GS ( L frame whose first body byte is 0 when
     * the label printed.
     */
    private static void report(PrinterInstanceApi p, boolean sent, PrintCallback callback) {
        PrintStatus status = new PrintStatus();
        if (!sent) {
            status.printType = stopped ? PrintStatus.STOPPED : PrintStatus.FAILED;
        } else {
            long end = System.currentTimeMillis() + 3000;
            byte[] frame = p.getReturnData6068();
            while ((frame == null || frame.length < 6) && System.currentTimeMillis() < end) {
                pause(10);
                frame = p.getReturnData6068();
            }
            if (frame == null || frame.length < 6) {
                status.printType = PrintStatus.NO_ANSWER;
            } else {
                status.printType = frame[5] == 0 ? PrintStatus.PRINTED : PrintStatus.FAILED;
            }
        }
        callback.onPrintPallback(status);
    }

    /** A label of the given size. */
    static void printLabelEsc(Bitmap bitmap, int width, int height, PrinterInstanceApi p) {
        job(p, header(0x40, null, width, height), raster(bitmap, false), NEXT_LABEL);
    }

    /** A label on the new path, which also sets the gap (pitch) to the next label. */
    static void printLabelNewEsc(Bitmap bitmap, int height, int width, int pitch, PrinterInstanceApi p) {
        job(p, header(0x41, null, height, width, pitch), raster(bitmap, false), NEXT_LABEL);
    }

    /** The shop part, then the delivery part when wanted, with the sorter code on the label. */
    static void printLabel60DCEsc(Bitmap taobaoBitmap, Bitmap deliveryBitmap, int taobaoHeight, int deliveryHeight,
                  boolean deliveryBoolean, String sorter, int width, int height, PrinterInstanceApi p,
                  PrintCallback printCallbacks) {
        p.clearReturnData6068();
        byte[] head = header(0x42, sorter, taobaoHeight, deliveryHeight, width, height);
        boolean sent = deliveryBoolean
                ? job(p, head, raster(taobaoBitmap, false), raster(deliveryBitmap, false), NEXT_LABEL)
                : job(p, head, raster(taobaoBitmap, false), NEXT_LABEL);
        report(p, sent, printCallbacks);
    }

    static void printLabel68DCEsc(Bitmap bitmap, int top, int left, boolean isDoubleDense, String printScope, int speed,
                  int density, PrinterInstanceApi p, PrintCallback printCallbacks) {
        p.setPrintSpeedEsc(speed);
        p.setPrintDesityEsc(density);
        p.clearReturnData6068();
        boolean sent = job(p, header(0x43, printScope, top, left, flag(isDoubleDense)), raster(bitmap, false), NEXT_LABEL);
        report(p, sent, printCallbacks);
    }

    static void printLabelPT80(Bitmap bitmap, int moreConcentration, int left, int top, int doubleLabel, int mode, PrinterInstanceApi p) {
        job(p, header(0x44, null, moreConcentration, left, top, doubleLabel, mode), raster(bitmap, false), NEXT_LABEL);
    }

    /**
     * T6000AC: count copies, each sent once the printer acknowledged the one before with the
     * reply 12 34 56 (within three seconds).
     */
    static void printLabelT6000ACEsc(Bitmap bitmap, int count, int bwPureLines, int mode, PrinterInstanceApi p) {
        byte[] label = join(header(0x45, null, bwPureLines, mode), raster(bitmap, false), NEXT_LABEL);
        stopped = false;
        sending = true;
        try {
            for (int i = 0; i < count && !stopped; i++) {
                PrinterInstance.returnDataT6000 = "";
                if (p.sendBytesData(label) < 0) {
                    return;
                }
                long end = System.currentTimeMillis() + 3000;
                while (!"123456".equals(PrinterInstance.returnDataT6000)) {
                    if (System.currentTimeMillis() > end) {
                        return;
                    }
                    pause(10);
                }
            }
        } finally {
            sending = false;
        }
    }

    static void printLabelT32Esc(Bitmap bitmap, boolean isPrintingShadow, boolean isBurnLine, boolean strongPrintMode,
                  int plateWidth, int plateHeight, int n, PrinterInstanceApi p) {
        job(p, header(0x46, null, flag(isPrintingShadow), flag(isBurnLine), flag(strongPrintMode), plateWidth, plateHeight, n),
                raster(bitmap, false), NEXT_LABEL);
    }

    static void printLabelT3280Esc(Bitmap bitmap, boolean isPrintingShadow, boolean isBurnLine, boolean strongPrintMode,
                  int plateWidth, int plateHeight, int n, PrinterInstanceApi p) {
        job(p, header(0x47, null, flag(isPrintingShadow), flag(isBurnLine), flag(strongPrintMode), plateWidth, plateHeight, n),
                raster(bitmap, false), NEXT_LABEL);
    }

    /** OP380, in CPCL: num copies of the bitmap at x, y; mode 1 feeds to the next label. */
    static void printLabelOP380Cpcl(int x, int y, int num, int mode, Bitmap bitmap, PrinterInstanceApi p) {
        job(p, ("! 0 200 200 " + bitmap.getHeight() + " " + num + "\r\n").getBytes(GBK), cg(x, y, bitmap),
                ((mode == 1 ? "FORM\r\n" : "") + "PRINT\r\n").getBytes(GBK));
    }

    static void drawLineEsc(int isPrintingShadow, int isBurnLine, int strongPrintMode, PrinterInstanceApi p) {
        p.sendBytesData(header(0x48, null, isPrintingShadow, isBurnLine, strongPrintMode));
    }

    static void closePrinterEsc(PrinterInstanceApi p) {
        p.sendBytesData(header(0x49, null));
    }

    static int enterUpdateMode(PrinterInstanceApi p) {
        return p.sendBytesData(header(0x4a, null));
    }

    static boolean isSendData(PrinterInstanceApi p) {
        return sending;
    }

    /** GS FF: feeds to the start of the next label. */
    static void goToTheNextPageEsc(PrinterInstanceApi p) {
        p.sendBytesData(NEXT_LABEL);
    }

    // ---- CPCL ----

    /** Starts a page of the given height, moved right by offset, printed qty times. */
    static void startCpcl(int height, int offset, int qty, PrinterInstanceApi p) {
        cpcl(p, "! " + offset + " 200 200 " + height + " " + qty + "\r\n");
    }

    static void boldFontStartCpcl(int bold, PrinterInstanceApi p) {
        cpcl(p, "SETBOLD " + bold + "\r\n");
    }

    static void boldFontEndCpcl(PrinterInstanceApi p) {
        cpcl(p, "SETBOLD 0\r\n");
    }

    static void rectangularBoxCpcl(int left, int top, int right, int bottom, int lineWidth, PrinterInstanceApi p) {
        cpcl(p, "BOX " + left + " " + top + " " + right + " " + bottom + " " + lineWidth + "\r\n");
    }

    static void lineSegmentCpcl(int xStart, int yStart, int xEnd, int yEnd, int lineWidth, PrinterInstanceApi p) {
        cpcl(p, "LINE " + xStart + " " + yStart + " " + xEnd + " " + yEnd + " " + lineWidth + "\r\n");
    }

    /** Text in font 24 magnified xMul by yMul, underlined when line is not 0. */
    static void printTextCpcl(int x, int y, int xMul, int yMul, int line, String text, PrinterInstanceApi p) {
        String underline = line != 0 ? "UNDERLINE ON\r\n" : "";
        cpcl(p, "SETMAG " + xMul + " " + yMul + "\r\n" + underline + "TEXT 24 0 " + x + " " + y + " " + text + "\r\n"
                + (line != 0 ? "UNDERLINE OFF\r\n" : "") + "SETMAG 0 0\r\n");
    }

    static void printBmpCpcl(int x, int y, Bitmap bitmap, PrinterInstanceApi p) {
        p.sendBytesData(cg(x, y, bitmap));
    }

    /** BARCODE or VBARCODE type, narrow bar width, wide-to-narrow ratio, height, position, data. */
    static void printCodeCpcl(boolean isVertical, String type, int widthScale, int heightScale, int x, int y, int codeHeight,
                  String codeContent, PrinterInstanceApi p) {
        cpcl(p, (isVertical ? "VBARCODE " : "BARCODE ") + type + " " + widthScale + " " + heightScale + " "
                + codeHeight + " " + x + " " + y + " " + codeContent + "\r\n");
    }

    /** A QR code of the given model and unit width, error correction H, Q, M or L. */
    static void printQrCpcl(int left, int top, int codeWidth, int model, String errorCorrectLeve, String codeContent, PrinterInstanceApi p) {
        cpcl(p, "BARCODE QR " + left + " " + top + " M " + model + " U " + codeWidth + "\r\n"
                + errorCorrectLeve + "A," + codeContent + "\r\nENDQR\r\n");
    }

    static void setLabelWidthCpcl(int width, PrinterInstanceApi p) {
        cpcl(p, "PAGE-WIDTH " + width + "\r\n");
    }

    /** FORM: after printing, feed to the top of the next label. */
    static void calibrateCpcl(PrinterInstanceApi p) {
        cpcl(p, "FORM\r\n");
    }

    static void printCpcl(PrinterInstanceApi p) {
        cpcl(p, "PRINT\r\n");
    }

    // ---- ESC queries ----

    /** GS I 41: the firmware version, without the reply's leading 5F and closing NUL. */
    static String getQueryVersionEsc(PrinterInstanceApi p) {
        String version = new String(query(p, 0x1d, 0x49, 0x41), GBK);
        if (version.startsWith("_")) {
            version = version.substring(1);
        }
        int end = version.indexOf('\0');
        return end < 0 ? version : version.substring(0, end);
    }

    /** A printer that reports its firmware version can take an upgrade. */
    static boolean isSupportUpgrade(PrinterInstanceApi p) {
        return !getQueryVersionEsc(p).isEmpty();
    }

    /** DLE EOT 1: printer status. */
    static byte[] getPrinterStatusEsc(PrinterInstanceApi p) {
        return query(p, 0x10, 0x04, 0x01);
    }

    /** DLE EOT 3: error status. */
    static byte[] getPrinterErrorStatusEsc(PrinterInstanceApi p) {
        return query(p, 0x10, 0x04, 0x03);
    }

    static byte[] getRibbonMessageEsc(PrinterInstanceApi p) {
        return query(p, 0x1d, 0x28, 0x48, 0x02, 0x00, 0x32, 0x32);
    }

    /** The cache size, in bytes 4 (low) and 5 (high) of the answer. */
    static byte[] getPrinterCacheSizeEsc(PrinterInstanceApi p) {
        return query(p, 0x1d, 0x28, 0x48, 0x02, 0x00, 0x32, 0x31);
    }

    /** GS r n: transmission status. */
    static byte[] getPrinterTransmissionStatusEsc(int n, PrinterInstanceApi p) {
        return query(p, 0x1d, 0x72, n);
    }

    /** GS I n: printer information. */
    static byte[] queryPrinterInformationEsc(int n, PrinterInstanceApi p) {
        return query(p, 0x1d, 0x49, n);
    }

    // ---- ESC text, settings, images and barcodes ----

    static int sendData(String data, PrinterInstanceApi p) {
        return p.sendBytesData(data.getBytes(GBK));
    }

    private static void line(int align, String text, PrinterInstanceApi p) {
        p.sendBytesData(join(bytes(0x1b, 0x61, align), text.getBytes(GBK), bytes(0x0a)));
    }

    static void printCenteredTextEsc(String text, PrinterInstanceApi p) {
        line(1, text, p);
    }

    static void printLeftTextEsc(String text, PrinterInstanceApi p) {
        line(0, text, p);
    }

    static void printRightTextEsc(String text, PrinterInstanceApi p) {
        line(2, text, p);
    }

    static void printTextEsc(String text, PrinterInstanceApi p) {
        p.sendBytesData(concat(text.getBytes(GBK), bytes(0x0a)));
    }

    /** ESC - n: underline off (0), one dot (1) or two dots (2). */
    static void setUnderlineModeEsc(int n, PrinterInstanceApi p) {
        send(p, 0x1b, 0x2d, n);
    }

    /** GS ( L fn 69: prints the bitmap that setTheLowerFigureEsc stored in the printer as n. */
    static void printTheLowerFigureEsc(int n, PrinterInstanceApi p) {
        send(p, 0x1d, 0x28, 0x4c, 0x06, 0x00, 0x30, 0x45, 'T', 0x30 + n, 0x01, 0x01);
    }

    /** GS ( L fn 67: stores the bitmap in the printer's memory under the key T and n. */
    static void setTheLowerFigureEsc(int n, Bitmap bitmap, PrinterInstanceApi p) {
        byte[] data = bits(bitmap, false);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int length = 11 + data.length;
        p.sendBytesData(concat(bytes(0x1d, 0x28, 0x4c, length, length >> 8, 0x30, 0x43, 0x30, 'T', 0x30 + n, 0x01,
                width, width >> 8, height, height >> 8, 0x31), data));
    }

    /** GS ( K fn 49: print density. */
    static void setPrintDensityEsc(int intensity, PrinterInstanceApi p) {
        send(p, 0x1d, 0x28, 0x4b, 0x02, 0x00, 0x31, intensity);
    }

    /** GS ( K fn 50: print speed. */
    static void setPrintSpeedEsc(int grade, PrinterInstanceApi p) {
        send(p, 0x1d, 0x28, 0x4b, 0x02, 0x00, 0x32, grade);
    }

    static void setPrintQualityEsc(int n, PrinterInstanceApi p) {
        send(p, 0x1d, 0x28, 0x48, 0x02, 0x00, 0x33, n);
    }

    /** 0 continuous paper, 1 labels with gaps, 2 black marks. */
    static void setPageTypeEsc(int n, PrinterInstanceApi p) {
        send(p, 0x1d, 0x28, 0x48, 0x02, 0x00, 0x34, n);
    }

    /** ESC a, ESC 3 line spacing, the bitmap (scaled to the paper's 576 dots when fill), LF. */
    static void printImageEsc(Bitmap bitmap, PAlign algin, int lineSpace, boolean fill, PrinterInstanceApi p) {
        if (fill) {
            bitmap = Bitmap.createScaledBitmap(bitmap, PAPER_WIDTH, bitmap.getHeight() * PAPER_WIDTH / bitmap.getWidth(), true);
        }
        sending = true;
        p.sendBytesData(join(bytes(0x1b, 0x61, algin.ordinal(), 0x1b, 0x33, lineSpace), raster(bitmap, false), bytes(0x0a)));
        sending = false;
    }

    /** A colour image dithered to dots, after ESC @ when removeCache and a feed of top dots. */
    static void printColorImg2GrayEsc(Bitmap src, PAlign align, int top, boolean removeCache, PrinterInstanceApi p) {
        byte[] start = removeCache ? bytes(0x1b, 0x40) : new byte[0];
        sending = true;
        p.sendBytesData(join(start, bytes(0x1b, 0x61, align.ordinal(), 0x1b, 0x4a, top), raster(src, true), bytes(0x0a)));
        sending = false;
    }

    /** GS L left margin, GS w module width, GS h height, GS k type and data, LF. */
    static void printCodeEsc(Barcode barcode, PrinterInstanceApi p) {
        byte[] data = barcode.content.getBytes(GBK);
        p.sendBytesData(join(bytes(0x1d, 0x4c, barcode.leftMargin, barcode.leftMargin >> 8, 0x1d, 0x77, barcode.width,
                0x1d, 0x68, barcode.height, 0x1d, 0x6b, barcode.type, data.length), data, bytes(0x0a)));
    }
}
