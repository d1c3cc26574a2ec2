/*
 * Activity that sizes its own window to half the screen width and three quarters of its height,
 * pinned to the left. Each click on its button adds a new draggable "警告" button as an application
 * window. Each added button gets its own touch listener, which records the touch point and the
 * window position on press and, on drag, moves the window by the finger's offset.
 */
package com.soldetia.crm;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.util.List;

public class Ysplayer extends Activity {
    private Button open;
    private static final int HANDLE_CHECK_ACTIVITY = 200;
    private ActivityManager mActivityManager;
    private List<String> homeList;
    private static WindowManager wm;
    private static WindowManager.LayoutParams params;
    private Button btn_floatView;
    private boolean isAdded = false; //浮窗是否显示


    public static final String OPERATION = "operation";
    public static final int OPERATION_SHOW = 100;
    public static final int OPERATION_HIDE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ysplayer);
        open = this.findViewById(R.id.button);


        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
        // Display.getHeight/getWidth give the default display's pixel size; for example, a 1080 by
        // 1920 screen gives a 540 by 1440 window, with fractions dropped by the int cast.
        p.height = (int) (d.getHeight() * 0.75);   //高度设置为屏幕的0.75
        p.width = (int) (d.getWidth() * 0.5);    //宽度设置为屏幕的0.5
        p.alpha = 1.0f;      //设置本身透明度
        // With dimAmount 0, the content behind this smaller window is not darkened.
        p.dimAmount = 0.0f;      //设置黑暗度
        getWindow().setAttributes(p);     //设置生效
        getWindow().setGravity(Gravity.LEFT);  //设置靠左对齐

        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createFloatView();
            }
        });
    }

    private void createFloatView() {
        btn_floatView = new Button(getApplicationContext());
        btn_floatView.setText("警告");
        btn_floatView.setBackgroundResource(R.drawable.back);
        // 获取WindowManager服务
        // the activity's window manager gives the application window this activity's token
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);

//设置LayoutParams(全局变量）相关参数
        params = new WindowManager.LayoutParams();

         //以下都是WindowManager.LayoutParams的相关属性
         // 设置window type
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;

        params.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE leaves key input with the activity, and FLAG_NOT_TOUCH_MODAL lets
        // touches outside the 80 by 80 button reach the windows behind it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;   //设置 flag

       // 设置悬浮窗的长得宽
        params.width = 80;
        params.height = 80;

       // 设置悬浮窗的Touch监听
        btn_floatView.setOnTouchListener(new View.OnTouchListener() {
            // 记录按下时的触点位置和悬浮窗位置
            int lastX, lastY;
            int paramX, paramY;
            // this button's own params: a later button replaces the shared field
            final WindowManager.LayoutParams lp = params;

            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A press records both the raw screen point and the window position, so
                        // each move is measured from the start of the gesture rather than added up
                        // event by event.
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        paramX = lp.x;
                        paramY = lp.y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // For example, pressed at raw (300, 500) with the window at (0, 0), a move
                        // to (340, 520) gives dx 40 and dy 20 and puts the window at (40, 20).
                        int dx = (int) event.getRawX() - lastX;
                        int dy = (int) event.getRawY() - lastY;
                        lp.x = paramX + dx;
                        lp.y = paramY + dy;

                        // 更新悬浮窗控件布局
                        wm.updateViewLayout(v, lp);
                        break;
                }
                // Returning true consumes the whole gesture, so move events keep arriving.
                return true;
            }
        });
        // wm and params are static and replaced by a later call; each button's listener keeps its
        // own params.
        wm.addView(btn_floatView, params);
        isAdded = true;
    }
}
