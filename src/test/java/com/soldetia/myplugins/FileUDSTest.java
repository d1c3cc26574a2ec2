/*
 * Exercises the FileUDS plugin's download-and-open and file-browse calls through a WebPage harness
 * under Robolectric, against a local HTTP server. Each test gets a fresh server and page from
 * serve(), and stop() opens the release latch before shutting the server down. The handler counts
 * hits in requests, so a test can prove whether a download happened. Paths starting with /slow
 * stall partway through the body until release opens, which keeps a download in progress long
 * enough to cancel it. Files made by local() sit under the shadowed external storage root, where
 * the plugin reads and writes.
 */
package com.soldetia.myplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;
import com.soldetia.crm.R;
import com.soldetia.crm.WebPage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileUDSTest {
    /**
     * Body served for every path: 50000 zero bytes, whose length the tests compare with the
     * downloaded file.
     */
    private static final byte[] DOC = new byte[50000];
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Opened once, by the cancel test or by stop(); until then a /slow response holds its
     * connection after the first 4096 bytes.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private WebPage page;

    @Before
    public void serve() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, so base is built from the address the server
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The full length is always announced, so to the client a slow response is a body that
            // has only partly arrived.
            exchange.sendResponseHeaders(200, DOC.length);
            OutputStream body = exchange.getResponseBody();
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            body.write(DOC, 0, slow ? 4096 : DOC.length);
            body.flush();
            try {
                if (slow) {
                    // Waits at most 10 seconds, so a test that never opens the latch still lets
                    // the handler finish.
                    release.await(10, TimeUnit.SECONDS);
                }
                exchange.close();
            } catch (Exception closed) {
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        page = WebPage.start();
    }

    @After
    public void stop() {
        // Opening the latch first lets a stalled handler close its exchange before the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    /**
     * Writes a zero-filled file of the given size under external storage, creating parent folders,
     * to act as an existing local copy.
     */
    private static File local(String name, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    @Test
    public void downFileDownloadsWithProgressThenOpensIt() throws Exception {
        // The size argument is one more than the served length, so no local copy could match; the
        // file still ends at the 50000 bytes the server sends.
        page.send("FileUDS", "downFile", "docs/contract.doc", base + "/contract.doc", DOC.length + 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        File file = new File(Environment.getExternalStorageDirectory(), "docs/contract.doc");
        Intent[] opened = new Intent[1];
        // Waits until an activity start is recorded; by then the download has finished and the
        // dialog has closed.
        WebPage.waitUntil(() -> (opened[0] = page.started()) != null);
        assertEquals(DOC.length, file.length());
        assertFalse(progress.isShowing());
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progress)).getProgress());
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals(Uri.fromFile(file), opened[0].getData());
        assertEquals("application/msword", opened[0].getType());
        // A single request shows the file was fetched once.
        assertEquals(1, requests.get());
    }

    @Test
    public void aLocalCopyOfTheRightSizeOpensWithoutDownload() throws Exception {
        File file = local("docs/report.pdf", 1234);
        // A local file whose length equals the size argument (1234 and 1234) is opened directly
        // with the PDF type.
        page.exec("FileUDS", "downFile", "docs/report.pdf", base + "/report.pdf", 1234);
        Intent opened = page.started();
        assertEquals(Uri.fromFile(file), opened.getData());
        assertEquals("application/pdf", opened.getType());
        local("docs/data.xyz", 10);
        page.exec("FileUDS", "downFile", "docs/data.xyz", base + "/data.xyz", 10);
        // An extension with no known type gives this toast and starts nothing.
        assertEquals("不支持这种文件类型", ShadowToast.getTextOfLatestToast());
        assertNull(page.started());
        // A relative path that climbs out of storage with ".." gets neither a dialog nor a
        // request.
        page.exec("FileUDS", "downFile", "../outside.doc", base + "/outside.doc", 10);
        assertNull(ShadowDialog.getLatestDialog());
        // Zero requests across all three calls proves none of them downloaded.
        assertEquals(0, requests.get());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // The 10-byte local copy does not match the expected 50000, so the download goes ahead
        // over the slow path.
        local("docs/big.doc", 10);
        page.exec("FileUDS", "downFile", "docs/big.doc", base + "/slow/big.doc", DOC.length);
        Dialog progress = ShadowDialog.getLatestDialog();
        File file = new File(Environment.getExternalStorageDirectory(), "docs/big.doc");
        // Reaching 4096 bytes means the first chunk is on disk and the response is now stalled.
        WebPage.waitUntil(() -> file.length() >= 4096);
        progress.findViewById(R.id.cancel).performClick();
        WebPage.waitUntil(() -> false == progress.isShowing());
        // Releasing the server and then idling gives leftover download work a chance to run, so
        // the checks below catch a download that kept going after cancel.
        release.countDown();
        Thread.sleep(200);
        WebPage.idle();
        assertFalse(progress.isShowing());
        assertTrue(file.length() < DOC.length);
        assertNull(page.started());
    }

    @Test
    public void openFileBrowAnswersTheChosenFile() throws Exception {
        File doc = local("docs/a.doc", 10);
        local("docs/tiny.txt", 1);
        local("photos/c.png", 10);
        // Upper-case extension; this file is still listed, and listed first.
        File pdf = local("b.PDF", 10);
        String browse = page.send("FileUDS", "openFileBrow");
        Intent started = page.started();
        ActivityController<LFilePickerActivity> picker = Robolectric.buildActivity(LFilePickerActivity.class, started).setup();
        assertEquals("文件选择", picker.get().getTitle().toString());
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.get().findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) layout.getChildAt(0);
        // Only b.PDF and docs/a.doc are listed; tiny.txt and photos/c.png are left out.
        assertEquals(2, list.getCount());
        assertEquals(pdf.getAbsolutePath(), list.getItemAtPosition(0));
        // The layout's second child is clicked with nothing selected: the picker stays open, shows
        // a toast and sends no answer.
        layout.getChildAt(1).performClick();
        assertFalse(picker.get().isFinishing());
        assertEquals("请至少选择一个文件", ShadowToast.getTextOfLatestToast());
        assertNull(page.reply(browse, 0));
        // Selecting the second item, docs/a.doc, finishes the picker; page.result hands its result
        // back, so the browse call answers with that path.
        shadowOf(list).performItemClick(1);
        assertTrue(picker.get().isFinishing());
        page.result(started, picker.get());
        assertEquals(doc.getAbsolutePath(), page.reply(browse, 0).text);
    }
}
