// Stand-in for Google Play services (play-services-games not served here; the real libraries only talk to the Play services app, absent here).
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result>
{
	void onResult(R result);
}
