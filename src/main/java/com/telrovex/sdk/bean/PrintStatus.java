package com.telrovex.sdk.bean;

/**
 * How a label job ended: -1 no printer, PRINTED, FAILED (the printer reported an error),
 * NO_ANSWER (no report within three seconds) or STOPPED (by stopPrinting).
 */
public class PrintStatus {
    public static final int PRINTED = 0;
    public static final int FAILED = 1;
    public static final int NO_ANSWER = 2;
    public static final int STOPPED = 3;

    public int printType;
}
