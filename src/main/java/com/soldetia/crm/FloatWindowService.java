/*
 * Service that puts a draggable overlay window over other apps. onCreate fetches the window
 * manager and inflater, and the first onStart inflates the player layout and adds it at (0, 100)
 * with a size of 1000 by 1000. A touch listener then moves the window by rewriting the layout
 * params and calling updateViewLayout. The static ifopen flag lets only the first start in a
 * process add the view. The listener and updateFloatView share mCurrentX/mCurrentY and
 * mLayoutParams, so createView must run before any touch.
 */
package com.soldetia.crm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * 在屏幕上显示浮窗服务
 */
public class FloatWindowService extends Service{
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;
    private LayoutInflater mLayoutInflater;
    private View mFloatView;
    private int mCurrentX;
    private int mCurrentY;
    /**
     * These values are used only as offsets subtracted from the raw touch point in onTouch, not as
     * the window's size.
     */
    private static  int mFloatViewWidth = 50;
    private static  int mFloatViewHeight = 80;

    /**
     * Static, so it outlives the service instance, and it is never reset in this class; a
     * restarted service in the same process will not add the view again.
     */
    private static boolean ifopen = false;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        mWindowManager = (WindowManager) getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);
        mLayoutInflater = LayoutInflater.from(this);

    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        if(ifopen==false){
            super.onStart(intent, startId);
            Log.i("info", "onStart()"+startId+ifopen);
            ifopen = true;
            createView();
        }

    }
    private void createView()
    {
        //获取浮窗布局文件的视图
        mFloatView = mLayoutInflater.inflate(R.layout.hikvisionplayer, null);
        //设置视图的点击监听
        mFloatView.setOnTouchListener(new OnFloatViewTouchListener());
        //获取mLayoutParams变量
        mLayoutParams = new WindowManager.LayoutParams();
        //此项属性用来设置Gravity属性,以确定悬浮窗口在屏幕中的位置
        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        //该类型的窗口可以覆盖在其他所有程序窗口之上;使用TYPE_PHONE等属性应用程序窗口是不能覆盖在系统窗口比如通知条之上的
        mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        //效果为背景透明
        mLayoutParams.format = PixelFormat.RGBA_8888;
        //此项属性用来设置焦点(focus)和可触性(touchability)的。FLAG_NOT_FOCUSABLE表示该浮动窗口不获取焦点
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // The starting position is copied into mCurrentX/mCurrentY so they hold a valid value
        // before the first touch.
        mLayoutParams.x = 0;
        mCurrentX = mLayoutParams.x;
        mLayoutParams.y = 100;
        mCurrentY = mLayoutParams.y;

        mLayoutParams.width = 1000;
        mLayoutParams.height = 1000;
        //将浮窗添加视图到WindowManager
        mWindowManager.addView(mFloatView, mLayoutParams);
    }

    private class OnFloatViewTouchListener implements View.OnTouchListener {


        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // The touch point minus the offsets is stored, e.g. raw (300, 500) gives (250, 420);
            // on each move updateFloatView copies these into the layout params.
            Log.i("info", "mCurrentX: " + mCurrentX +
                    ",mCurrentY: " + mCurrentY +
                    ",mFloatViewWidth: " + mFloatViewWidth +
                    ",mFloatViewHeight: " + mFloatViewHeight
            );
            //getRawX表示触碰点到屏幕的横向绝对距离
            mCurrentX = (int) event.getRawX() - mFloatViewWidth;
//            getRawY表示触碰点到屏幕的纵向绝对距离
            mCurrentY = (int) event.getRawY() - mFloatViewHeight;
//            getAction()获取 Action. Action有三种状态ACTION_DOWN第一次触碰时；ACTION_MOVE移动时;ACTION_UP手指松开时
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    Log.i("FloatWindowService_info", "ACTION_DOWN");
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Only moves reposition the window, and down and up just log; yet every event,
                    // including down, overwrites mCurrentX/mCurrentY.
                    updateFloatView();
                    break;

                case MotionEvent.ACTION_UP:
                    Log.i("FloatWindowService_info", "ACTION_UP");
                    break;
            }
            // Returning true consumes the event, so the move events of the same gesture keep
            // arriving here.
            return true;
        }

    }

    private void updateFloatView()
    {
        mLayoutParams.x = mCurrentX;
        mLayoutParams.y = mCurrentY;
        mWindowManager.updateViewLayout(mFloatView, mLayoutParams);
    }
}
