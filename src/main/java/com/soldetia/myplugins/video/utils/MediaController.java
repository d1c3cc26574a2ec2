/*
 * Draws a play/pause button, a fullscreen button, elapsed and total times and a seek bar over a
 * VideoView that is bound from outside. relateVideoView or relateVvWithPb must run before start or
 * any click, since every handler uses videoView. start sets the URI and begins playback.
 * onPrepared then sizes the seek bar to the duration, installs size, completion and info listeners
 * on the player, and starts a Timer. Each second the timer posts message 1000, and the handler
 * moves the bar on the UI thread. Dragging the bar updates the elapsed text, and releasing it
 * seeks and resumes. The fullscreen button flips a flag, may rotate the activity, and tells the
 * listener.
 */
package com.soldetia.myplugins.video.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.soldetia.crm.R;

import java.util.Timer;
import java.util.TimerTask;

public class MediaController extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnPreparedListener {

    private ImageView media_play;
    private ImageView media_fullscreen;
    private TextView media_total_time;
    private TextView media_current_time;
    private SeekBar media_seekBar;
    private Context context;
    private MediaControllerListener listener;
    /**
     * Set from the player's video size. Only when it is true does the fullscreen toggle change the
     * activity's orientation.
     */
    private boolean isHorizontal = false; // 是否为横屏视频
    private boolean fullscreen = false; // 标记全屏状态
    private VideoView videoView;
    private ProgressBar progressBar;
    /**
     * Each onPrepared replaces the Timer with a new one holding a single repeating task; it is
     * cancelled when the view leaves its window.
     */
    private Timer timer = new Timer();

    /**
     * Bound to the thread that constructs the view, so the timer thread only sends messages and
     * views are touched here. While paused, ticks leave the bar where it is.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1000:
                    if (videoView.isPlaying()) {
                        media_seekBar.setProgress(videoView.getCurrentPosition());
                    }
                    break;
            }
        }
    };

    public MediaController(@NonNull Context context) {
        super(context);
        loadRoot(context);
    }

    public MediaController(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        loadRoot(context);
    }

    public MediaController(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadRoot(context);
    }

    private void loadRoot(Context context){
        this.context = context;
        // attachToRoot true adds the inflated layout as a child of this FrameLayout, which is why
        // initView finds its views.
        View view = LayoutInflater.from(context).inflate(R.layout.media_controller, this, true);
        initView(view);
    }

    // 控件初始化
    private void initView(View view) {
        media_play = view.findViewById(R.id.media_play);
        media_play.setOnClickListener(this);
        media_fullscreen = view.findViewById(R.id.media_fullscreen);
        media_fullscreen.setOnClickListener(this);
        media_total_time = view.findViewById(R.id.media_total_time);
        media_current_time = view.findViewById(R.id.media_current_time);
        media_seekBar = view.findViewById(R.id.media_seekbar);
        media_seekBar.setOnSeekBarChangeListener(this);
    }

    // 设置监听
    public void setMediaControllerListener(MediaControllerListener listener){
        this.listener = listener;
    }

    // 绑定videoview
    public void relateVideoView(VideoView videoView) {
        this.videoView = videoView;
    }

    // 绑定progressbar
    public void relateVvWithPb(VideoView videoView, ProgressBar progressBar) {
        // The progress bar is optional. onInfo hides it when the first frame renders, and skips it
        // when it is null.
        this.videoView = videoView;
        this.progressBar = progressBar;
    }

    // 装载数据
    public void start(String url) {
        videoView.setVideoURI(Uri.parse(url));
        videoView.setOnPreparedListener(this);
        // Called before preparation ends; VideoView keeps the request and begins once prepared.
        videoView.start();
        media_play.setImageResource(R.mipmap.media_pause);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.media_play:
                // One button serves both states. The icon is set to the action that the next click
                // will take.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    media_play.setImageResource(R.mipmap.media_play);
                } else {
                    videoView.start();
                    media_play.setImageResource(R.mipmap.media_pause);
                }
                break;
            case R.id.media_fullscreen:
                setFullScreen();
                break;
        }
    }

    /**
     * Durations are in milliseconds, so the seek bar's range matches getCurrentPosition directly.
     * For example, 95000 ms shows a total of 01:35.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // 设置时间
        int[] time = getMinuteAndSecond(videoView.getDuration());
        media_seekBar.setMax(videoView.getDuration());
        media_total_time.setText(String.format("%02d:%02d", time[0], time[1]));

        // 横竖屏
        mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                int mVideoWidth = mp.getVideoWidth();
                int mVideoHeight = mp.getVideoHeight();
                // Integer division: 1920/1080 = 1 gives true, 1080/1920 = 0 gives false. A square
                // video counts as horizontal, a height of 0 (no video track, or size not known
                // yet) as vertical.
                isHorizontal = mVideoHeight > 0 && mVideoWidth / mVideoHeight > 0 ? true : false;
            }
        });

        // 添加监听,播放完成后重置进度条
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Puts the bar at its end, so the elapsed text equals the total, and shows the
                // play icon for a restart.
                media_seekBar.setProgress(videoView.getDuration());
                media_play.setImageResource(R.mipmap.media_play);
            }
        });

        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Hides the loading bar as soon as the first video frame is drawn.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    if (progressBar != null && progressBar.isShown()) {
                        progressBar.setVisibility(GONE);
                    }
                }
                // false reports the event as not handled by this listener.
                return false;
            }
        });

        // 更新进度条
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1000);
            }
        }, 0, 1000);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user drags and for handler updates alike, so the elapsed text follows the thumb
        // during a drag.
        int[] time = getMinuteAndSecond(progress);
        media_current_time.setText(String.format("%02d:%02d", time[0], time[1]));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks to the released position in milliseconds and resumes, even if playback was paused
        // before the drag.
        videoView.seekTo(seekBar.getProgress());
        videoView.start();
        media_play.setImageResource(R.mipmap.media_pause);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the ticks and drops any already queued, so the handler no longer touches views
        // after detach.
        timer.cancel(); // 停止更新进度条
        handler.removeCallbacksAndMessages(null);
    }

    // 转化分钟、秒
    private int[] getMinuteAndSecond(int mils){
        // 总秒数
        int seconds = mils / 1000;
        //分钟
        int minute = seconds / 60;
        //秒
        int second = seconds % 60;
        int[] result = new int[2];
        result[0] = minute;
        result[1] = second;
        return result;
    }

    // 设置系统是当前显示状态
    private void setFullScreen(){
        // Both branches read playing first and pause only when it was false. The toggle therefore
        // never stops a video that is playing.
        if (!fullscreen){
            boolean playing = videoView.isPlaying();
            // 横竖屏
            if (isHorizontal){
                ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            if (!playing){
                videoView.pause();
            }
            // listener must have been set through setMediaControllerListener before the first
            // toggle.
            listener.isFullScreen();
            fullscreen = true;
        } else {
            boolean playing = videoView.isPlaying();
            // 横竖屏
            if (isHorizontal){
                ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (!playing){
                videoView.pause();
            }
            listener.isLittleScreen();
            fullscreen = false;
        }

    }


}
