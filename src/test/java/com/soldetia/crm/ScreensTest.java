/*
 * Runs three of the app's screens under Robolectric and checks what they show. HikvisionPlayerView
 * must play a URL through its MediaPlayer into its SurfaceView. FloatWindowService must add one
 * floating SurfaceView window that follows a drag, and Ysplayer must size its window and add a
 * draggable warning button. windows() reads the views held by the shadowed WindowManager, so the
 * tests count windows before and after an action. WebPage supplies looper idling, private-field
 * reads and touch drags.
 */
package com.soldetia.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Windows a screen or service adds appear nowhere in an activity's view tree, so the tests
     * read them from the WindowManager's shadow.
     */
    private static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    @Test
    public void hikvisionPlayerPlaysItsVideoIntoTheSurface() throws Exception {
        // Registers the stream URL with the shadow player as media 60 s long with no preparation
        // delay, so the player can prepare and start on it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://192.168.0.131:81/test.mp4"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity player = Robolectric.buildActivity(HikvisionPlayerView.class).setup().get();
        SurfaceView surface = (SurfaceView) player.findViewById(R.id.surfaceView);
        // Robolectric's fake holder never creates a surface by itself, so each registered
        // surfaceCreated is called by hand.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Runs whatever the player posted to the main looper before its state is read.
        WebPage.idle();
        MediaPlayer mplayer = (MediaPlayer) WebPage.field(HikvisionPlayerView.class, player, "mplayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mplayer).getState());
        assertEquals(DataSource.toDataSource("http://192.168.0.131:81/test.mp4"), shadowOf(mplayer).getDataSource());
    }

    @Test
    public void floatWindowShowsOnceAndFollowsADrag() throws Exception {
        int before = windows().size();
        // Two start commands, each on a new service object, must still add just one window.
        Robolectric.buildService(FloatWindowService.class).create().startCommand(0, 1);
        Robolectric.buildService(FloatWindowService.class).create().startCommand(0, 2);
        assertEquals(before + 1, windows().size());
        View floating = windows().get(windows().size() - 1);
        assertTrue(floating instanceof SurfaceView);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floating.getLayoutParams();
        // The window starts at y 100.
        assertEquals(100, params.y);
        // A drag from (300,500) to (400,700) must leave the window at x 350, y 620.
        WebPage.drag(floating, 300, 500, 400, 700);
        params = (WindowManager.LayoutParams) floating.getLayoutParams();
        assertEquals(350, params.x);
        assertEquals(620, params.y);
    }

    @Test
    public void ysplayerSizesItsWindowAndDragsItsFloatButton() throws Exception {
        Activity ys = Robolectric.buildActivity(Ysplayer.class).setup().get();
        WindowManager.LayoutParams window = ys.getWindow().getAttributes();
        // The window must be three quarters of the display's height and half its width, truncated
        // to int.
        assertEquals((int) (ys.getWindowManager().getDefaultDisplay().getHeight() * 0.75), window.height);
        assertEquals((int) (ys.getWindowManager().getDefaultDisplay().getWidth() * 0.5), window.width);
        int before = windows().size();
        // The click adds exactly one window, the warning button itself.
        ys.findViewById(R.id.button).performClick();
        assertEquals(before + 1, windows().size());
        Button warning = (Button) windows().get(windows().size() - 1);
        assertEquals("警告", warning.getText().toString());
        assertEquals(R.drawable.back, shadowOf(warning.getBackground()).getCreatedFromResId());
        // The button moves by the finger's travel. (100,200)→(130,250) is +30,+50, giving x 30, y
        // 50. The next drag, (10,10)→(0,30), is −10,+20 from there, giving x 20, y 70. A new
        // ACTION_DOWN therefore restarts the delta without resetting the position.
        WebPage.drag(warning, 100, 200, 130, 250);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) warning.getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(50, params.y);
        WebPage.drag(warning, 10, 10, 0, 30);
        params = (WindowManager.LayoutParams) warning.getLayoutParams();
        assertEquals(20, params.x);
        assertEquals(70, params.y);
    }
}
