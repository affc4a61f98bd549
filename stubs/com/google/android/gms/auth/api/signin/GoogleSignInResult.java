// Stand-in for Google Play services (play-services-games not served here; the real libraries only talk to the Play services app, absent here).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInResult implements Result
{
	private final GoogleSignInAccount mSignInAccount;
	private final Status mStatus;

	public GoogleSignInResult(GoogleSignInAccount signInAccount, Status status)
	{
		mSignInAccount = signInAccount;
		mStatus = status;
	}

	@Override public Status getStatus()
	{
		return mStatus;
	}

	public boolean isSuccess()
	{
		return mStatus.isSuccess();
	}

	public GoogleSignInAccount getSignInAccount()
	{
		return mSignInAccount;
	}
}
