// Stand-in for Google Play services (play-services-games not served here; the real libraries only talk to the Play services app, absent here).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleApiAvailability
{
	private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance()
	{
		return sInstance;
	}

	// For tests: what isGooglePlayServicesAvailable answers on this device (ConnectionResult.SUCCESS unless set).
	public static void setAvailability(Context context, int errorCode)
	{
		GoogleApiClient.device(context).edit().putInt("availability", errorCode).apply();
	}

	public int isGooglePlayServicesAvailable(Context context)
	{
		return GoogleApiClient.device(context).getInt("availability", ConnectionResult.SUCCESS);
	}

	/**
	 * Only SERVICE_MISSING counts as user-resolvable in this stub; the real method also accepts
	 * other codes, such as SERVICE_VERSION_UPDATE_REQUIRED.
	 */
	public boolean isUserResolvableError(int errorCode)
	{
		return errorCode == ConnectionResult.SERVICE_MISSING;
	}

	public PendingIntent getErrorResolutionPendingIntent(Context context, int errorCode, int requestCode)
	{
		if (!isUserResolvableError(errorCode))
			return null;
		return PendingIntent.getActivity(context, requestCode, storePage(), PendingIntent.FLAG_IMMUTABLE);
	}

	// The dialog's button opens Play services' page in the store for the caller's result.
	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener)
	{
		if (!isUserResolvableError(errorCode))
			return null;
		return new AlertDialog.Builder(activity)
			.setMessage("This app won't run without Google Play services, which are missing from your device.")
			.setPositiveButton("Install", (dialog, which) -> activity.startActivityForResult(storePage(), requestCode))
			.setOnCancelListener(cancelListener)
			.create();
	}

	public String getErrorString(int errorCode)
	{
		switch (errorCode)
		{
			case ConnectionResult.SUCCESS: return "SUCCESS";
			case ConnectionResult.SERVICE_MISSING: return "SERVICE_MISSING";
			default: return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
		}
	}

	private static Intent storePage()
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")).setPackage("com.android.vending");
	}
}
