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
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int mark;
    private OutputStream toApp;
    private Thread printerThread;
    private PrinterInstanceApi printer;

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

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static void reset(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The printer: takes what the app sends over the RFCOMM socket and answers its queries. */
    @Before
    public void connect() throws Exception {
        reset(PrinterInstance.class, "mPrinter");
        reset(PrinterInstance.class, "fscSppApi");
        reset(FscSppApiImp.class, "instance");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothSocket socket = adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        final InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        printerThread = new Thread() {
            public void run() {
                byte[] buffer = new byte[4096];
                try {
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
        assertTrue(printer.connect(MAC));
    }

    @After
    public void close() {
        printer.closeConnection();
        printerThread.interrupt();
    }

    /** The bytes the printer got since the last call, once they stopped coming, as hex. */
    private String sent() throws Exception {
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

    private void printerSends(String packet) throws Exception {
        toApp.write(bytes(packet));
        toApp.flush();
    }

    private void waitFor(String event) throws Exception {
        WebPage.waitUntil(() -> events.contains(event));
    }

    @Test
    public void scansAndConnectsWithItsCallbacks() throws Exception {
        assertTrue(printer.isBtEnabled());
        printer.startScan(3000);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("DC:0D:30:00:00:02");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals("[connected " + MAC + ", found connected " + MAC + ", startScan, found DC:0D:30:00:00:02 -60, stopScan]",
                events.toString());
        toApp.close();
        waitFor("disconnected");
        assertTrue(events.contains("disconnected"));
        printer.closeConnection();
        assertEquals(-3, printer.sendBytesData(new byte[]{1}));
    }

    @Test
    public void sendsDataInBatchesAndAnswersItsLength() throws Exception {
        byte[] data = new byte[1300];
        data[1299] = 7;
        assertEquals(1300, printer.sendBytesData(data, 0, 512));
        assertEquals(hex(data), sent());
        assertEquals(1024, printer.sendBytesData(new byte[1024], 0, 512));
        assertEquals(-2, printer.sendBytesData(new byte[0]));
        assertEquals("[connected " + MAC + ", found connected " + MAC + ", sent 512, sent 512, sent 276, sent 512, sent 512, sent 0]",
                events.toString());
        assertEquals(4, printer.sendData("打印"));
        sent();
        printer.initializePrinterEsc();
        printer.enterEsc();
        assertEquals("1B400D", sent());
    }

    @Test
    public void joinsRepliesSplitOverPackets() throws Exception {
        String[][] replies = {{"12", "34"}, {"12", "3456"}, {"1234", "56"}, {"34", "56"}, {"1234", "12"}};
        String[] joined = {"1234", "123456", "123456", "56", "12"};
        for (int i = 0; i < replies.length; i++) {
            String expected = joined[i];
            int before = events.size();
            printerSends(replies[i][0]);
            WebPage.waitUntil(() -> events.size() > before);
            printerSends(replies[i][1]);
            WebPage.waitUntil(() -> expected.equals(PrinterInstance.returnDataT6000));
            assertEquals(expected, PrinterInstance.returnDataT6000);
        }
        printer.clearReturnData6068();
        String[] frames = {"AA1D284C030001", "02031D284C020005", "06", "1D284C010007"};
        String[] delivered = {"", "1D284C0300010203", "1D284C02000506", "1D284C010007"};
        for (int i = 0; i < frames.length; i++) {
            String packet = "packet " + frames[i];
            printerSends(frames[i]);
            WebPage.waitUntil(() -> events.contains(packet));
            Thread.sleep(50);
            assertEquals(delivered[i], hex(printer.getReturnData6068()));
        }
        assertArrayEquals(bytes("1D284C010007"), printer.getReturnData());
    }

    @Test
    public void queriesSendTheirCommandAndAnswerThePrintersReply() throws Exception {
        answers.put("1D4941", new byte[][]{bytes("5F505554592D533143413033323000")});
        answers.put("100401", new byte[][]{bytes("12")});
        answers.put("100403", new byte[][]{bytes("00")});
        answers.put("1D284802003232", new byte[][]{bytes("01")});
        answers.put("1D284802003231", new byte[][]{bytes("000000002003")});
        answers.put("1D284802003230", new byte[][]{bytes("0C1F")});
        answers.put("1D7201", new byte[][]{bytes("04")});
        answers.put("1D4901", new byte[][]{bytes("20")});
        assertEquals("PUTY-S1CA0320", printer.getQueryVersionEsc());
        assertTrue(printer.isSupportUpgrade());
        assertEquals("12", hex(printer.getPrinterStatusEsc()));
        assertEquals("00", hex(printer.getPrinterErrorStatusEsc()));
        assertEquals("01", hex(printer.getRibbonMessageEsc()));
        assertEquals("000000002003", hex(printer.getPrinterCacheSizeEsc()));
        assertEquals("0C1F", hex(printer.getBatteryVoltageEsc()));
        assertEquals("04", hex(printer.getPrinterTransmissionStatusEsc(1)));
        assertEquals("20", hex(printer.queryPrinterInformationEsc(1)));
        assertEquals(0, printer.queryPrinterInformationEsc(2).length);
        assertEquals("1D4941" + "1D4941" + "100401" + "100403" + "1D284802003232" + "1D284802003231" + "1D284802003230"
                + "1D7201" + "1D4901" + "1D4902", sent());
    }
}
