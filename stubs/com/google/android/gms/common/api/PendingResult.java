// Stand-in for Google Play services (play-services-games not served here; the real libraries only talk to the Play services app, absent here).
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

// The result is ready on the main looper, where it reaches its callback.
public class PendingResult<R extends Result>
{
	R mResult;
	private ResultCallback<? super R> mCallback;

	public PendingResult(R result)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			mResult = result;
			if (mCallback != null)
				mCallback.onResult(result);
		});
	}

	public void setResultCallback(ResultCallback<? super R> callback)
	{
		if (mResult != null)
			callback.onResult(mResult);
		else
			mCallback = callback;
	}
}
