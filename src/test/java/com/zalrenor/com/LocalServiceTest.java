/*
 * Starts LocalService under Robolectric, lets its timer run for 300 ms, and checks the count of
 * error-level logs under the MyService tag, that the binder hands back the same service, and that
 * destroying it cancels the timer.
 */
package com.zalrenor.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class LocalServiceTest {

    private static long connectedLogs() {
        long count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyService")) {
            // Only ERROR entries with exactly this message are counted.
            count += item.type == Log.ERROR && item.msg.equals("连接成功") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void startedItLogsOnItsTimerUntilDestroyedAndBoundItGivesItself() throws Exception {
        ServiceController<LocalService> controller = Robolectric.buildService(LocalService.class).create().startCommand(0, 1);
        Thread.sleep(300);
        assertEquals(2, connectedLogs());
        LocalService service = controller.get();
        assertSame(service, ((LocalService.LocalBinder) service.onBind(new Intent())).getService());
        controller.destroy();
        try {
            // java.util.Timer throws IllegalStateException when scheduled after cancel, so
            // reaching the catch proves destroy cancelled it, and the count staying 2 shows no
            // tick ran after.
            service.timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 1);
            throw new AssertionError("the timer still runs");
        } catch (IllegalStateException cancelled) {
            assertEquals(2, connectedLogs());
        }
    }
}
