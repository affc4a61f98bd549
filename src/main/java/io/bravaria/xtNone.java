/*
 * Keeps a native activity and the handler of its window's decor view in static fields, and logs
 * when init and deinit are called.
 */
package io.bravaria;

import android.app.NativeActivity;
import android.os.Handler;
import android.util.Log;

public final class xtNone
{
	private static final String TAG = "xtNone";
	private static NativeActivity activity;
	private static Handler uiThreadHandler;

	private static void init(final NativeActivity activity)
	{
		Log.v(TAG, "Init...");
		xtNone.activity = activity;
		uiThreadHandler = xtNone.activity.getWindow().getDecorView().getHandler();
	}


	private static void deinit()
	{
		Log.v(TAG, "Deinit...");
	}
}
