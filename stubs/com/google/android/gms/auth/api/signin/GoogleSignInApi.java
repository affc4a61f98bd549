// Stand-in for Google Play services (play-services-games not served here; the real libraries only talk to the Play services app, absent here).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi
{
	// The sign-in screen: asked for an ID token for the backend client id in its extras.
	public Intent getSignInIntent(GoogleApiClient client)
	{
		return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
			.putExtra("serverClientId", client.getOptions(Auth.GOOGLE_SIGN_IN_API).mServerClientId);
	}

	public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client)
	{
		return new OptionalPendingResult<>(result(GoogleApiClient.device(client.getContext()).getString("id", null),
			client.getOptions(Auth.GOOGLE_SIGN_IN_API).mServerClientId, GoogleSignInStatusCodes.SIGN_IN_REQUIRED));
	}

	// The account the user picked on the sign-in screen; none when the screen was left.
	public GoogleSignInResult getSignInResultFromIntent(Intent data)
	{
		if (data == null)
			data = new Intent();
		return result(data.getStringExtra("id"), data.getStringExtra("serverClientId"), GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
	}

	public PendingResult<Status> signOut(GoogleApiClient client)
	{
		if (!client.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		GoogleApiClient.device(client.getContext()).edit().remove("id").remove("name").remove("icon").apply();
		return new PendingResult<>(new Status(GoogleSignInStatusCodes.SUCCESS));
	}

	// For tests: the sign-in screen, where the user picks this account; it is signed in on the device, and this is the screen's result.
	public static Intent signInScreenResult(Context context, Intent signInIntent, String accountId, String displayName, Uri iconImageUri)
	{
		GoogleApiClient.device(context).edit().putString("id", accountId).putString("name", displayName)
			.putString("icon", iconImageUri == null ? null : iconImageUri.toString()).apply();
		return new Intent().putExtras(signInIntent).putExtra("id", accountId);
	}

	private static GoogleSignInResult result(String accountId, String serverClientId, int failure)
	{
		if (accountId == null)
			return new GoogleSignInResult(null, new Status(failure));
		return new GoogleSignInResult(new GoogleSignInAccount(accountId, serverClientId), new Status(GoogleSignInStatusCodes.SUCCESS));
	}
}
