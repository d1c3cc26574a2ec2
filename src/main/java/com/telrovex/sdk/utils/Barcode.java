package com.telrovex.sdk.utils;

/**
 * A 1D barcode for ESC printing: its ESC/POS type (GS k m, 65 to 73), left margin in dots, module
 * width (2 to 6), height in dots and content.
 */
public class Barcode {
    public final byte type;
    public final int leftMargin;
    public final int width;
    public final int height;
    public final String content;

    public Barcode(byte type, int leftMargin, int width, int height, String content) {
        this.type = type;
        this.leftMargin = leftMargin;
        this.width = width;
        this.height = height;
        this.content = content;
    }
}
