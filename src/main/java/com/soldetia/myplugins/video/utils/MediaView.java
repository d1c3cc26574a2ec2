/*
 * A self-contained player view that inflates its own VideoView, loading spinner and control bar.
 * Callers pass a URL to start and forward their activity's pause and destroy events. start sets
 * the URI and hides the controls. onPrepared hides the spinner, shows the duration, turns on
 * looping and resumes from the saved position unless playback was already stopped. When the first
 * frame renders, a Timer begins posting message 1000 each second, and the handler moves the seek
 * bar on the UI thread. Taps on the picture show or hide the controls. The fullscreen button flips
 * the flag, may rotate the activity, hides or restores the system bars and notifies the listener.
 */
package com.soldetia.myplugins.video.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.soldetia.crm.R;

import java.util.Timer;
import java.util.TimerTask;

public class MediaView extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnPreparedListener, View.OnTouchListener {

    private ImageView media_play;
    private ImageView media_fullscreen;
    private TextView media_total_time;
    private TextView media_current_time;
    private SeekBar media_seekBar;
    private Context context;
    private MediaControllerListener listener;
    private boolean isHorizontal = false; // 是否为横屏视频
    private boolean fullscreen = false; // 标记全屏状态
    /**
     * Set by onPause when the video was already stopped, so the next onPrepared seeks without
     * starting. Cleared whenever the controls start playback again.
     */
    private boolean isPause = false; // 是否暂停
    private VideoView videoView;
    private ProgressBar progressBar;
    private Timer timer;
    /**
     * Position in milliseconds saved by onPause and used by starPlay as the seek target. It is 0
     * until the first onPause.
     */
    private int progress;
    private RelativeLayout media_controller;

    /**
     * Created on the constructing thread. Timer ticks arrive here, so the seek bar is changed on
     * that thread, and only while playing.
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

    public MediaView(@NonNull Context context) {
        super(context);
        loadRoot(context);
    }

    public MediaView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        loadRoot(context);
    }

    public MediaView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadRoot(context);
    }

    private void loadRoot(Context context){
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.media_view, this, true);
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


        progressBar = view.findViewById(R.id.media_pb);
        // The VideoView carries the touch listener, so taps on the picture toggle the control bar.
        videoView = view.findViewById(R.id.media_video);
        videoView.setOnTouchListener(this);

        media_controller = view.findViewById(R.id.media_controller);


    }

    // 装载监听视频全屏事件
    public void setFullScreenListener(MediaControllerListener listener){
        this.listener = listener;
    }

    // 装载数据
    public void start(String url) {
        videoView.setVideoURI(Uri.parse(url));
        videoView.setOnPreparedListener(this);
        // The controls start hidden and a tap on the video shows them. Playback begins in
        // onPrepared, not here.
        media_controller.setVisibility(GONE);


    }

    /**
     * super measures the children first. Then the view's own size is replaced by the spec sizes:
     * EXACTLY or AT_MOST 1080 gives 1080, and UNSPECIFIED gives the minimum 0. So wrap_content
     * does not shrink the view to its content.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }


    public void logcat(String log){
        Log.i("打印", log);
    }

    /**
     * For the host activity's onPause. It pauses playback, or records that playback was already
     * stopped. It stores the position, shows the spinner until the next prepare, and stops the
     * ticks.
     */
    public void onPause(){
        if (videoView.isPlaying()) {
            videoView.pause(); // 暂停播放
            media_play.setImageResource(R.mipmap.media_play);
        } else {
            isPause = true;
        }
        Log.i("21111", "1111");
        // Read after pausing, so this is exactly the position starPlay seeks to on the next
        // onPrepared.
        progress = videoView.getCurrentPosition();
        progressBar.setVisibility(VISIBLE);
        stopSeekBar();
    }

