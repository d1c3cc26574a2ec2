/*
 * Tests HtuploadPlugin against a fake network printer: a loopback ServerSocket whose host and port
 * reach the printing code through the tsc.printer.host and tsc.printer.port system properties,
 * while a background task collects every byte of one connection. Each test then compares that byte
 * stream, a mix of UTF-8 and GB2312 text, against the exact commands expected.
 */
package com.zalrenor.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.tscdll.TscWifiActivity;
import com.soldetia.crm.WebPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HtuploadPluginTest {
    private final ExecutorService listener = Executors.newSingleThreadExecutor();
    private ServerSocket printer;
    private Future<byte[]> received;

    /** The network printer: takes one connection and keeps what arrives until it closes. */
    @Before
    public void listen() throws Exception {
        // Port 0 takes a free port, and a backlog of 1 fits the single connection each test
        // expects.
        printer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        System.setProperty("tsc.printer.host", "127.0.0.1");
        System.setProperty("tsc.printer.port", String.valueOf(printer.getLocalPort()));
        // The future completes only once the client closes its end, since reading stops at -1; a
        // test that never connects leaves it pending.
        received = listener.submit(new Callable<byte[]>() {
            public byte[] call() throws Exception {
                try (Socket socket = printer.accept(); InputStream in = socket.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[256];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    return bytes.toByteArray();
                }
            }
        });
    }

    @After
    public void close() throws Exception {
        System.clearProperty("tsc.printer.host");
        System.clearProperty("tsc.printer.port");
        // Closing the server socket makes a still-blocked accept() fail and shutdownNow interrupts
        // the listener, so no thread outlives the test; clearing the properties keeps this port
        // from reaching other tests.
        printer.close();
        listener.shutdownNow();
    }

    private static byte[] join(Object... parts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (Object part : parts) {
            // Byte arrays go in unchanged and anything else as UTF-8, so pre-encoded GB2312 text
            // can sit next to ASCII commands.
            bytes.write(part instanceof byte[] ? (byte[]) part : part.toString().getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    @Test
    public void openPrintsTheCallersCommandsAndBothTexts() throws Exception {
        WebPage page = WebPage.start();
        assertTrue(page.exec("HtuploadPlugin", "open", "a", "1", "SIZE 60 mm,40 mm\n").ok);
        // The caller's commands come first, before the plugin's CLS, both texts, PRINT and the
        // closing CLS with CR LF.
        assertArrayEquals(join("SIZE 60 mm,40 mm\n", "CLS\n", "TEXT 1,1,\"3\",0,5,5,\"aaaaaa\"\n",
                "TEXT 100,100,\"FONT001\",0,5,5,\"", "简体乱码".getBytes("GB2312"), "\"\n", "PRINT 1\n", "CLS\r\n"),
                received.get(5, TimeUnit.SECONDS));
        assertTrue(page.exec("HtuploadPlugin", "coolMethod").ok);
        assertFalse(page.exec("HtuploadPlugin", "close").ok);
    }

    @Test
    public void openWithANumberThatIsNotAnIntegerFailsBeforePrinting() throws Exception {
        WebPage.Reply reply = WebPage.start().exec("HtuploadPlugin", "open", "a", "1.5", "CLS\n");
        assertFalse(reply.ok);
        // The count goes through integer parsing, so 1.5 fails with the NumberFormatException
        // message, and isDone stays false because no connection was sent and closed.
        assertEquals("For input string: \"1.5\"", reply.text);
        assertFalse(received.isDone());
    }

    @Test
    public void writeDeliverySendsFourLinesAndPrints() throws Exception {
        TscWifiActivity tsc = new TscWifiActivity();
        // The address given to openport is not where the bytes go: the system properties route
        // them to the local listener, as the received stream shows.
        tsc.openport("192.168.0.222", 9100);
        new HtuploadPlugin().writeDelivery(tsc, "", 1);
        // closeport has to come before reading the future, which completes only on close.
        tsc.closeport();
        assertArrayEquals(join("TEXT 260,210,\"TSS24.BF2\",180,1,0,\"示例店 午餐\"\n".getBytes("gb2312"),
                "TEXT 220,185,\"5\",180,1,0,\"300 外送\"\n".getBytes("gb2312"),
                "TEXT 310,150,\"3\",180,1,0,\"联系人:某某\"\n",
                "TEXT 310,110,\"TSS24.BF2\",180,1,0,\"电话: 1000000 ****\"\n".getBytes("gb2312"),
                "PRINT 1, 1\r\n", "CLS\r\n"), received.get(5, TimeUnit.SECONDS));
    }
}
