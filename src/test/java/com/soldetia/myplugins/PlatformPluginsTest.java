/*
 * Covers the app's smaller device plugins: screen orientation, boot start, camera and gallery,
 * image shrinking and watermarking, map navigation, WPS viewing and several handheld barcode
 * scanners. Each test calls a plugin through a fresh WebPage and checks the reply, the started
 * intent, broadcasts, toasts or the URL loaded into the page. MediaStoreProvider answers media
 * store calls for the camera test. install and the shadow package manager decide which outside
 * apps appear present, and deviceSends plays a scanner's broadcast back into the app.
 */
package com.soldetia.myplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.soldetia.crm.MainActivity;
import com.soldetia.crm.WebPage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PlatformPluginsTest {
    private WebPage page;

    @Before
    public void start() throws Exception {
        page = WebPage.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Registers bare packages with the shadow package manager so installed-app checks find them.
     */
    private void install(String... packages) {
        for (String name : packages) {
            PackageInfo app = new PackageInfo();
            app.packageName = name;
            shadowOf(page.activity.getPackageManager()).installPackage(app);
        }
    }

    @Test
    public void landscapeAndUserOrientation() throws Exception {
        assertEquals("ok", page.exec("LandscapeOrPortrait", "hp").text);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.activity.getRequestedOrientation());
        page.exec("LandscapeOrPortrait", "mr");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, page.activity.getRequestedOrientation());
        // From landscape, an unknown argument also sets the user orientation, as the final check
        // shows.
        page.exec("LandscapeOrPortrait", "hp");
        page.exec("LandscapeOrPortrait", "other");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, page.activity.getRequestedOrientation());
    }

    @Test
    public void bootUpFlagStartsTheAppAfterBootOnlyWhenOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With no stored flag, getflag answers an empty string.
        assertEquals("", page.exec("SetBootUp", "getflag").text);
        // Boot broadcasts sent while the flag is empty and then off let the final check show that
        // they start nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        WebPage.idle();
        assertEquals("off", page.exec("SetBootUp", "off").text);
        assertEquals("已关闭开机启动!", ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        WebPage.idle();
        assertEquals("on", page.exec("SetBootUp", "on").text);
        assertEquals("设置开机启动成功!", ShadowToast.getTextOfLatestToast());
        assertEquals("on", page.exec("SetBootUp", "getflag").text);
        // The flag is stored as "on" under autobootup in the appconfig preferences.
        assertEquals("on", app.getSharedPreferences("appconfig", Context.MODE_PRIVATE).getString("autobootup", null));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        WebPage.idle();
        // The start after boot is delayed: nothing is queued right after the broadcast is handled.
        assertNull(shadowOf(app).getNextStartedActivity());
        // After 7.5 seconds exactly one start of MainActivity is queued, so the two earlier
        // broadcasts added none.
        Thread.sleep(7500);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, MainActivity.class), started.getComponent());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Serves the media store authority in the camera test: every query returns one row whose _id
     * is the URI's last segment and whose _data is a fixed path.
     */
    public static class MediaStoreProvider extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title", "_data", "mime_type"});
            // The _data column is what getPhoto answers; a URI ending in 7 maps to
            // /sdcard/DCIM/picked.jpg.
            cursor.addRow(new Object[]{uri.getLastPathSegment(), "picked", "/sdcard/DCIM/picked.jpg", "image/jpeg"});
            return cursor;
        }

        /** MediaStore.scanFile: Android hands a camera app a media store URI for a file output. */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
            return out;
        }

        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Writes are not exercised; these return empty results.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void cameraTakesAndPicksPhotos() throws Exception {
        // Registered under MediaStore.AUTHORITY so the plugin's media store calls reach this
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        String take = page.send("Camera", "takePhoto");
        Intent capture = page.started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // takePhoto creates the temp file before starting the camera.
        File photo = new File(Environment.getExternalStorageDirectory(), "my_camera/temp.jpg");
        assertTrue(photo.exists());
        // The capture output is the URI returned by the provider's call, not a file URI.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"),
                capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A successful capture with no result data answers with the temp file's path.
        page.result(capture, Activity.RESULT_OK, null);
        assertEquals(photo.getAbsolutePath(), page.reply(take, 0).text);

        String pick = page.send("Camera", "getPhoto");
        Intent gallery = page.started();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        // The picked URI ends in 7, and the answer comes from the provider row's _data.
        page.result(gallery, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(gallery.getData(), "7")));
        assertEquals("/sdcard/DCIM/picked.jpg", page.reply(pick, 0).text);

        pick = page.send("Camera", "getPhoto");
        // A cancelled pick fails with the text error.
        page.result(page.started(), Activity.RESULT_CANCELED, null);
        WebPage.Reply cancelled = page.reply(pick, 0);
        assertFalse(cancelled.ok);
        assertEquals("error", cancelled.text);
    }

    @Test
    public void cameraWithoutStorageAnswersError() throws Exception {
        // With storage unmounted, takePhoto answers error, shows a toast and starts nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        WebPage.Reply reply = page.exec("Camera", "takePhoto");
        assertFalse(reply.ok);
        assertEquals("error", reply.text);
        assertEquals("请先安装好sd卡", ShadowToast.getTextOfLatestToast());
        assertNull(page.started());
    }

    /**
     * Writes a blank JPEG of the given size at quality 90 to DCIM/photo.jpg; every call reuses
     * that path, so a later call replaces the earlier photo. It also creates the Pictures folder,
     * where shrunk images are saved.
     */
    private File photo(int width, int height) throws Exception {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    private static String job(File photo, String zoom, String watermark, String groupno) throws Exception {
        // imgpath is a file URL to the photo, zoom and watermark are comma lists passed as given,
        // and groupno is added only when not null.
        JSONObject job = new JSONObject().put("url", "").put("imgpath", "file:///" + photo.getAbsolutePath())
                .put("zoom", zoom).put("watermark", watermark);
        return (groupno == null ? job : job.put("groupno", groupno)).toString();
    }

    /** The saved image's width and height, read from its header. */
    private static BitmapFactory.Options size(String path) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the header is decoded, so the options hold the size without building a bitmap.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        return size;
    }

    @Test
    public void imgProcessingShrinksWatermarksAndSavesToPictures() throws Exception {
        File photo = photo(1600, 1200);
        // Asks for 1600x1200 to become 400x300, with a watermark whose text holds a CRLF.
        String shrink = page.send("ImgProcessing", "ImgProcessing", job(photo, "400,300", "1,20,blue,今日\r\n现场", null));
        // No answer within 500 ms: processing waits until permit grants access.
        assertNull(page.reply(shrink, 500));
        page.permit();
        WebPage.Reply reply = page.reply(shrink, 10000);
        assertTrue(reply.ok);
        File saved = new File(reply.text);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved.getParentFile());
        // Named IMG_ followed by eight digits, an underscore, six digits and .jpg.
        assertTrue(saved.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        // The source photo is deleted after saving.
        assertFalse(photo.exists());
        BitmapFactory.Options size = size(saved.getPath());
        assertEquals(400, size.outWidth);
        assertEquals(300, size.outHeight);
        assertTrue(saved.length() < 1024 * 1024);
    }

    @Test
    public void imgProcessingAnswersBase64ForAGroupAndErrorsForBadArguments() throws Exception {
        // With groupno g1 the answer is Base64 JPEG data rather than a path; this call is sent
        // before permit and its answer is read only after the calls that follow.
        String group = page.send("ImgProcessing", "ImgProcessing", job(photo(1600, 1200), "400,300", "0,20,red,none", "g1"));
        page.permit();
        File none = new File("/none.jpg");
        // A zoom with one value fails with the zoom error even though /none.jpg doesn't exist, so
        // the arguments are checked before the file is read.
        WebPage.Reply reply = page.reply(page.send("ImgProcessing", "ImgProcessing", job(none, "400", "0,20,red,x", null)), 5000);
        assertFalse(reply.ok);
        assertTrue(reply.text.startsWith("获取缩放参数错误,请检查传入参数是否正确!"));
        byte[] jpeg = Base64.decode(page.reply(group, 10000).text, Base64.DEFAULT);
        // FF D8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // A 200x100 photo, smaller than the 400x300 target, is still saved.
        reply = page.reply(page.send("ImgProcessing", "ImgProcessing", job(photo(200, 100), "400,300", "0,20,red,none", null)), 10000);
        assertTrue(new File(reply.text).exists());

        // A non-number watermark size gives the watermark error, again before the missing file is
        // noticed.
        reply = page.reply(page.send("ImgProcessing", "ImgProcessing", job(none, "400,300", "1,big,red,x", null)), 5000);
        assertFalse(reply.ok);
        assertTrue(reply.text.startsWith("获取水印参数错误,请检查传入参数是否正确!"));
        // Valid arguments with a missing file give the read error, which names the path.
        assertEquals("读取图片失败:/none.jpg", page.reply(page.send("ImgProcessing", "ImgProcessing", job(none, "400,300", "0,20,red,x", null)), 5000).text);
    }

    @Test
    public void imgProcessingBase64AnswersTheNewPath() throws Exception {
        File photo = photo(300, 200);
        // The Base64 variant also answers with a file path, here for 300x200 shrunk to 150x100.
        String shrink = page.send("ImgProcessingBase64", "ImgProcessingBase64", job(photo, "150,100", "1,12,green,ok", null));
        assertNull(page.reply(shrink, 500));
        page.permit();
        WebPage.Reply reply = page.reply(shrink, 10000);
        BitmapFactory.Options size = size(reply.text);
        assertEquals(150, size.outWidth);
        assertEquals(100, size.outHeight);
        assertTrue(reply.text.endsWith(".jpg"));
        assertFalse(photo.exists());
        assertEquals("读取图片失败:/none.jpg", page.reply(page.send("ImgProcessingBase64", "ImgProcessingBase64",
                job(new File("/none.jpg"), "150,100", "0,12,green,ok", null)), 5000).text);

        // noise that stays over 1 MB even at quality 20: the file still holds a single JPEG
        int[] noise = new Random(7).ints(3000 * 2250).toArray();
        // Overwrites the photo with 3000x2250 random pixels at quality 100; seed 7 gives the same
        // pixels on every run.
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(noise, 3000, 2250, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        // Zoom 0,0 on this large image; the one-minute timeout allows for slow compression.
        reply = page.reply(page.send("ImgProcessingBase64", "ImgProcessingBase64", job(photo, "0,0", "0,12,green,ok", null)), 60000);
        byte[] saved = Files.readAllBytes(new File(reply.text).toPath());
        int images = 0;
        // Counts every adjacent FF D8 pair in the saved bytes; the checks below require exactly
        // one, in a file over 1 MB.
        for (int i = 0; i + 1 < saved.length; i++) {
            images += saved[i] == (byte) 0xFF && saved[i + 1] == (byte) 0xD8 ? 1 : 0;
        }
        assertTrue(saved.length > 1048576);
        assertEquals(1, images);
    }

    @Test
    public void baiduNavigationGoesFromMyPointToTheDestination() throws Exception {
        // Arguments are origin lat,lng, destination lat,lng and a name.
        page.exec("OpenBaiduMap", "open", "22.54,114.05", "22.61,114.12", "仓库");
        Intent open = page.started();
        // Without the Baidu Maps package installed, the activity shows a toast and finishes.
        Activity navigation = Robolectric.buildActivity(OpenBaiduNavigation.class, open).setup().get();
        assertEquals("未找到百度地图,无法导航!", ShadowToast.getTextOfLatestToast());
        assertTrue(navigation.isFinishing());

        install("com.baidu.BaiduMap");
        navigation = Robolectric.buildActivity(OpenBaiduNavigation.class, open).setup().get();
        // Once the package is installed, it starts an intent bound to that package, with a
        // direction URI naming the origin as the user's position and giving the destination with
        // its encoded name.
        Intent baidu = shadowOf(navigation).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", baidu.getPackage());
        assertEquals("baidumap://map/direction?origin=name:我的位置|latlng:22.54,114.05"
                + "&destination=latlng:22.61,114.12|name:" + Uri.encode("仓库") + "&mode=driving&sy=3&index=0&target=1", baidu.getData().toString());
        assertTrue(navigation.isFinishing());
    }

    @Test
    public void mapNaviStartsEachInstalledMapApp() throws Exception {
        // Coordinates are given longitude first, and the URIs below put latitude first: 114.05 and
        // 22.54 become 22.54,114.05.
        page.exec("MapNavi", "openTencentNavi", "114.05", "22.54", "仓库");
        // Without Tencent Maps installed there is a toast and no start.
        assertEquals("尚未安装腾讯地图,请先下载安装", ShadowToast.getTextOfLatestToast());
        assertNull(page.started());
        install("com.baidu.BaiduMap", "com.autonavi.minimap", "com.tencent.map");
        page.exec("MapNavi", "openBaiDuNavi", "114.05", "22.54", "仓库");
        assertEquals("baidumap://map/direction?origin=我的位置&destination=name:" + Uri.encode("仓库") + "|latlng:22.54,114.05&mode=driving",
                page.started().getData().toString());
        page.exec("MapNavi", "openGaoDeNavi", "114.05", "22.54", "仓库");
        // AMap takes dlat and dlon as separate fields.
        assertEquals("androidamap://route?sourceApplication=softname&sname=我的位置&dlat=22.54&dlon=114.05&dname=" + Uri.encode("仓库") + "&dev=0&m=0&t=2",
                page.started().getData().toString());
        page.exec("MapNavi", "openTencentNavi", "114.05", "22.54", "仓库");
        Intent tencent = page.started();
        assertEquals(Intent.ACTION_VIEW, tencent.getAction());
        // The Tencent route is a VIEW intent with referer CRM.
        assertEquals("qqmap://map/routeplan?type=drive&to=" + Uri.encode("仓库") + "&tocoord=22.54,114.05&referer=CRM", tencent.getData().toString());
    }

    @Test
    public void nfileudsOpensTheFileInWpsReadOnly() throws Exception {
        // An unknown method name answers with the not-found text.
        assertEquals("未找到方法", page.exec("Nfileuds", "edit").text);
        page.exec("Nfileuds", "open", "", "http://files.example/a.docx");
        // With no WPS activity present, open starts nothing.
        assertNull(page.started());

        ComponentName wps = new ComponentName("cn.wps.moffice_eng", "cn.wps.moffice.documentmanager.PreStartActivity");
        shadowOf(page.activity.getPackageManager()).addActivityIfNotPresent(wps);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity is registered together with a main/launcher filter, after which open
        // targets it.
        shadowOf(page.activity.getPackageManager()).addIntentFilterForActivity(wps, launcher);
        page.exec("Nfileuds", "open", "", "http://files.example/a.docx");
        Intent open = page.started();
        assertEquals(wps, open.getComponent());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://files.example/a.docx", open.getDataString());
        assertEquals("ReadOnly", open.getStringExtra("OpenMode"));
        assertTrue(open.getBooleanExtra("SendCloseBroad", false));
        // The extras ask for read-only mode and a close broadcast, and name this app's package.
        assertEquals("com.soldetia.crm", open.getStringExtra("ThirdPackage"));
    }

    private List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = broadcasts();
        // The most recent broadcast; this throws if none has been sent.
        return sent.get(sent.size() - 1);
    }

    /**
     * Scans all broadcasts and keeps the last one with the given action, or null if there is none.
     */
    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : broadcasts()) {
            last = action.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }

    private void deviceSends(Intent result) {
        RuntimeEnvironment.getApplication().sendBroadcast(result);
        // Idling the main looper lets the app's receivers handle the broadcast before the page is
        // checked.
        WebPage.idle();
    }

    @Test
    public void speeScannerBroadcastsAndRunsTheCallback() throws Exception {
        page.exec("SpeePDA", "scanopen", "show('[val]')");
        // Opening first sends scan mode 3 and ends with the se4500barcode action.
        assertEquals(3, broadcasts().get(0).getIntExtra("EXTRA_SCAN_MODE", 0));
        assertEquals("com.geomobile.se4500barcode", lastBroadcast().getAction());
        page.exec("SpeePDA", "trigmode", "2");
        assertEquals(2, lastBroadcast().getIntExtra("EXTRA_TRIG_MODE", 0));
        page.exec("SpeePDA", "autoent", "1");
        assertEquals(1, lastBroadcast().getIntExtra("EXTRA_SCAN_AUTOENT", 0));
        page.exec("SpeePDA", "scanclose");
        // Closing sends power 0.
        assertEquals(0, lastBroadcast().getIntExtra("EXTRA_SCAN_POWER", -1));
        assertEquals("未找到方法", page.exec("SpeePDA", "x", "show('[val]')").text);
        // The decoded text replaces [val] with its quote escaped, so 69'01 gives show('69\'01')
        // inside eval.
        deviceSends(new Intent("com.se4500.onDecodeComplete").putExtra("se4500", "69'01"));
        assertEquals("javascript:eval(show('69\\'01'))", page.loaded());
        // Opening without a callback makes the next scan load an alert message instead.
        page.exec("SpeePDA", "scanopen");
        deviceSends(new Intent("com.se4500.onDecodeComplete").putExtra("se4500", "6902"));
        assertEquals("javascript:mylert('未找到回调方法')", page.loaded());
    }

    @Test
    public void seuicScannerSetsSendModeAndEscapesTheCode() throws Exception {
        page.exec("SeuicPDA", "scanopen", "show('[val]')");
        assertEquals("com.scan.onStartScan", lastBroadcast().getAction());
        page.exec("SeuicPDA", "scanclose", "show('[val]')");
        // Closing sets the send mode to FOCUS.
        assertEquals("FOCUS", lastBroadcast().getStringExtra("barcode_send_mode"));
        assertEquals("未找到方法", page.exec("SeuicPDA", "x", "show('[val]')").text);
        deviceSends(new Intent("com.android.server.scannerservice.broadcast").putExtra("scannerdata", "a'b"));
        assertEquals("javascript:eval(show('a\\'b'))", page.loaded());
    }

    @Test
    public void supoinScannerSwitchesPowerAndCallsDoscaneval() throws Exception {
        // The callback keeps its own quotes; scanstart first switches the scanner on with
        // scanneronoff 1, then sends a button-down.
        page.exec("SupoinPDA", "scanstart", "'show([val])'");
        assertEquals(1, broadcasts().get(0).getIntExtra("scanneronoff", 0));
        assertEquals("android.intent.action.SCANNER_BUTTON_DOWN", lastBroadcast().getAction());
        page.exec("SupoinPDA", "scancancel", "'show([val])'");
        assertEquals("android.intent.action.SCANNER_BUTTON_UP", lastBroadcast().getAction());
        page.exec("SupoinPDA", "scanclose", "'show([val])'");
        assertEquals(0, lastBroadcast().getIntExtra("scanneronoff", 1));
        deviceSends(new Intent("com.android.server.scannerservice.broadcast").putExtra("scannerdata", "A'1"));
        // The scan goes to doscaneval with the callback, [val] replaced by the escaped code, and
        // the escaped code as a second argument.
        assertEquals("javascript:doscaneval('show(A\\'1)','A\\'1')", page.loaded());
    }

    @Test
    public void unitechScannerRegistersOnOpenAndRunsTheCallback() throws Exception {
        // scanclose here sends the start action; a scan before scanopen doesn't reach the page.
        page.exec("UnitechPDA", "scanclose", "show('[val]')");
        assertEquals("unitech.scanservice.start", lastBroadcast().getAction());
        deviceSends(new Intent("unitech.scanservice.data").putExtra("text", "X1"));
        assertFalse(page.loaded().startsWith("javascript:"));
        page.exec("UnitechPDA", "scanopen", "show('[val]')");
        // Opening turns scan2key off in its setting broadcast, then sends scan true last.
        assertFalse(lastBroadcast("unitech.scanservice.scan2key_setting").getBooleanExtra("scan2key", true));
        assertTrue(lastBroadcast().getBooleanExtra("scan", false));
        assertEquals("未找到方法", page.exec("UnitechPDA", "x", "show('[val]')").text);
        deviceSends(new Intent("unitech.scanservice.data").putExtra("text", "X'2"));
        assertEquals("javascript:eval(show('X\\'2'))", page.loaded());
    }

    @Test
    public void newlandScannerTakesOnlyGoodScans() throws Exception {
        page.exec("NewLandPDA", "scanopen", "show('[val]')");
        // Opening sends a timeout of 4.
        assertEquals(4, lastBroadcast().getIntExtra("SCAN_TIMEOUT", 0));
        page.exec("NewLandPDA", "trigmode", "1");
        assertEquals(1, lastBroadcast().getIntExtra("EXTRA_TRIG_MODE", 0));
        page.exec("NewLandPDA", "autoent", "0");
        assertEquals(0, lastBroadcast().getIntExtra("EXTRA_SCAN_AUTOENT", 1));
        assertEquals("未找到方法", page.exec("NewLandPDA", "x", "show('[val]')").text);
        // A result whose state is fail is ignored.
        deviceSends(new Intent("nlscan.action.SCANNER_RESULT").putExtra("SCAN_BARCODE1", "N1").putExtra("SCAN_STATE", "fail"));
        assertFalse(page.loaded().startsWith("javascript:"));
        deviceSends(new Intent("nlscan.action.SCANNER_RESULT").putExtra("SCAN_BARCODE1", "N<2").putExtra("SCAN_STATE", "ok"));
        assertEquals("javascript:eval(show('N\\u003c2'))", page.loaded());
    }
}
