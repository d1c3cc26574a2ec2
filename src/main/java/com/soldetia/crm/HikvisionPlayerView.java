/*
 * Activity that plays a fixed network video on a SurfaceView. onCreate prepares a MediaPlayer
 * asynchronously and starts it once it is ready, while the surface callback attaches the player to
 * the surface when the surface is created and releases it when the surface is destroyed.
 * Preparation and surface creation run independently of each other.
 */
package com.soldetia.crm;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class HikvisionPlayerView extends Activity {
    private SurfaceView sfv;

    private MediaPlayer mplayer;

    private SurfaceHolder sfh;

    private String path = "http://192.168.0.131:81/test.mp4";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.hikvisionplayer);
        sfv = (SurfaceView) findViewById(R.id.surfaceView);
        sfh = sfv.getHolder();
        sfh.addCallback(new MyCallBack());
        mplayer = new MediaPlayer();
        mplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        try {
            mplayer.setDataSource(path);
            // prepareAsync returns at once; the prepared listener set above calls start, so it
            // must be registered before this call.
            mplayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class MyCallBack implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.v("HikvisionPlayerView","surfaceCreated");
            //当SurfaceView中的Surface被创建的时候被调用
            //在这里我们指定MediaPlayer在当前的Surface中进行播放
            mplayer.setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            //当Surface的状态（大小和格式）发生变化的时候会被调用
            //在surfaceCreated调用后该方法至少会被调用一次
            Log.v("HikvisionPlayerView","surfaceChanged");
        }

        /**
         * The player is released here and never recreated, so once the surface is destroyed this
         * activity cannot play again.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            //当Surface被摧毁的时候被调用
            mplayer.release();
        }
    }
}
