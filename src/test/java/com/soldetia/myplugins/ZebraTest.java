/*
 * Tests the Zebra plugin: chooseprinter returns bonded devices as a JSON object from name to MAC,
 * and print writes its label text as UTF-8 to the printer over an RFCOMM socket. printer() gets
 * the stream of bytes the app wrote to that socket from Robolectric's socket shadow, and read
 * pulls exactly one label's worth from it. Print replies come back as printok, printerr or
 * connecterr depending on the state the test sets up.
 */
package com.soldetia.myplugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.soldetia.crm.WebPage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ZebraTest {
    private static final String MAC = "AC:3F:A4:00:00:01";
    private WebPage page;

    @Before
    public void start() throws Exception {
        page = WebPage.start();
    }

    /** The printer's end of the RFCOMM socket the app opens. */
    private static InputStream printer() throws Exception {
        // Asks for a socket to the same MAC with the serial-port profile UUID; the test relies on
        // the shadow handing back the stream the app's socket writes to.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        return shadowOf(socket).getOutputStreamSink();
    }

    /**
     * InputStream.read may return fewer bytes than asked, so it loops until length bytes are in.
     */
    private static byte[] read(InputStream in, int length) throws Exception {
        byte[] bytes = new byte[length];
        for (int done = 0; done < length; ) {
            done += in.read(bytes, done, length - done);
        }
        return bytes;
    }

    @Test
    public void chooseprinterListsTheBondedDevices() throws Exception {
        BluetoothDevice zq520 = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(zq520).setName("ZQ520");
        BluetoothDevice zq320 = ShadowBluetoothDevice.newInstance("AC:3F:A4:00:00:02");
        shadowOf(zq320).setName("ZQ320");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(zq520, zq320)));
        // Both bonded devices appear, keyed by name.
        JSONObject printers = new JSONObject(page.exec("Zebra", "chooseprinter").text);
        assertEquals(2, printers.length());
        assertEquals(MAC, printers.getString("ZQ520"));
        assertEquals("AC:3F:A4:00:00:02", printers.getString("ZQ320"));
        // An unknown action answers with the method-not-found text.
        assertEquals("未找到要执行的方法!", page.exec("Zebra", "status").text);
    }

    @Test
    public void printWritesTheCommandsAndAnswersWriteFailures() throws Exception {
        // connect returns no result at once; the connection is made in the background, so the test
        // polls for the plugin's printer field.
        assertNull(page.exec("Zebra", "connect", MAC));
        Object zebra = page.pluginManager.getPlugin("Zebra");
        WebPage.waitUntil(() -> WebPage.field(Zebra.class, zebra, "printer") != null);
        assertNotNull(WebPage.field(Zebra.class, zebra, "printer"));
        InputStream printer = printer();
        String label = "! 0 200 200 210 1\r\nTEXT 4 0 30 40 货号 A-1\r\nFORM\r\nPRINT\r\n";
        // While connected, print with an unknown MAC still writes the label and answers printok.
        String print = page.send("Zebra", "print", label, "no-such-mac");
        assertArrayEquals(label.getBytes("UTF-8"), read(printer, label.getBytes("UTF-8").length));
        assertEquals("printok", page.reply(print, 5000).text);

        // Closing the sink makes the app's next write fail, so a print to the known MAC answers
        // printerr, and a following print with an unknown MAC answers connecterr.
        printer.close();
        WebPage.Reply failed = page.reply(page.send("Zebra", "print", label, MAC), 5000);
        assertEquals("printerr", failed.text);
        assertEquals("connecterr", page.reply(page.send("Zebra", "print", label, "no-such-mac"), 5000).text);
    }
}
