/*
 * Plays one video across the whole window, from the "srcpath" intent extra, on a SurfaceView
 * driven by a bare MediaPlayer. The player is created in onCreate, but a source is set only once
 * the surface exists. surfaceCreated resets the player, binds it to the holder and prepares it
 * asynchronously, and the prepared listener then starts playback. Completion finishes the
 * activity, a tap toggles pause, losing the surface resets the player, and onDestroy releases it.
 * The static dirName, path and type fields are shared process-wide, and path keeps the last source
 * opened.
 */
package com.soldetia.myplugins.video;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.soldetia.crm.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class VideoViewActivity extends Activity {
    // 主界面控件初始化
    private SurfaceView surfaceView;// 画面
    private MediaPlayer mediaPlayer;// 播放器
    // 视频地址
    private String uri = "http://media.example/video/VID_Horizontal.mp4";

    public static String dirName = "";
    public static String path = "";
    public static String type = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        surfaceView = (SurfaceView) this.findViewById(R.id.surfaceView);
        mediaPlayer = new MediaPlayer();
        // Playback cannot begin until this holder's surface is created and the callback added
        // below runs.
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        /* 保持屏幕常亮 */
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // prepareAsync returns at once, so playback starts here only after preparation has
        // finished.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();// 开始播放画面
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { // 播放完毕后关闭
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d("tag", "播放完毕");
                if (type != "0") {
                    finish();
                } else {
                    finish();
                }
            }
        });
        // 画面回调
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The extra is read again on each new surface. Because surfaceDestroyed reset the
                // player, a returning activity replays from the start.
                uri = getIntent().getStringExtra("srcpath");
                // setDataSource needs the idle state, and reset reaches it whether the player is
                // fresh or was used before.
                mediaPlayer.reset();// 重置多媒体
                try {
                    // 指定需要播放的视频
                    mediaPlayer.setDisplay(holder);// 指定SurfaceHolder来显示画面
                    path = uri;
                    mediaPlayer.setDataSource(uri);
                    // Asynchronous, so the UI thread is not held while the source is opened. The
                    // prepared listener above starts playback.
                    mediaPlayer.prepareAsync(); // 准备
                } catch (IOException e) {
                    e.printStackTrace();
                    // A source that cannot be opened closes the activity instead of leaving a
                    // blank surface.
                    finish(); // 无法打开视频源
                }
            }

            // Copies the body fetched from uri into the file path held in dirName, 1024 bytes at a
            // time. Any exception finishes the activity and logs the message.
            private void DOWNLOAD() {
                try {
                    Toast.makeText(VideoViewActivity.this, "文件下载中", Toast.LENGTH_SHORT).show();
                    URL url = new URL(uri);
                    URLConnection conn = url.openConnection();
                    InputStream is = conn.getInputStream();
                    byte[] bs = new byte[1024];
                    int len;
                    OutputStream os = new FileOutputStream(dirName);
                    // read returns -1 at end of stream. len can be below 1024, so only the filled
                    // part of the buffer is written.
                    while ((len = is.read(bs)) != -1) {
                        os.write(bs, 0, len);
                    }
                    Log.e("下载完成", "download-finish");
                    os.close();
                    is.close();


                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                    Log.e("下载失败", "e.getMessage() --- " + e.getMessage());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // reset stops playback in any state and keeps the player for the next surface;
                // onDestroy releases it.
                if (mediaPlayer != null) { // 停止播放
                    mediaPlayer.reset();
                }
            }
        });

        // 设置点击屏幕，画面停止,再次点击画面继续播放
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Only ACTION_DOWN toggles, so one tap pauses or resumes once. Returning
                        // true consumes the gesture.
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause(); // 暂停播放
                        } else {
                            // 开始播放
                            mediaPlayer.start();
                        }
                        break;
                }
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this the player cannot be used again. surfaceDestroyed only resets it, so it is
        // freed here.
        mediaPlayer.release(); // 释放MediaPlayer
    }
}
