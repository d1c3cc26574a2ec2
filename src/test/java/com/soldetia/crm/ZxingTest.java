/*
 * Drives the Zxing plugin's scan from the page's call to its answer. The call leads to a
 * permission request, granting it starts MipcaActivityCapture, and the capture screen's result
 * comes back to the page as the call's answer. scanner() builds that screen from the intent
 * MainActivity started and fakes the preview surface so the camera starts, and frame() draws a QR
 * code into a preview frame. One test feeds frames until one decodes, and the other backs out and
 * expects an error answer.
 */
package com.soldetia.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class ZxingTest {

    /**
     * Building from the recorded intent gives the screen the same extras MainActivity sent.
     */
    private static ActivityController<MipcaActivityCapture> scanner(Intent started) {
        ActivityController<MipcaActivityCapture> controller = Robolectric.buildActivity(MipcaActivityCapture.class, started).setup();
        SurfaceView preview = (SurfaceView) controller.get().findViewById(R.id.preview_view);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            // The fake holder creates no surface by itself, so each callback is fired by hand.
            // isPreviewing later confirms that this started the preview.
            callback.surfaceCreated(preview.getHolder());
        }
        return controller;
    }

    /** An NV21 preview frame whose luminance shows a QR code of text. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is encoded at the preview's full size, so each code pixel maps onto one frame
        // pixel.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 holds a full-size luminance plane followed by a half-size chroma plane, so 640×480
        // needs 460800 bytes. Only the luminance plane is written, and the chroma bytes stay zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark pixels become 0 and light ones 255, row by row.
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void scanDecodesThePreviewAndAnswersTheText() throws Exception {
        WebPage page = WebPage.start();
        String scan = page.send("Zxing", "scan");
        // The first activity started is the system's permission request, and the scanner starts
        // only after permit().
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, page.started().getAction());
        page.permit();
        Intent started = page.started();
        assertEquals(MipcaActivityCapture.class.getName(), started.getComponent().getClassName());
        MipcaActivityCapture capture = scanner(started).get();
        Camera camera = (Camera) WebPage.field(MipcaActivityCapture.class, capture, "camera");
        ShadowCamera shadowCamera = shadowOf(camera);
        assertTrue(shadowCamera.isPreviewing());
        // An all-zero frame holds no code, so the screen must keep running.
        shadowCamera.invokePreviewCallback(new byte[camera.getParameters().getPreviewSize().width
                * camera.getParameters().getPreviewSize().height * 3 / 2]);
        assertFalse(capture.isFinishing());
        shadowCamera.invokePreviewCallback(frame(camera, "SO-2021-0042"));
        assertTrue(capture.isFinishing());
        // Hands the finished screen's result code and intent back to MainActivity, whose plugin
        // then answers the page.
        page.result(started, capture);
        // A timeout of 0 checks just once, since the answer was sent while result() idled the
        // looper.
        WebPage.Reply reply = page.reply(scan, 0);
        assertTrue(reply.ok);
        assertEquals("SO-2021-0042", reply.text);
    }

    @Test
    public void cancelledScanAnswersError() throws Exception {
        WebPage page = WebPage.start();
        String scan = page.send("Zxing", "scan");
        page.permit();
        Intent started = page.started();
        ActivityController<MipcaActivityCapture> controller = scanner(started);
        Camera camera = (Camera) WebPage.field(MipcaActivityCapture.class, controller.get(), "camera");
        // Back followed by pause is the order a real dismissal takes, and the camera must be
        // released by the time pause returns.
        controller.get().onBackPressed();
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        page.result(started, controller.get());
        WebPage.Reply reply = page.reply(scan, 0);
        assertFalse(reply.ok);
        // A cancelled scan answers with the payload "error" and leaves the screen's result code at
        // RESULT_CANCELED.
        assertEquals("error", reply.text);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
    }
}
