/*
 * Tests PrinterInstance against a printer simulated on Robolectric's shadow RFCOMM socket: a
 * background thread reads everything the app writes, keeps it in received, and answers with canned
 * packets when a known command appears. Each test starts from fresh singletons, connects to MAC
 * and records the SPP and discovery callbacks in events. Assertions compare the hex of what the
 * printer got, taken with sent() since its previous call, with the bytes a job should produce; the
 * 16 by 2 test bitmap yields LABEL_RASTER or its parts.
 */
package com.telrovex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.feasycom.bean.BluetoothDeviceWrapper;
import com.feasycom.controler.FscSppApiImp;
import com.soldetia.crm.WebPage;
import com.telrovex.sdk.bean.PrintStatus;
import com.telrovex.sdk.callback.DeviceFoundImp;
import com.telrovex.sdk.callback.PrintCallback;
import com.telrovex.sdk.callback.PrinterInstanceApi;
import com.telrovex.sdk.callback.PutySppCallbacksImp;
import com.telrovex.sdk.utils.PAlign;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PrinterInstanceTest {
    private static final String MAC = "DC:0D:30:00:00:01";
    /** What the app was told, in order. */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /** The printer's answers: a command's hex, and the packets it answers with. */
    private final Map<String, byte[][]> answers = new HashMap<>();
    /**
     * Appended under its own lock by the printer thread; sent() polls its size and reads it under
     * the same lock.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * Offset in hex characters, two per byte, up to which sent() has already returned received.
     */
    private int mark;
    /**
     * Feeds bytes into the app's socket input, as if the printer sent them.
     */
    private OutputStream toApp;
    private Thread printerThread;
    private PrinterInstanceApi printer;
    /**
     * When set, the callback stops the job as soon as a packet starting with 1D2848 is sent, which
     * drives the STOPPED case.
     */
    private boolean stopAfterHeader;

    private final PutySppCallbacksImp spp = new PutySppCallbacksImp() {
        public void atCommandCallBack(String datetime, String atCommand, String returnContent) {
        }

        public void connectProgressUpdate(BluetoothDevice device, int progress) {
        }

        public void otaProgressUpdate(int current, int total) {
        }

        public void packetReceived(byte[] packet, String address, String name) {
            events.add("packet " + hex(packet));
        }

        public void sendPacketProgress(BluetoothDevice device, int cachedSize, byte[] packet) {
            events.add("sent " + cachedSize);
            // Logs whether data was still being sent at the moment of the stop, then stops; the
            // test expects true.
            if (stopAfterHeader && hex(packet).startsWith("1D2848")) {
                events.add("sending " + printer.isSendData());
                printer.stopPrinting();
            }
        }

        public void startScan() {
            events.add("startScan");
        }

        public void stopScan() {
            events.add("stopScan");
        }

        public void sppConnected(BluetoothDevice device) {
            events.add("connected " + device.getAddress());
        }

        public void sppDeviceFound(BluetoothDeviceWrapper deviceWrapper, int rssi) {
        }

        public void sppDisconnected(BluetoothDevice device) {
            events.add("disconnected");
        }
    };

    /**
     * Upper-case hex, two characters per byte; b & 0xff keeps negative bytes from printing
     * sign-extended.
     */
    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Inverse of hex: each pair of characters becomes one byte; an odd last character is ignored.
     */
    static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Clears a static field by reflection, so singletons from an earlier test do not carry over.
     */
    private static void reset(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The printer: takes what the app sends over the RFCOMM socket and answers its queries. */
    @Before
    public void connect() throws Exception {
        // Both PrinterInstance statics and the SPP API's instance are reset before init, so init
        // and getInstance build new objects around the socket below.
        reset(PrinterInstance.class, "mPrinter");
        reset(PrinterInstance.class, "fscSppApi");
        reset(FscSppApiImp.class, "instance");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The same MAC and serial-port UUID give the shadow socket the app will open, whose two
        // stream ends the printer thread uses.
        BluetoothSocket socket = adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        final InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        printerThread = new Thread() {
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    // Each chunk read is appended to received, then its own hex is matched against
                    // every answer key, so only keys lying wholly in one chunk match; a match
                    // writes that key's packets one by one, 30 ms apart, so they can arrive as
                    // separate reads.
                    for (int n; (n = fromApp.read(buffer)) != -1; ) {
                        String tail;
                        synchronized (received) {
                            received.write(buffer, 0, n);
                            tail = hex(Arrays.copyOf(buffer, n));
                        }
                        for (Map.Entry<String, byte[][]> answer : answers.entrySet()) {
                            if (tail.contains(answer.getKey())) {
                                for (byte[] packet : answer.getValue()) {
                                    Thread.sleep(30);
                                    toApp.write(packet);
                                    toApp.flush();
                                }
                            }
                        }
                    }
                } catch (Exception closed) {
                    // the test ended
                }
            }
        };
        // Daemon, so a thread still blocked on read cannot keep the JVM alive after the tests.
        printerThread.setDaemon(true);
        printerThread.start();
        PrinterInstance.init(RuntimeEnvironment.getApplication());
        printer = PrinterInstance.getInstance();
        printer.setPutySppCallbacksImp(spp);
        printer.setDeviceFoundImp(new DeviceFoundImp() {
            public void sppConnected(BluetoothDevice device) {
                events.add("found connected " + device.getAddress());
            }

            public void sppDeviceFound(BluetoothDeviceWrapper wrapper, int rssi) {
                events.add("found " + wrapper.getDevice().getAddress() + " " + rssi);
            }
        });
        // Every test starts connected; connect answers true.
        assertTrue(printer.connect(MAC));
    }

    @After
    public void close() {
        // Closing the connection ends the socket; the interrupt stops the printer thread if it is
        // sleeping between packets.
        printer.closeConnection();
        printerThread.interrupt();
    }

    /** The bytes the printer got since the last call, once they stopped coming, as hex. */
    private String sent() throws Exception {
        // Polls until received stops growing for one 120 ms interval, so a job still going out in
        // batches is taken whole; then returns only the hex after mark and moves mark to the end.
        int size = -1;
        while (size != received.size()) {
            size = received.size();
            Thread.sleep(120);
        }
        synchronized (received) {
            String all = hex(received.toByteArray());
            String since = all.substring(mark);
            mark = all.length();
            return since;
        }
    }

    /**
     * White ARGB bitmap with the given (x, y) pairs set black; in rasters each dark pixel is a set
     * bit, most significant first, so (0, 0) and (15, 1) of a 16 by 2 image give rows 8000 and
     * 0001.
     */
    private static Bitmap bitmap(int width, int height, int... darkPixels) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int i = 0; i < darkPixels.length; i += 2) {
            bitmap.setPixel(darkPixels[i], darkPixels[i + 1], Color.BLACK);
        }
        return bitmap;
    }

    /** GS v 0 of a 16 x 2 bitmap dark at (0, 0) and (15, 1), then GS FF. */
    private static final String LABEL_RASTER = "1D76300002000200" + "8000" + "0001" + "1D0C";

    /**
     * Writes hex to the app as one packet from the printer.
     */
    private void printerSends(String packet) throws Exception {
        toApp.write(bytes(packet));
        toApp.flush();
    }

    /**
     * Polls until the callback list holds that exact event.
     */
    private void waitFor(String event) throws Exception {
        WebPage.waitUntil(() -> events.contains(event));
    }

    @Test
    public void scansAndConnectsWithItsCallbacks() throws Exception {
        assertTrue(printer.isBtEnabled());
        // Discovery begins and three seconds of looper time end it, with startScan and stopScan
        // reported around the found device and its RSSI.
        printer.startScan(3000);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("DC:0D:30:00:00:02");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // The two connection events come first, from the connect run before each test.
        assertEquals("[connected " + MAC + ", found connected " + MAC + ", startScan, found DC:0D:30:00:00:02 -60, stopScan]",
                events.toString());
        // Closing the feed ends the app's input stream, which it reports as a disconnect.
        toApp.close();
        waitFor("disconnected");
        assertTrue(events.contains("disconnected"));
        printer.closeConnection();
        // With the connection closed, sendBytesData answers -3.
        assertEquals(-3, printer.sendBytesData(new byte[]{1}));
    }

    @Test
    public void sendsDataInBatchesAndAnswersItsLength() throws Exception {
        byte[] data = new byte[1300];
        data[1299] = 7;
        // 1300 bytes in 512-byte batches report sent 512, 512 and then the 276 left (1300 - 1024);
        // the call returns the full length.
        assertEquals(1300, printer.sendBytesData(data, 0, 512));
        assertEquals(hex(data), sent());
        assertEquals(1024, printer.sendBytesData(new byte[1024], 0, 512));
        // An empty array answers -2, though it still reports sent 0 to the callback.
        assertEquals(-2, printer.sendBytesData(new byte[0]));
        assertEquals("[connected " + MAC + ", found connected " + MAC + ", sent 512, sent 512, sent 276, sent 512, sent 512, sent 0]",
                events.toString());
        // Two Chinese characters count as 4 bytes, two each.
        assertEquals(4, printer.sendData("打印"));
        // Discards those bytes so the next check sees only the two commands.
        sent();
        printer.initializePrinterEsc();
        printer.enterEsc();
        assertEquals("1B400D", sent());
    }

    @Test
    public void joinsRepliesSplitOverPackets() throws Exception {
        // In these five cases a packet beginning with 12 starts a new reply and a following packet
        // is appended only to a reply that began with 12; for example 34 then 56 leaves 56, and
        // 1234 then 12 leaves 12.
        String[][] replies = {{"12", "34"}, {"12", "3456"}, {"1234", "56"}, {"34", "56"}, {"1234", "12"}};
        String[] joined = {"1234", "123456", "123456", "56", "12"};
        for (int i = 0; i < replies.length; i++) {
            String expected = joined[i];
            int before = events.size();
            printerSends(replies[i][0]);
            // Waits for the first packet's callback so the two packets are read separately.
            WebPage.waitUntil(() -> events.size() > before);
            printerSends(replies[i][1]);
            WebPage.waitUntil(() -> expected.equals(PrinterInstance.returnDataT6000));
            assertEquals(expected, PrinterInstance.returnDataT6000);
        }
        // Second part: frames headed 1D284C, whose next two bytes are a little-endian length; in
        // big they are 9000, that is 0x0090 or 144, matching its 144 AB bytes.
        printer.clearReturnData6068();
        String big = "1D284C9000" + String.join("", Collections.nCopies(144, "AB"));
        // The first frame has a stray AA before the header and only one of its three data bytes,
        // so nothing is delivered; the next packet completes it as 1D284C0300010203 and starts a
        // frame that 06 completes. The last two frames arrive whole.
        String[] frames = {"AA1D284C030001", "02031D284C020005", "06", big, "1D284C010007"};
        String[] delivered = {"", "1D284C0300010203", "1D284C02000506", big, "1D284C010007"};
        for (int i = 0; i < frames.length; i++) {
            String packet = "packet " + frames[i];
            printerSends(frames[i]);
            WebPage.waitUntil(() -> events.contains(packet));
            // Gives the frame handling time to finish after the packet callback fires.
            Thread.sleep(50);
            assertEquals(delivered[i], hex(printer.getReturnData6068()));
        }
        // getReturnData holds the last complete frame.
        assertArrayEquals(bytes("1D284C010007"), printer.getReturnData());
    }

    @Test
    public void queriesSendTheirCommandAndAnswerThePrintersReply() throws Exception {
        // Each query's command is mapped to the reply the printer sends back.
        answers.put("1D4941", new byte[][]{bytes("5F505554592D533143413033323000")});
        answers.put("100401", new byte[][]{bytes("12")});
        answers.put("100403", new byte[][]{bytes("00")});
        answers.put("1D284802003232", new byte[][]{bytes("01")});
        answers.put("1D284802003231", new byte[][]{bytes("000000002003")});
        answers.put("1D284802003230", new byte[][]{bytes("0C1F")});
        answers.put("1D7201", new byte[][]{bytes("04")});
        answers.put("1D4901", new byte[][]{bytes("20")});
        assertEquals("PUTY-S1CA0320", printer.getQueryVersionEsc());
        // isSupportUpgrade sends the version query again, which is why 1D4941 appears twice in the
        // sent bytes below.
        assertTrue(printer.isSupportUpgrade());
        assertEquals("12", hex(printer.getPrinterStatusEsc()));
        assertEquals("00", hex(printer.getPrinterErrorStatusEsc()));
        assertEquals("01", hex(printer.getRibbonMessageEsc()));
        assertEquals("000000002003", hex(printer.getPrinterCacheSizeEsc()));
        assertEquals("0C1F", hex(printer.getBatteryVoltageEsc()));
        assertEquals("04", hex(printer.getPrinterTransmissionStatusEsc(1)));
        assertEquals("20", hex(printer.queryPrinterInformationEsc(1)));
        // No answer is set for query 2, so it returns an empty array, though its command is still
        // sent.
        assertEquals(0, printer.queryPrinterInformationEsc(2).length);
        assertEquals("1D4941" + "1D4941" + "100401" + "100403" + "1D284802003232" + "1D284802003231" + "1D284802003230"
                + "1D7201" + "1D4901" + "1D4902", sent());
    }

    @Test
    public void printsACpclLabel() throws Exception {
        // Builds a CPCL page: the header from startCpcl (400 becomes ! 0 200 200 400 1), then each
        // command as a CRLF-ended text line.
        printer.startCpcl(400, 0, 1);
        ((PrinterInstance) printer).setLabelWidthCpcl(576);
        printer.boldFontStartCpcl(1);
        printer.pringTextCpcl(10, 20, 2, 2, 1, "货号");
        printer.boldFontEndCpcl();
        printer.rectangularBoxCpcl(0, 0, 560, 390, 2);
        printer.lineSegmentCpcl(0, 200, 560, 200, 1);
        // The vertical flag gives VBARCODE, and the height 80 moves ahead of the position 50 40 in
        // the line.
        printer.pringCodeCpcl(true, "128", 1, 1, 50, 40, 80, "A-1");
        printer.pringQrCpcl(300, 40, 6, 2, "M", "SO-42");
        // The bitmap goes out as CG width-in-bytes height x y followed by raw rows: 2 2 8 16, then
        // 80000001 for this 16 by 2 image.
        printer.pringBmpCpcl(8, 16, bitmap(16, 2, 0, 0, 15, 1));
        printer.calibrateCpcl();
        printer.printCpcl();
        String label = "! 0 200 200 400 1\r\nPAGE-WIDTH 576\r\nSETBOLD 1\r\nSETMAG 2 2\r\nUNDERLINE ON\r\nTEXT 24 0 10 20 货号\r\n"
                + "UNDERLINE OFF\r\nSETMAG 0 0\r\nSETBOLD 0\r\nBOX 0 0 560 390 2\r\nLINE 0 200 560 200 1\r\nVBARCODE 128 1 1 80 50 40 A-1\r\n"
                + "BARCODE QR 300 40 M 2 U 6\r\nMA,SO-42\r\nENDQR\r\nCG 2 2 8 16 ";
        // The text part is encoded as GBK, the bitmap rows are inserted raw, and the job ends with
        // FORM and PRINT.
        assertEquals(hex(label.getBytes("GBK")) + "80000001" + hex("\r\nFORM\r\nPRINT\r\n".getBytes()), sent());
    }

    @Test
    public void printsEscTextImagesAndBarcodesAndKeepsSettingsInRange() throws Exception {
        printer.printCenteredTextEsc("中");
        printer.printLeftTextEsc("L");
        printer.printRightTextEsc("R");
        printer.printTextEsc("T");
        printer.setUnderlineModeEsc(1);
        printer.printCodeEsc((byte) 73, 16, 3, 80, "AB12");
        // The three aligned prints each start with 1B61 and 01, 00 or 02 and end in 0A;
        // printTextEsc sends only the text and 0A.
        assertEquals("1B6101D6D00A" + "1B61004C0A" + "1B6102520A" + "540A" + "1B2D01" + "1D4C10001D77031D68501D6B4904414231320A", sent());
        printer.printImageEsc(bitmap(16, 2, 0, 0, 15, 1), PAlign.CENTER, 30, false);
        // Image job: the alignment bytes, the 30 from the call as 1E, then the raster of the 16 by
        // 2 bitmap and 0A.
        assertEquals("1B61011B331E" + "1D76300002000200" + "80000001" + "0A", sent());
        printer.printImageEsc(bitmap(16, 2), PAlign.START, 30, true);
        // With the last argument true the raster header no longer carries the bitmap's 2 by 2
        // size; only the start is checked.
        assertTrue(sent().startsWith("1B61001B331E" + "1D763000" + "4800" + "4800"));
        Bitmap gray = bitmap(8, 1);
        gray.eraseColor(Color.rgb(128, 128, 128));
        printer.printColorImg2GrayEsc(gray, PAlign.END, 5, true);
        // Mid-gray comes out as 55, every other pixel dark, in a one-byte by one-row raster, with
        // the 5 from the call after 1B4A.
        assertEquals("1B40" + "1B6102" + "1B4A05" + "1D76300001000100" + "55" + "0A", sent());

        // None of these five out-of-range calls adds a byte.
        printer.setPrintDesityEsc(15);
        printer.setPrintSpeedEsc(5);
        printer.setPrintQulityEsc(3);
        printer.setPageTypeEsc(-1);
        printer.drawLineEsc(1, -1, 0);
        assertEquals("", sent());
        printer.setPrintDesityEsc(14);
        printer.setPrintSpeedEsc(4);
        printer.setPrintQulityEsc(2);
        printer.setPageTypeEsc(1);
        printer.drawLineEsc(1, 0, 1);
        // The in-range values appear as the last byte of each command: 0E for 14, then 04, 02 and
        // 01.
        assertEquals("1D284B0200310E" + "1D284B02003204" + "1D284802003302" + "1D284802003401" + "1D2848070048010000000100", sent());
        printer.setTheLowerFigureEsc(2, bitmap(8, 1, 0, 0));
        printer.printTheLowerFigureEsc(2);
        // Stores the 8 by 1 bitmap, whose one dark pixel gives 80, under number 2, then prints it
        // by the same number.
        assertEquals("1D284C0C00" + "3043305432010800010031" + "80" + "1D284C0600304554320101", sent());
    }

    @Test
    public void printsTheLabelJobsOfEachModel() throws Exception {
        Bitmap label = bitmap(16, 2, 0, 0, 15, 1);
        printer.printLabelEsc(label, 40, 30, 8, 2);
        // Width and height are sent little-endian, 40 as 2800 and 30 as 1E00, after the two
        // settings from 8 and 2.
        assertEquals("1D284B02003108" + "1D284B02003202" + "1D2848050040" + "2800" + "1E00" + LABEL_RASTER, sent());
        printer.printLabelPT80(label, 1, 8, 16, 0, 1);
        assertEquals("1D28480B0044" + "0100" + "0800" + "1000" + "0000" + "0100" + LABEL_RASTER, sent());
        printer.printLabelT32Esc(label, true, false, true, 384, 240, 2);
        // Booleans become 0100 or 0000, and 384 and 240 become 8001 and F000.
        assertEquals("1D28480D0046" + "0100" + "0000" + "0100" + "8001" + "F000" + "0200" + LABEL_RASTER, sent());
        printer.printLabelT3280Esc(label, false, true, false, 640, 480, 1);
        // 640 and 480 become 8002 and E001.
        assertEquals("1D28480D0047" + "0000" + "0100" + "0000" + "8002" + "E001" + "0100" + LABEL_RASTER, sent());
        printer.printLabelOP380Cpcl(label, 2, 1);
        assertEquals(hex("! 0 200 200 2 2\r\nCG 2 2 0 0 ".getBytes()) + "80000001" + hex("\r\nFORM\r\nPRINT\r\n".getBytes()), sent());
        printer.goToTheNextPageEsc();
        printer.closePrinterEsc();
        // enterUpdateMode returns 6, the size of the 1D284801004A it writes.
        assertEquals(6, printer.enterUpdateMode());
        assertEquals("1D0C" + "1D2848010049" + "1D284801004A", sent());
    }

    @Test
    public void printLabelNewEscTakesTheNewPathForNewFirmwareWithRoomInItsCache() throws Exception {
        Bitmap label = bitmap(16, 2, 0, 0, 15, 1);
        // With version S1CA0320 and cache reply 000000000300, the job goes out with the
        // 1D2848070041 header carrying 2, 1 and 24.
        answers.put("1D4941", new byte[][]{"_PUTY-S1CA0320\0".getBytes()});
        answers.put("1D284802003231", new byte[][]{bytes("000000000300")});
        printer.printLabelNewEsc(label, 2, 1, 8, 2, 24);
        String settings = "1D284B02003108" + "1D284B02003202";
        assertEquals("1D4941" + "1D284802003231" + settings + "1D2848070041" + "0200" + "0100" + "1800" + LABEL_RASTER, sent());
        // Called with 2 and 2, no version or cache query and no settings are sent before the job.
        printer.printLabelNewEsc(label, 2, 2, 8, 2, 24);
        assertEquals("1D2848070041" + "0200" + "0200" + "1800" + LABEL_RASTER, sent());
        // With cache reply 000000000200 the job falls back to the 1D2848050040 header, with the
        // settings before it.
        answers.put("1D284802003231", new byte[][]{bytes("000000000200")});
        printer.printLabelNewEsc(label, 2, 1, 8, 2, 24);
        String plain = settings + "1D2848050040" + "0200" + "0100" + LABEL_RASTER;
        assertEquals("1D4941" + "1D284802003231" + plain, sent());
        printer.printLabelNewEsc(label, 2, 2, 8, 2, 24);
        assertEquals(settings + "1D2848050040" + "0200" + "0200" + LABEL_RASTER, sent());
        answers.put("1D284802003231", new byte[][]{bytes("000000000300")});
        // Other firmware strings, S1BJ0110 and S1CK0320, also take the fallback even with cache
        // reply 000000000300.
        answers.put("1D4941", new byte[][]{"_PUTY-S1BJ0110\0".getBytes()});
        printer.printLabelNewEsc(label, 2, 1, 8, 2, 24);
        assertEquals("1D4941" + "1D284802003231" + plain, sent());
        answers.put("1D4941", new byte[][]{"_PUTY-S1CK0320\0".getBytes()});
        printer.printLabelNewEsc(label, 2, 1, 8, 2, 24);
        assertEquals("1D4941" + "1D284802003231" + plain, sent());
        // With 1 and 1 no queries are sent and the fallback header carries 0100 0100.
        printer.printLabelNewEsc(label, 1, 1, 8, 2, 24);
        assertEquals(settings + "1D2848050040" + "0100" + "0100" + LABEL_RASTER, sent());
    }

    @Test
    public void reportsLabelJobsStopsThemAndWaitsForT6000Acknowledgements() throws Exception {
        final List<Integer> statuses = new ArrayList<>();
        PrintCallback callback = new PrintCallback() {
            public void onPrintPallback(PrintStatus status) {
                statuses.add(status.printType);
            }
        };
        Bitmap label = bitmap(16, 2, 0, 0, 15, 1);
        // raster is LABEL_RASTER without its trailing 1D0C; in the two-image job only the second
        // image ends with it.
        String raster = LABEL_RASTER.substring(0, LABEL_RASTER.length() - 4);
        // The printer answers the job's 1D0C with 1D284C010000, reported as PRINTED; the next
        // answer, 1D284C010001, gives FAILED.
        answers.put("1D0C", new byte[][]{bytes("1D284C010000")});
        printer.printLabel60DCEsc(label, label, 2, 2, true, "A-12", 16, 4, callback);
        // Header fields 2, 2, 16 and 4 as little-endian pairs, then the bytes of the text A-12,
        // then both images.
        assertEquals("1D28480D0042" + "0200" + "0200" + "1000" + "0400" + "412D3132" + raster + LABEL_RASTER, sent());
        answers.put("1D0C", new byte[][]{bytes("1D284C010001")});
        printer.printLabel68DCEsc(label, 8, 4, true, "1-2", 3, 9, callback);
        // The 68DC job sends the settings from 3 and 9 before its header.
        assertEquals("1D284B02003203" + "1D284B02003109" + "1D28480A0043" + "0800" + "0400" + "0100" + "312D32" + LABEL_RASTER, sent());
        answers.remove("1D0C");
        // Without an answer this job ends in NO_ANSWER.
        printer.printLabel60DCEsc(label, null, 2, 0, false, "", 16, 4, callback);
        // The callback stops the job right after its header packet, so the printer gets only the
        // header and the status is STOPPED.
        stopAfterHeader = true;
        printer.printLabel60DCEsc(label, label, 2, 2, true, "", 16, 4, callback);
        stopAfterHeader = false;
        assertEquals(Arrays.asList(PrintStatus.PRINTED, PrintStatus.FAILED, PrintStatus.NO_ANSWER, PrintStatus.STOPPED), statuses);
        assertTrue(events.contains("sending true"));
        // After stopping, isSendData is false again.
        assertFalse(printer.isSendData());
        assertTrue(sent().endsWith("1D28480900420200020010000400"));

        // The acknowledgement arrives split in two packets, 12 then 3456.
        answers.put("1D0C", new byte[][]{bytes("12"), bytes("3456")});
        printer.printLabelT6000ACEsc(label, 2, 5, 1);
        String t6000 = "1D284805004505000100" + LABEL_RASTER;
        // Acknowledged, the job is sent twice; without an answer, only once.
        assertEquals(t6000 + t6000, sent());
        answers.remove("1D0C");
        printer.printLabelT6000ACEsc(label, 2, 5, 1);
        assertEquals(t6000, sent());
    }
}
