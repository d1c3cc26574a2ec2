/*
 * Application subclass whose onCreate only defers to the superclass.
 */
package com.soldetia.myplugins;

import android.app.Application;

public class MyApp extends Application {

	@Override
	public void onCreate()	{
		super.onCreate();

	}
}
