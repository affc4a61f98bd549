// Stand-in for Google Play services (play-services-games not served here; the real libraries only talk to the Play services app, absent here).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	private final int mStatusCode;
	private final PendingIntent mPendingIntent;

	public ConnectionResult(int statusCode, PendingIntent pendingIntent)
	{
		mStatusCode = statusCode;
		mPendingIntent = pendingIntent;
	}

	public int getErrorCode()
	{
		return mStatusCode;
	}

	public boolean hasResolution()
	{
		return mPendingIntent != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
	{
		if (hasResolution())
			activity.startIntentSenderForResult(mPendingIntent.getIntentSender(), requestCode, null, 0, 0, 0);
	}
}