    /**
     * For the host activity's onDestroy. stopPlayback ends playback, and cancelling the timer and
     * clearing queued messages keeps the handler from touching views afterwards.
     */
    public void onDestroy(){
        Log.i("21111", "2222");
        if (videoView != null){
            videoView.stopPlayback();
        }
        stopSeekBar();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Leaves fullscreen like the second branch of setFullScreen, but keeps the system bars as they
     * are. listener must already be set.
     */
    public void backLittleScreenStatus(){
        boolean playing = videoView.isPlaying();
        // 横竖屏
        if (isHorizontal){
            ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (!playing){
            videoView.pause();
        }
        media_fullscreen.setImageResource(R.mipmap.media_fullscreen);
        listener.isLittleScreen();
        fullscreen = false;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.media_play: // 播放按钮监听
                if (videoView.isPlaying()) {
                    videoView.pause();
                    media_play.setImageResource(R.mipmap.media_play);
                } else {
                    videoView.start();
                    isPause = false;
                    media_play.setImageResource(R.mipmap.media_pause);
                }
                break;
            case R.id.media_fullscreen: // 全屏点击
                setFullScreen();
                break;
        }
    }

    /**
     * Runs on each prepare, including the ones after onPause. The spinner is hidden, duration
     * shown, looping turned on, and starPlay resumes from progress.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

        // progressBar开始之后自动消失
        if (progressBar != null && progressBar.isShown()) {
            progressBar.setVisibility(GONE);
        }

        // 设置时间
        int[] time = getMinuteAndSecond(videoView.getDuration());
        // Durations are in milliseconds, matching getCurrentPosition, so no scaling is needed
        // between the player and the bar.
        media_seekBar.setMax(videoView.getDuration());
        media_total_time.setText(String.format("%02d:%02d", time[0], time[1]));

        // The player starts again from the beginning at the end instead of stopping.
        mp.setLooping(true); // 循环
        starPlay(); // 开始播放

        // 横竖屏
        mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                int mVideoWidth = mp.getVideoWidth();
                int mVideoHeight = mp.getVideoHeight();
                // a height of 0 (no video track, or size not known yet) counts as vertical
                isHorizontal = mVideoHeight > 0 && mVideoWidth / mVideoHeight > 0 ? true : false;
            }
        });

        // 添加监听,播放完成后重置视频
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Rewinds the player and the bar to 0 and shows the play icon for a restart.
                videoView.seekTo(0);
                media_seekBar.setProgress(0);
                media_play.setImageResource(R.mipmap.media_play);
            }
        });

        // 画面开始渲染时
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {

                    // 更新进度条
                    updateSeekBar();
                }
                return false;
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int[] time = getMinuteAndSecond(progress);
        media_current_time.setText(String.format("%02d:%02d", time[0], time[1]));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pausing while dragging keeps playback from moving under the thumb. onStopTrackingTouch
        // resumes.
        videoView.pause();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks to the released position in milliseconds and resumes, clearing isPause so a later
        // prepare also resumes.
        videoView.seekTo(seekBar.getProgress());
        videoView.start();
        isPause = false;
        media_play.setImageResource(R.mipmap.media_pause);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only touches on the video toggle the bar. Returning false lets the VideoView go on
        // handling the event.
        if (v == videoView) {
            if (media_controller.getVisibility() == VISIBLE){
                media_controller.setVisibility(GONE);
            } else {
                media_controller.setVisibility(VISIBLE);
            }
        }

        return false;
    }



    // 开始播放
    private void starPlay() {
        // The target is 0 on the first prepare, otherwise the value onPause stored. With isPause
        // true the video stays paused at that point.
        videoView.seekTo(progress); // 当前位置播放
        if (!isPause) {
            videoView.start();
            media_play.setImageResource(R.mipmap.media_pause);
        }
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
        if (!fullscreen){
            boolean playing = videoView.isPlaying();
            // 横竖屏
            if (isHorizontal){
                ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            if (!playing){
                videoView.pause();
            }
            // Hides the navigation and status bars for fullscreen; the else branch restores them.
            hideSystemNavigationBar();
            media_fullscreen.setImageResource(R.mipmap.media_fullexit);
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
            showSystemNavigationBar();
            media_fullscreen.setImageResource(R.mipmap.media_fullscreen);
            listener.isLittleScreen();
            fullscreen = false;
        }
    }

    // 更新进度条
    private void updateSeekBar(){
        // A cancelled Timer cannot schedule again, so a new one is made each time. Cancelling
        // first keeps at most one timer ticking.
        stopSeekBar(); // 先停掉上一次的计时器
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1000);
            }
        }, 1000, 1000);
    }

    // 结束进度条
    private void stopSeekBar(){
        // timer is null until rendering first starts, so onPause or onDestroy before that skips
        // the cancel.
        if (timer != null) {
            timer.cancel();
        }
    }


    //隐藏虚拟按键，并且全屏
    private void hideSystemNavigationBar(){
        Window window = ((Activity)context).getWindow();

        // Versions above HONEYCOMB and below KITKAT get the plain hide flags. KITKAT and later add
        // a translucent status bar and IMMERSIVE_STICKY, so bars swiped into view hide again.
        // HONEYCOMB and older are left unchanged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api

            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View decorView = window.getDecorView();
            int uiOptions =  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    //恢复状态栏,退出全屏
    private void showSystemNavigationBar() {
        Window window = ((Activity)context).getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // View.VISIBLE is 0, and as system UI flags that clears every flag, which shows the bars
        // again.
        window.getDecorView().setSystemUiVisibility(View.VISIBLE);

    }
}
