/*
 * When a broadcast arrives and the "autobootup" entry of the "appconfig" preferences is "on", a
 * timer starts the main activity seven seconds later.
 */
package com.soldetia.crm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Timer;
import java.util.TimerTask;

// 收到广播后，若已开启自启动，则延时启动本应用程序

public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("appconfig", Context.MODE_PRIVATE);


        String startBootUp = sharedPreferences.getString("autobootup","off");

        // Any other stored value, including the "off" default used when the key is missing, leaves
        // the app unstarted.
        if (startBootUp .equals("on")) {
            System.out.println("自启动程序即将执行");
            TimerTask task = new TimerTask() {

                @Override
                public void run() {

                    Intent mBootIntent = new Intent(context,MainActivity.class);
                    // The context here belongs to the receiver, not to an activity, so the
                    // new-task flag is needed to start an activity from it.
                    mBootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(mBootIntent);
                    System.out.println("3秒后执行TimeTask的run方法");
                }
            };

            Timer timer = new Timer();
            // The delay is 7000 ms, and the Timer runs the task once on its own thread.
            timer.schedule(task, 7000);


        }


    }

}
