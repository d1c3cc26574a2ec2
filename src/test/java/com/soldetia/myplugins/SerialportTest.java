/*
 * Tests the Serialport plugin on a pseudo-terminal pair created by running socat: the app opens
 * one link as its port, and the test writes card-reader bytes into the other. Frames are read
 * asynchronously and reach the page as a javascript:eval URL, so told polls page.loaded until it
 * changes. The last argument of open picks how a frame becomes the value: with 1 and 2 the same
 * frame gives two different card numbers, and with 0 the frame's bytes pass through as hex.
 */
package com.soldetia.myplugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.soldetia.crm.WebPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SerialportTest {
    private Process socat;
    private String port;
    private FileOutputStream reader;
    private WebPage page;

    /** A pseudo-terminal pair: the app opens one end as its serial port, the card reader is the other. */
    @Before
    public void ports() throws Exception {
        File dir = Files.createTempDirectory("tty").toFile();
        port = new File(dir, "ttyS1").getPath();
        File peer = new File(dir, "reader");
        // raw,echo=0 keeps each side from altering or echoing the bytes, and the link= options put
        // both ends at known paths in the temp directory.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + peer).start();
        // socat creates the links asynchronously; this waits up to 200 times 20 ms, four seconds,
        // for both.
        for (int i = 0; i < 200 && !(new File(port).exists() && peer.exists()); i++) {
            Thread.sleep(20);
        }
        reader = new FileOutputStream(peer);
        page = WebPage.start();
    }

    @After
    public void stop() throws Exception {
        // Ends the pair; each test makes its own in a new temp directory.
        reader.close();
        socat.destroy();
    }

    /**
     * Writes a frame in two bursts, flushing and waiting 150 ms after the byte at index length/2,
     * so the app has to join partial reads; for the seven-byte frame that is four bytes, then
     * three.
     */
    private void card(int... bytes) throws Exception {
        for (int i = 0; i < bytes.length; i++) {
            reader.write(bytes[i]);
            if (i == bytes.length / 2) {
                reader.flush();
                Thread.sleep(150);
            }
        }
        reader.flush();
    }

    /**
     * Returns the first loaded URL that differs from before.
     */
    private String told(String before) throws Exception {
        WebPage.waitUntil(() -> !before.equals(page.loaded()));
        return page.loaded();
    }

    @Test
    public void openReadsCardNumbersOfBothFrameTypes() throws Exception {
        // Before open, flush is unknown, and close and sendTxt return null.
        assertEquals("未找到方法", page.exec("Serialport", "flush").text);
        assertNull(page.exec("Serialport", "close"));
        assertNull(page.exec("Serialport", "sendTxt", "x", port, "9600", "0", "AA"));
        page.exec("Serialport", "open", "card('[val]')", port, "9600", "1");
        String start = page.loaded();
        // The two stray bytes come before the real 0x02 ... 0x03 frame; the first change the page
        // sees must carry that frame's number.
        card(0x01, 0x03);
        card(0x02, 0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x03);
        assertEquals("javascript:eval(card('732221'))", told(start));

        // Reopening with type 2 reads the same frame as a different number.
        page.exec("Serialport", "open", "card('[val]')", port, "9600", "2");
        card(0x02, 0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x03);
        assertEquals("javascript:eval(card('1780797'))", told("javascript:eval(card('732221'))"));
        // After close, a frame written to the reader must not reach the page, checked after 300 ms
        // and idling.
        page.exec("Serialport", "close");
        assertEquals("关闭串口", ShadowToast.getTextOfLatestToast());
        card(0x02, 0x01, 0x02, 0x03, 0x04, 0x05, 0x03);
        Thread.sleep(300);
        WebPage.idle();
        assertEquals("javascript:eval(card('1780797'))", page.loaded());
    }

    @Test
    public void sendTxtWritesHexWhileOpenAndOtherTypesPassTheFrameAsHex() throws Exception {
        page.exec("Serialport", "open", "raw('[val]')", port, "9600", "0");
        // sendTxt parses the space-separated hex into three bytes and writes them to the open
        // port; they are read back below at the reader end.
        page.exec("Serialport", "sendTxt", "raw('[val]')", port, "9600", "0", "AA 55 01");
        byte[] sent = new byte[3];
        FileInputStream in = new FileInputStream(new File(port).getParentFile() + "/reader");
        // read may return fewer bytes than requested, so it loops until all three have arrived.
        for (int done = 0; done < 3; ) {
            done += in.read(sent, done, 3 - done);
        }
        in.close();
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 0x01}, sent);
        String start = page.loaded();
        // Type 0 passes the frame through as hex, so 0x41 0x03 becomes 4103.
        card(0x41, 0x03);
        assertEquals("javascript:eval(raw('4103'))", told(start));
        page.exec("Serialport", "close");
    }
}
