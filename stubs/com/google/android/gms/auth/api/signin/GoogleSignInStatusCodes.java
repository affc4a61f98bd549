// Stand-in for Google Play services (play-services-games not served here; the real libraries only talk to the Play services app, absent here).
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes
{
	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int SIGN_IN_CANCELLED = 12501;

	public static String getStatusCodeString(int statusCode)
	{
		switch (statusCode)
		{
			case SUCCESS: return "SUCCESS";
			case SIGN_IN_REQUIRED: return "SIGN_IN_REQUIRED";
			case SIGN_IN_CANCELLED: return "SIGN_IN_CANCELLED";
			default: return "unknown status code: " + statusCode;
		}
	}
}
