/*
 * Robolectric tests drive the PrintTag plugin through the WebPage harness: send issues a plugin
 * call and returns a handle, and reply(handle, timeout) later yields that call's callback text, or
 * null when nothing more comes. Bluetooth discovery is simulated by broadcasting ACTION_FOUND and
 * ACTION_DISCOVERY_FINISHED to the application. Printing is checked by reading the messages logged
 * under the "IAtBitmap" tag, which record a job's drawing calls from startJob to endJob. start()
 * runs before every test, so each test begins with mounted external storage, an enabled default
 * adapter and a fresh page.
 */
package com.soldetia.myplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;

import com.soldetia.crm.WebPage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PrintTagTest {
    /**
     * Opening tag shared by five items in LABEL. Its 75.578 by 37.789 box at 37.789, 37.789 shows
     * up in the expected calls as 2000 by 1000 at 1000, 1000, so 37.789 label units map to 1000
     * drawing units.
     */
    private static final String ITEM = "<kmlms:DesignerItem Width=\"75.578\" Height=\"37.789\" av:Canvas.Left=\"37.789\" av:Canvas.Top=\"37.789\">";
    /**
     * Label with one item of each kind the print tests check: a text block rotated 90 degrees with
     * an empty DataValue, a plain line, a line rotated 45 degrees, a rectangle, a PDF417 code with
     * data P-1 and an image. LabelWidth 40.5 and LabelHeight 30 become startJob 4050,3000, that
     * is, times 100.
     */
    private static final String LABEL = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ArrayList xmlns:av=\"a\" xmlns:kmlms=\"k\" xmlns:kmlmso=\"o\">\n"
            + "  <kmlms:LabelProperty LabelWidth=\"40.5\" LabelHeight=\"30\" />\n"
            + "  <kmlms:DesignerItem Width=\"37.789\" Height=\"18.8945\" av:Canvas.Left=\"37.789\" av:Canvas.Top=\"18.8945\">"
            + "<kmlmso:FullTextBlock FontSize=\"12\"><av:RotateTransform Angle=\"90\" /><kmlms:DataProperty DataValue=\"\" /></kmlmso:FullTextBlock></kmlms:DesignerItem>\n"
            + "  " + ITEM + "<kmlmso:ObjectLine /></kmlms:DesignerItem>\n"
            + "  " + ITEM + "<kmlmso:ObjectLine><av:RotateTransform Angle=\"45\" /></kmlmso:ObjectLine></kmlms:DesignerItem>\n"
            + "  " + ITEM + "<kmlmso:ObjectRectangle /></kmlms:DesignerItem>\n"
            + "  " + ITEM + "<kmlmso:Barcode2DPDF417><kmlms:DataProperty DataValue=\"P-1\" /></kmlmso:Barcode2DPDF417></kmlms:DesignerItem>\n"
            + "  " + ITEM + "<kmlmso:ObjectImage /></kmlms:DesignerItem>\n</ArrayList>";
    private WebPage page;

    @Before
    public void start() throws Exception {
        // Mounted storage gives the plugin a place to save downloaded images, which
        // printDownloadsItsImagesFirst reads back from getExternalStorageDirectory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Bluetooth starts enabled; scanAsksToSwitchBluetoothOnFirst turns it off again to reach
        // the enable request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        page = WebPage.start();
    }

    /**
     * Collects every message under the "IAtBitmap" tag in logged order; the log is kept for the
     * whole test, so a second print job appends to the first.
     */
    private static List<String> canvas() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IAtBitmap")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /**
     * Broadcasts one discovery result to the app, then idles so the plugin's receiver has handled
     * it before the next step.
     */
    private static void found(BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        WebPage.idle();
    }

    /**
     * Asking the adapter twice for the same MAC and naming it again is how the scan test makes one
     * device appear renamed between two finds.
     */
    private static BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void scanBluetoothListsEachFoundDeviceOnce() throws Exception {
        String scan = page.send("PrintTag", "scanBluetooth");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isDiscovering());
        found(device("00:11:22:33:44:01", "B50"));
        found(device("00:11:22:33:44:02", null));
        found(device("00:11:22:33:44:01", "B50-renamed"));
        // Five seconds of main-looper time pass; the test expects discovery to be over by then,
        // before any DISCOVERY_FINISHED is sent.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(adapter.isDiscovering());
        // The pending scan call is answered only after this finish broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        JSONArray devices = new JSONArray(page.reply(scan, 0).text);
        // Three finds of two MACs: the repeated MAC is listed once, with its latest name and after
        // the nameless device, which gets the placeholder name asserted next.
        assertEquals(2, devices.length());
        assertEquals("未知的名字", devices.getJSONObject(0).getString("name"));
        assertEquals("B50-renamed", devices.getJSONObject(1).getString("name"));
        assertEquals("00:11:22:33:44:01", devices.getJSONObject(1).getString("mac"));
    }

    @Test
    public void scanAsksToSwitchBluetoothOnFirst() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        page.send("PrintTag", "scanBluetooth");
        // The first enable request is cancelled; the next scanBluetooth must still ask again
        // rather than remember the refusal.
        page.result(page.started(), Activity.RESULT_CANCELED, null);
        String scan = page.send("PrintTag", "scanBluetooth");
        Intent ask = page.started();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Approving the request with Bluetooth now on is what starts discovery for the waiting
        // scan.
        page.result(ask, Activity.RESULT_OK, null);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        found(device("C0:FF:EE:00:00:07", "LP-7"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals("[{\"name\":\"LP-7\",\"mac\":\"C0:FF:EE:00:00:07\"}]", page.reply(scan, 0).text);
        // A second read of the same handle gives null, so the scan callback fires once.
        assertNull(page.reply(scan, 0));
    }

    @Test
    public void connectsAndPrintsTheDesignerLabel() throws Exception {
        // An unparseable MAC answers "1" and a valid one "0".
        assertEquals("1", page.reply(page.send("PrintTag", "connect", "B50", "not-a-mac"), 1000).text);
        assertEquals("0", page.reply(page.send("PrintTag", "connect", "B50", "00:11:22:33:44:01"), 1000).text);
        // The plugin's own text2 XML is printed; the expected drawing calls below pin how each of
        // its items is laid out.
        String xml = ((PrintTag) page.pluginManager.getPlugin("PrintTag")).text2;
        // Arguments are the label XML, an image URL (empty here) and the copy count; the count
        // reaches the "IDzPrinter" log.
        assertEquals("0", page.reply(page.send("PrintTag", "print", xml, "", 2), 1000).text);
        assertEquals("[startJob 4500,6800, draw2DQRCode 11,369,1126,1314,1314, draw1DBarcode 44,298,3118,1952,865, "
                + "draw2DQRCode 22,2903,752,1314,1314, draw1DBarcode 33,2336,2360,1952,865, drawText 55,561,297,2749,271,317,0, endJob]",
                canvas().toString());
        assertEquals("print copies 2", ShadowLog.getLogsForTag("IDzPrinter").get(0).msg);
    }

    @Test
    public void printDrawsDefaultsRotationLinesAndFailsWhileDisconnected() throws Exception {
        // Connecting with a bad MAC leaves the plugin disconnected, so print answers "1", yet the
        // expected calls show the whole job drawn before that failure is answered.
        page.reply(page.send("PrintTag", "connect", "B50", "not-a-mac"), 1000);
        assertEquals("1", page.reply(page.send("PrintTag", "print", LABEL, "", 1), 1000).text);
        // The empty DataValue is drawn as 1234567890, and the 37.789 by 18.8945 item at 37.789,
        // 18.8945 becomes 1000 by 500 at 1000, 500.
        assertEquals("[startJob 4050,3000, setItemOrientation 90, drawText 1234567890,1000,500,1000,500,423,0, "
                + "drawLine 1000,1000,3000,1000,20, drawLine 1000,1000,3000,1000,20, "
                + "setItemOrientation 45, drawLine 1000,1000,3000,1000,20, drawLine 1000,1000,-1000,2000,20, "
                + "drawRectangle 1000,1000,2000,1000,20, draw2DPdf417 P-1,1000,1000,2000,1000, endJob]", canvas().toString());
    }

    @Test
    public void printDownloadsItsImagesFirst() throws Exception {
        // Local server on a free port answers every path with the same four bytes, enough to
        // create the image file.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
            exchange.close();
        });
        server.start();
        page.reply(page.send("PrintTag", "connect", "B50", "00:11:22:33:44:01"), 1000);
        String print = page.send("PrintTag", "print", LABEL, "http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png", 1);
        // The reply waits for the download, so the five-second timeout covers it.
        assertEquals("0", page.reply(print, 5000).text);
        // With the server stopped the next download fails and print answers "1".
        server.stop(0);
        assertEquals("1", page.reply(page.send("PrintTag", "print", LABEL, "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png", 1), 5000).text);
        // The file from the first download keeps its four bytes, and the last drawn call before
        // endJob is drawImage of that file, 2000 by 1000 at 1000, 1000 like the other items.
        File image = new File(Environment.getExternalStorageDirectory(), "imgfeixun-0.png");
        assertEquals(4, image.length());
        List<String> calls = canvas();
        assertEquals("drawImage " + image.getAbsolutePath() + ",1000,1000,2000,1000", calls.get(calls.size() - 2));
    }
}
