// Stand-in for Google Play services (play-services-games not served here; the real libraries only talk to the Play services app, absent here).
package com.google.android.gms.common.api;

public final class Api<O>
{
	final boolean mRequiresSignIn;

	public Api(boolean requiresSignIn)
	{
		mRequiresSignIn = requiresSignIn;
	}
}
