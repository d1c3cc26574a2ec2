/*
 * Tests three scanner plugins: zkcpda and ZkcManager talk to a fake IZKCService that Robolectric
 * binds for the device's service intent, and UrovoPDA listens for a decode broadcast. The fake
 * records each service call as a string in calls and keeps the registered ICallBack in scanner,
 * through which scanned pushes codes the way the device would. Plugin results come back as text
 * from page.exec, and scan values reach the page as the javascript URL read with page.loaded.
 */
package com.soldetia.myplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivevio.baseLibrary.ZkcManager;
import com.smartdevice.aidl.ICallBack;
import com.smartdevice.aidl.IZKCService;
import com.soldetia.crm.WebPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerServiceTest {
    /** The ZKC device's scanner service, as the device would run it. */
    private final List<String> calls = new ArrayList<>();
    /**
     * Queue of firmware versions: the first two reads return empty strings and every later read
     * returns V2.1.0, since the last element is never removed.
     */
    private final List<String> versions = new ArrayList<>(Arrays.asList("", "", "V2.1.0"));
    private ICallBack scanner;
    private final IZKCService.Stub service = new IZKCService.Stub() {
        public void registerCallBack(String module, ICallBack callback) {
            calls.add("register " + module);
            scanner = callback;
        }

        public void unregisterCallBack(String module, ICallBack callback) {
            calls.add("unregister " + module + (callback == scanner));
        }

        // Synchronized on the stub, like getFirmwareVersion1, so the test's synchronized(service)
        // blocks cannot interleave with these calls arriving from other threads.
        public synchronized void setModuleFlag(int flag) {
            calls.add("flag " + flag);
        }

        public void openScan(boolean open) {
            calls.add("open " + open);
        }

        public void scan() {
            calls.add("scan");
        }

        public synchronized String getFirmwareVersion1() {
            // With more than one entry the head is removed and returned; a single remaining entry
            // is kept and repeated.
            return versions.size() > 1 ? versions.remove(0) : versions.get(0);
        }
    };
    private WebPage page;

    @Before
    public void start() throws Exception {
        // Binding with this action and package connects the app to the fake service.
        Intent bind = new Intent("com.mivevio.aidl.all").setPackage("com.smartdevice.aidl");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.smartdevice.aidl", "com.smartdevice.aidl.ZKCService"), service);
        page = WebPage.start();
    }

    /**
     * Sends the code followed by extra bytes but passes only the code's length, so the plugin must
     * cut the buffer at that length.
     */
    private void scanned(String code) throws Exception {
        byte[] bytes = (code + "garbage").getBytes("UTF-8");
        scanner.onReturnValue(bytes, code.getBytes("UTF-8").length);
    }

    @Test
    public void zkcpdaScansThroughTheDeviceService() throws Exception {
        // Before register there is no binding, so openscan only answers with the not-bound text.
        assertEquals("服务未绑定", page.exec("zkcpda", "openscan").text);
        assertEquals("注册服务成功", page.exec("zkcpda", "register").text);
        assertEquals("服务绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("初始化扫码模块成功!", page.exec("zkcpda", "openscan").text);
        assertEquals("调用扫码成功!", page.exec("zkcpda", "scan").text);
        // Checks the call order from the first flag 4 onward; calls made before it are ignored.
        assertEquals("[flag 4, register Scanner, open true, scan]", calls.subList(calls.indexOf("flag 4"), calls.size()).toString());
        // The callback was registered in the same process, so its binder is the object itself.
        assertEquals(scanner, scanner.asBinder());
        scanned("6901234567892");
        // Scan values accumulate: each code is appended with a newline and the whole text is
        // passed to zkcpdagetscanval.
        assertEquals("javascript:zkcpdagetscanval(\"6901234567892\\n\")", page.loaded());
        scanned("50%\"x</script>");
        // Escaping seen here: % becomes %25, the double quote gets a backslash, and </ becomes
        // <\/.
        assertEquals("javascript:zkcpdagetscanval(\"6901234567892\\n50%25\\\"x<\\/script>\\n\")", page.loaded());
        assertEquals("解除服务成功", page.exec("zkcpda", "unregister").text);
        assertEquals("unregister Scannertrue", calls.get(calls.size() - 1));
    }

    @Test
    public void zkcManagerRescansUntilThePrinterReportsItsVersionOrTimesOut() throws Exception {
        final List<Message> messages = new ArrayList<>();
        ZkcManager manager = ZkcManager.getInstance();
        manager.onCreate(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        });
        WebPage.idle();
        // onCreate leads to message 17 before anything else.
        assertEquals(17, messages.get(0).what);
        manager.beginLinkToPrinter();
        // beginLinkToPrinter works off the main thread, so the test polls for the next message.
        WebPage.waitUntil(() -> messages.size() > 1);
        assertEquals(21, messages.get(1).what);
        // Message 21 carries the version, reached after the two empty reads; the rescan count
        // matches them, two.
        assertEquals("V2.1.0", messages.get(1).obj);
        assertEquals(2, rescans());

        synchronized (service) {
            // versions now holds a single empty string, so every read from here on is empty.
            versions.set(0, "");
        }
        manager.beginLinkToPrinter();
        // Steps the fake clock one second at a time for 31 steps, waiting after each for a new
        // rescan or the final message, so the manager's timeout can fire without real waiting.
        for (int second = 0; second <= 30; second++) {
            long before = rescans();
            WebPage.waitUntil(() -> rescans() > before || messages.size() > 2);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        }
        WebPage.waitUntil(() -> messages.size() > 2);
        // After the timeout message no further rescan may happen; the count is compared after a
        // short real sleep, idling and onDestroy.
        long rescans = rescans();
        Thread.sleep(100);
        WebPage.idle();
        manager.onDestroy();
        assertEquals(rescans, rescans());
        assertEquals(3, messages.size());
        // Message 22 is the one sent when the version never arrives.
        assertEquals(22, messages.get(2).what);
    }

    /**
     * Each rescan shows as setModuleFlag(0); counting under the stub's lock keeps the read apart
     * from the synchronized service calls.
     */
    private long rescans() {
        synchronized (service) {
            return calls.stream().filter("flag 0"::equals).count();
        }
    }

    @Test
    public void urovoScansThroughItsDecodeBroadcast() throws Exception {
        assertEquals("打开了扫描枪", page.exec("UrovoPDA", "start").text);
        WebPage.Reply closed = page.exec("UrovoPDA", "close");
        // close reports failure through ok while its text still reads as closed.
        assertFalse(closed.ok);
        assertEquals("关闭了扫描枪", closed.text);
        // An unknown action answers with the method-not-found text.
        assertEquals("未找到要执行的方法", page.exec("UrovoPDA", "x").text);
        // The third argument is a script template whose [val] placeholder receives the scanned
        // value.
        page.exec("UrovoPDA", "scan", "show('[val]')");
        // The barcode array ends in two NUL bytes but length is 5, so only "A B&1" is used; it
        // reaches the page form-encoded, the space as + and & as %26, both inside the template and
        // as the second argument.
        byte[] code = "A B&1\0\0".getBytes("UTF-8");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA")
                .putExtra("barcode", code).putExtra("length", 5).putExtra("barcodeType", (byte) 'e'));
        assertEquals("javascript:doscaneval(\"show('A+B%261')\",'A+B%261')", page.loaded());
        // The plugin's soundpool field is read by reflection to check that the scan sound was
        // played.
        SoundPool sound = (SoundPool) WebPage.field(UrovoPDA.class, page.pluginManager.getPlugin("UrovoPDA"), "soundpool");
        assertTrue(shadowOf(sound).wasPathPlayed("/etc/Scan_new.ogg"));
        // A broadcast without barcodeType is still handled.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA")
                .putExtra("barcode", "B2".getBytes()).putExtra("length", 2));
        assertEquals("javascript:doscaneval(\"show('B2')\",'B2')", page.loaded());
        // While the page is paused a decode broadcast is not passed on, so loaded still shows B2;
        // after resume the same intent gets through.
        page.controller.pause();
        Intent c3 = new Intent("android.intent.ACTION_DECODE_DATA").putExtra("barcode", "C3".getBytes()).putExtra("length", 2);
        RuntimeEnvironment.getApplication().sendBroadcast(c3);
        assertEquals("javascript:doscaneval(\"show('B2')\",'B2')", page.loaded());
        page.controller.resume();
        RuntimeEnvironment.getApplication().sendBroadcast(c3);
        assertEquals("javascript:doscaneval(\"show('C3')\",'C3')", page.loaded());

        // A second page with UrovoPDA started and UnitechPDA closed is taken through pause, stop
        // and destroy; this part only needs to finish without throwing.
        WebPage unused = WebPage.start();
        unused.exec("UrovoPDA", "start");
        unused.exec("UnitechPDA", "scanclose");
        unused.controller.pause().stop().destroy();
    }
}
