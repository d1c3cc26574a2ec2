package android.device;

/**
 * Stand-in for the scanner API of Urovo's devices (a device maker's system API, not served). The
 * scanner engine is the device's own: this keeps the state the app sets and reports no
 * parameters, so callers fall back to their defaults. Decode results reach the app as the
 * device's broadcast.
 */
public class ScanManager {
    private boolean opened;
    private boolean decoding;
    private int outputMode;

    public boolean openScanner() {
        opened = true;
        return true;
    }

    public boolean startDecode() {
        decoding = opened;
        return decoding;
    }

    public boolean stopDecode() {
        decoding = false;
        return true;
    }

    /** 0 hands decodes to the app as broadcasts, 1 types them into the focused field. */
    public void switchOutputMode(int mode) {
        outputMode = mode;
    }

    /** One value per id; the stand-in has none set, so each is "". */
    public String[] getParameterString(int[] ids) {
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = "";
        }
        return values;
    }
}
