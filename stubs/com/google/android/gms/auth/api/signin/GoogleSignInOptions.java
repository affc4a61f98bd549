// Stand-in for Google Play services (play-services-games not served here; the real libraries only talk to the Play services app, absent here).
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions
{
	public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(null);

	final String mServerClientId;

	private GoogleSignInOptions(String serverClientId)
	{
		mServerClientId = serverClientId;
	}

	public static final class Builder
	{
		private String mServerClientId;

		public Builder(GoogleSignInOptions options)
		{
			mServerClientId = options.mServerClientId;
		}

		public Builder requestIdToken(String serverClientId)
		{
			mServerClientId = serverClientId;
			return this;
		}

		public GoogleSignInOptions build()
		{
			return new GoogleSignInOptions(mServerClientId);
		}
	}
}
