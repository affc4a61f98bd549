// Stand-in for Google Play services (play-services-games not served here; the real libraries only talk to the Play services app, absent here).
package com.google.android.gms.common.api;

public final class Scope
{
	private final String mScopeUri;

	public Scope(String scopeUri)
	{
		mScopeUri = scopeUri;
	}
}
