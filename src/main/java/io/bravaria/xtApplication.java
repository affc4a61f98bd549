/*
 * Sets up the Helpshift support SDK when the process starts and records whether installation
 * worked, so other code can check isHelpshiftAvailable before using support features.
 */
package io.bravaria;

import android.app.Application;
import android.util.Log;

import com.helpshift.Core;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.Support;

import io.bravaria.tradetown.R;

public class xtApplication extends Application
{
	final static String TAG = "xtApplication";
	
	private boolean mHelpshiftAvailable = false;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		Core.init(Support.getInstance());
		try
		{
			Core.install(this, getString(R.string.helpshift_api_key), getString(R.string.helpshift_domain),
					getString(R.string.helpshift_app_id));
			// Reached only if install returned without throwing.
			mHelpshiftAvailable = true;
		}
		catch (InstallException e)
		{
			// The app keeps running without support features, and the flag stays false.
			Log.e(TAG, "Helpshift install failed", e);
		}
	}
	
	public boolean isHelpshiftAvailable()
	{
		return mHelpshiftAvailable;
	}
}
