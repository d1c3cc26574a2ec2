/*
 * Service that hands binding clients a binder returning the service itself, and on each start logs
 * a line every five seconds from a Timer until destroyed.
 */
package com.zalrenor.com;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class LocalService extends Service {
	private static final String TAG = "MyService";
	private final IBinder myBinder = new LocalBinder();
	Timer timer = new Timer();
	public class LocalBinder extends Binder {
		/**
		 * 返回当前对象的本地服务,以便于被直接调用
		 *
		 * @return 当前对象的实例
		 */
		LocalService getService() {
			return LocalService.this;
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		Log.e(TAG, "onBind()");
		return myBinder;
	}

	@Override
	public void onCreate() {
		Log.e(TAG, "onCreate()");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.e(TAG, "onStart()");
		Log.e(TAG, "连接成功");
		System.out.println(intent);
		System.out.println(startId);
		// The first run comes after 1 ms and then every 5000 ms; each onStart adds another task to
		// the same timer.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.e(TAG, "连接成功");
			}
		}, 1,5000);


	}

	@Override
	public void onDestroy() {
		// Cancelling stops every scheduled task, and this Timer cannot take new ones afterward.
		timer.cancel();

		Log.e(TAG, "onDestroy()");
	}
}
