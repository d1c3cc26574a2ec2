/*
 * Robolectric tests for three players: VideoViewActivity plays its srcpath extra through a
 * MediaPlayer drawn on a SurfaceView, MediaController drives a VideoView handed to it, and
 * MediaView holds its own VideoView and control bar. Robolectric plays no media, so the tests fire
 * surface callbacks, prepared and video-size events by hand through the shadows and simulate taps
 * with WebPage.drag. The shared listener records each fullscreen switch as full or little in
 * screens, in order.
 */
package com.soldetia.myplugins.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.soldetia.crm.R;
import com.soldetia.crm.WebPage;
import com.soldetia.myplugins.video.utils.MediaController;
import com.soldetia.myplugins.video.utils.MediaControllerListener;
import com.soldetia.myplugins.video.utils.MediaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private final List<String> screens = new ArrayList<>();
    private final MediaControllerListener listener = new MediaControllerListener() {
        public void isLittleScreen() {
            screens.add("little");
        }

        public void isFullScreen() {
            screens.add("full");
        }
    };

    /**
     * Reads which drawable resource an ImageView shows, used to tell the play, pause and
     * fullscreen icons apart.
     */
    private static int icon(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void videoViewActivityPlaysPausesOnTapAndClosesAtTheEnd() throws Exception {
        // Registers the URL with a 3000 ms duration and no preparation delay, so the player can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.local/v.mp4"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity video = Robolectric.buildActivity(VideoViewActivity.class,
                new Intent().putExtra("srcpath", "http://media.local/v.mp4")).setup().get();
        SurfaceView surface = (SurfaceView) video.findViewById(R.id.surfaceView);
        // The shadow holder does not create a surface, so the test calls every registered callback
        // itself, which lets the activity start playback.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        WebPage.idle();
        MediaPlayer player = (MediaPlayer) WebPage.field(VideoViewActivity.class, video, "mediaPlayer");
        assertTrue(player.isPlaying());
        assertEquals("http://media.local/v.mp4", VideoViewActivity.path);
        // From here any player call made in a wrong state throws, so destroying and recreating the
        // surface must not misuse the player, and it must still be playing afterwards.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
            callback.surfaceCreated(surface.getHolder());
        }
        WebPage.idle();
        assertTrue(player.isPlaying());
        // A tap on the surface pauses; a second tap resumes.
        WebPage.drag(surface, 5, 5);
        assertFalse(player.isPlaying());
        WebPage.drag(surface, 5, 5);
        assertTrue(player.isPlaying());
        // When playback completes the activity finishes itself.
        shadowOf(player).invokeCompletionListener();
        assertTrue(video.isFinishing());
    }

    @Test
    public void mediaControllerDrivesItsVideoView() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The controller is the content view, so its views are attached to a window while the test
        // runs.
        MediaController controller = new MediaController(host);
        host.setContentView(controller);
        VideoView videoView = new VideoView(host);
        ShadowVideoView video = shadowOf(videoView);
        // The controller is linked to the VideoView before start, which sets the URI and begins
        // playing.
        controller.relateVideoView(videoView);
        controller.setMediaControllerListener(listener);
        controller.start("http://media.local/a.mp4");
        assertEquals("http://media.local/a.mp4", video.getVideoURIString());
        assertTrue(videoView.isPlaying());
        assertEquals(R.mipmap.media_pause, icon(controller, R.id.media_play));

        // 125999 ms is shown as 02:05: the seconds are truncated to 125, two minutes and five
        // seconds; the seek bar's max is the duration in ms.
        video.setDuration(125999);
        MediaPlayer mp = new MediaPlayer();
        video.getOnPreparedListener().onPrepared(mp);
        // The size listener set on mp while handling prepared is called with 0 by 0 and must cope
        // with it.
        sizeUnknown(mp);
        SeekBar seekBar = (SeekBar) controller.findViewById(R.id.media_seekbar);
        assertEquals(125999, seekBar.getMax());
        assertEquals("02:05", text(controller, R.id.media_total_time));

        // Tapping play while playing pauses and swaps to the play icon.
        controller.findViewById(R.id.media_play).performClick();
        assertFalse(videoView.isPlaying());
        assertEquals(R.mipmap.media_play, icon(controller, R.id.media_play));
        // Moving the bar to 61500 ms shows 01:01 (61 s), and releasing it seeks there and resumes.
        seekBar.setProgress(61500);
        assertEquals("01:01", text(controller, R.id.media_current_time));
        controller.onStopTrackingTouch(seekBar);
        assertEquals(61500, videoView.getCurrentPosition());
        assertTrue(videoView.isPlaying());
        assertEquals(R.mipmap.media_pause, icon(controller, R.id.media_play));

        // The controller refreshes the bar from the video's position on a timer; after 1.1 s of
        // real time and idling it shows 70000.
        videoView.seekTo(70000);
        Thread.sleep(1100);
        WebPage.idle();
        assertEquals(70000, seekBar.getProgress());

        controller.findViewById(R.id.media_fullscreen).performClick();
        controller.findViewById(R.id.media_fullscreen).performClick();
        assertEquals("[full, little]", screens.toString());

        // Once the controller is taken out of the window the refresh stops, so a later seek leaves
        // the bar at 70000.
        host.setContentView(new View(host));
        videoView.seekTo(80000);
        Thread.sleep(1100);
        WebPage.idle();
        assertEquals(70000, seekBar.getProgress());
    }

    /** A stream whose video size is not known yet (or that has no video) reports 0 by 0. */
    private static void sizeUnknown(MediaPlayer mp) throws Exception {
        ((MediaPlayer.OnVideoSizeChangedListener) WebPage.field(MediaPlayer.class, mp, "mOnVideoSizeChangedListener")).onVideoSizeChanged(mp, 0, 0);
    }

    @Test
    public void mediaViewShowsControlsOnTapLoopsAndResumesWhereItPaused() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MediaView mediaView = new MediaView(host);
        host.setContentView(mediaView);
        mediaView.setFullScreenListener(listener);
        VideoView videoView = (VideoView) mediaView.findViewById(R.id.media_video);
        ShadowVideoView video = shadowOf(videoView);
        View controls = mediaView.findViewById(R.id.media_controller);
        // start alone neither shows the controls nor plays; playback waits for prepared.
        mediaView.start("http://media.local/b.mp4");
        assertEquals(View.GONE, controls.getVisibility());
        assertFalse(videoView.isPlaying());
        // Taps on the video toggle the control bar.
        WebPage.drag(videoView, 5, 5);
        assertEquals(View.VISIBLE, controls.getVisibility());
        WebPage.drag(videoView, 5, 5);
        assertEquals(View.GONE, controls.getVisibility());

        // On prepared the view loops, plays, hides the progress spinner and shows 9000 ms as
        // 00:09.
        video.setDuration(9000);
        MediaPlayer mp = new MediaPlayer();
        video.getOnPreparedListener().onPrepared(mp);
        sizeUnknown(mp);
        assertTrue(mp.isLooping());
        assertTrue(videoView.isPlaying());
        assertEquals(View.GONE, mediaView.findViewById(R.id.media_pb).getVisibility());
        assertEquals("00:09", text(mediaView, R.id.media_total_time));

        // Pausing at 4000 ms stops playback and shows the spinner; the next prepared, after the
        // position was reset to 0, seeks back to 4000 and plays.
        videoView.seekTo(4000);
        mediaView.onPause();
        assertFalse(videoView.isPlaying());
        assertEquals(View.VISIBLE, mediaView.findViewById(R.id.media_pb).getVisibility());
        videoView.seekTo(0);
        video.getOnPreparedListener().onPrepared(mp);
        assertEquals(4000, videoView.getCurrentPosition());
        assertTrue(videoView.isPlaying());

        // After the user pauses with the play button, a pause and a new prepared keep it paused.
        mediaView.findViewById(R.id.media_play).performClick();
        mediaView.onPause();
        video.getOnPreparedListener().onPrepared(mp);
        assertFalse(videoView.isPlaying());
        assertEquals(R.mipmap.media_play, icon(mediaView, R.id.media_play));

        // Fullscreen hides the navigation and status bars and shows the exit icon; the second
        // click clears the flags, and the listener saw full then little.
        mediaView.findViewById(R.id.media_fullscreen).performClick();
        assertEquals(R.mipmap.media_fullexit, icon(mediaView, R.id.media_fullscreen));
        int ui = host.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN, ui & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));
        mediaView.findViewById(R.id.media_fullscreen).performClick();
        assertEquals(0, host.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals("[full, little]", screens.toString());
    }
}
