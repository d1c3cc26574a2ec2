/*
 * Every drawing call here only writes its log line and returns true, whatever its arguments (an
 * empty text or a zero-sized box included), so a caller's check of these results never sees a
 * failure in this stub, while the SDK renders each item onto the label.
 */
package com.dothantech.lpapi;

import android.util.Log;

/**
 * Stand-in for the label printer maker's drawing canvas (its SDK, not served). Rendering the job
 * is the SDK's: the stand-in keeps each drawing call, in order, in the log under the tag
 * "IAtBitmap", e.g. "drawLine 1000,200,2000,200,20".
 */
public interface IAtBitmap {

    boolean startJob(int width, int height);

    boolean endJob();

    void setItemOrientation(int orientation);

    boolean drawText(String text, int x, int y, int width, int height, int fontHeight, int fontStyle);

    boolean draw2DQRCode(String text, int x, int y, int width, int height);

    boolean draw2DPdf417(String text, int x, int y, int width, int height);

    boolean draw1DBarcode(String text, int x, int y, int width, int height);

    boolean drawLine(int x1, int y1, int x2, int y2, int lineWidth);

    boolean drawRectangle(int x, int y, int width, int height, int lineWidth);

    boolean drawImage(String imageFile, int x, int y, int width, int height);

    class Factory {

        public static IAtBitmap createInstance() {
            return new IAtBitmap() {
                private boolean log(String call, Object... args) {
                    StringBuilder text = new StringBuilder(call);
                    for (int i = 0; i < args.length; i++) {
                        text.append(i == 0 ? " " : ",").append(args[i]);
                    }
                    Log.i("IAtBitmap", text.toString());
                    return true;
                }

                public boolean startJob(int width, int height) {
                    return log("startJob", width, height);
                }

                public boolean endJob() {
                    return log("endJob");
                }

                public void setItemOrientation(int orientation) {
                    log("setItemOrientation", orientation);
                }

                public boolean drawText(String text, int x, int y, int width, int height, int fontHeight, int fontStyle) {
                    return log("drawText", text, x, y, width, height, fontHeight, fontStyle);
                }

                public boolean draw2DQRCode(String text, int x, int y, int width, int height) {
                    return log("draw2DQRCode", text, x, y, width, height);
                }

                public boolean draw2DPdf417(String text, int x, int y, int width, int height) {
                    return log("draw2DPdf417", text, x, y, width, height);
                }

                public boolean draw1DBarcode(String text, int x, int y, int width, int height) {
                    return log("draw1DBarcode", text, x, y, width, height);
                }

                public boolean drawLine(int x1, int y1, int x2, int y2, int lineWidth) {
                    return log("drawLine", x1, y1, x2, y2, lineWidth);
                }

                public boolean drawRectangle(int x, int y, int width, int height, int lineWidth) {
                    return log("drawRectangle", x, y, width, height, lineWidth);
                }

                public boolean drawImage(String imageFile, int x, int y, int width, int height) {
                    return log("drawImage", imageFile, x, y, width, height);
                }
            };
        }
    }
}
