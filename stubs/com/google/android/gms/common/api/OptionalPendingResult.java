// Stand-in for Google Play services (play-services-games not served here; the real libraries only talk to the Play services app, absent here).
package com.google.android.gms.common.api;

public class OptionalPendingResult<R extends Result> extends PendingResult<R>
{
	public OptionalPendingResult(R result)
	{
		super(result);
	}

	public boolean isDone()
	{
		return mResult != null;
	}

	public R get()
	{
		return mResult;
	}
}
