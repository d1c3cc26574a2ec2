package com.telrovex.sdk.utils;

/**
 * Alignment of a printed line or image, in ESC a's order.
 */
public enum PAlign {
    START, CENTER, END
}
