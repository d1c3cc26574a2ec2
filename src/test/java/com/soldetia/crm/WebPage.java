package com.soldetia.crm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts MainActivity under Robolectric and plays the web page's part on Cordova's bridge the way
 * cordova.js does: gap_init for the bridge secret, _cordovaNative.exec for a call, and
 * retrieveJsMessages for the answers the plugins send back.
 */
public class WebPage {

    /** One answer a plugin sent to the page: success or error, and its payload as text. */
    public static class Reply {
        public final String callbackId;
        public final boolean ok;
        public final String text;

        Reply(String callbackId, boolean ok, String text) {
            this.callbackId = callbackId;
            this.ok = ok;
            this.text = text;
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    public final PluginManager pluginManager;
    private final ExposedJsApi js;
    private final int secret;
    private final List<Reply> replies = new ArrayList<>();
    private int nextId;

    public static WebPage start() throws Exception {
        return new WebPage(Robolectric.buildActivity(MainActivity.class).setup());
    }

    private WebPage(ActivityController<MainActivity> controller) throws Exception {
        this.controller = controller;
        activity = controller.get();
        CordovaWebView appView = (CordovaWebView) field(CordovaActivity.class, activity, "appView");
        String startPage = (String) field(CordovaActivity.class, activity, "launchUrl");
        SystemWebViewEngine engine = (SystemWebViewEngine) appView.getEngine();
        webView = (WebView) engine.getView();
        pluginManager = appView.getPluginManager();
        idle();
        // Robolectric's WebView never loads the page: play its start and finish, or Cordova's load
        // timeout shows an error dialog 20 s later, in whatever test is running then.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, startPage, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, startPage);
        CordovaBridge bridge = (CordovaBridge) field(SystemWebViewEngine.class, engine, "bridge");
        secret = Integer.parseInt(bridge.promptOnJsPrompt(startPage, "", "gap_init:0"));
        js = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** Calls cordova.exec(service, action, args) and returns its callback id. */
    public String send(String service, String action, Object... args) throws Exception {
        String callbackId = service + (++nextId);
        collect(js.exec(secret, service, action, callbackId, new JSONArray(Arrays.asList(args)).toString()));
        return callbackId;
    }

    /** Calls cordova.exec and returns the answer the plugin gave at once, or null. */
    public Reply exec(String service, String action, Object... args) throws Exception {
        return reply(send(service, action, args), 0);
    }

    /** Waits up to timeoutMs, running the main looper, for the next answer to a callback id. */
    public Reply reply(String callbackId, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            idle();
            String messages;
            while ((messages = js.retrieveJsMessages(secret, false)) != null) {
                collect(messages);
            }
            for (Reply reply : replies) {
                if (reply.callbackId.equals(callbackId)) {
                    replies.remove(reply);
                    return reply;
                }
            }
            Thread.sleep(timeoutMs == 0 ? 0 : 10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The last URL the plugins had the WebView load, e.g. "javascript:..." */
    public String loaded() {
        idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The next activity the app started, as Android recorded it. */
    public Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Plays Android's part when a started activity returns: hands its result to MainActivity. */
    public void result(Intent started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started, resultCode, data);
        idle();
    }

    /** Runs the activity started for a result, then hands back what it finished with. */
    public void result(Intent started, Activity finished) {
        result(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Plays the user's grant of the permissions the app asked for last. */
    public void permit() {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Unpacks NativeToJsMessageQueue's "length message" frames. */
    private void collect(String packed) {
        int i = 0;
        while (packed != null && i < packed.length() && packed.charAt(i) != '*') {
            int space = packed.indexOf(' ', i);
            int length = Integer.parseInt(packed.substring(i, space));
            String message = packed.substring(space + 1, space + 1 + length);
            i = space + 1 + length;
            if (message.charAt(0) == 'S' || message.charAt(0) == 'F') {
                int idStart = message.indexOf(' ') + 1;
                int idEnd = message.indexOf(' ', idStart);
                String payload = message.substring(idEnd + 1);
                if (payload.startsWith("s") || payload.startsWith("n")) {
                    payload = payload.substring(1);
                }
                replies.add(new Reply(message.substring(idStart, idEnd), message.charAt(0) == 'S', payload));
            }
        }
    }

    /** A finger that goes down at the first point and moves through the others. */
    public static void drag(View view, float... points) {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    points[i], points[i + 1], 0));
        }
    }

    public static Object field(Class<?> owner, Object target, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
