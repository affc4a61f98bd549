// Stand-in for Google Play services (play-services-games not served here; the real libraries only talk to the Play services app, absent here).
package com.google.android.gms.games;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;

public final class Games
{
	public static final Api<?> API = new Api<>(true);
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
	public static final Achievements Achievements = new Achievements();
	public static final Players Players = new Players();

	public static PendingResult<Status> signOut(GoogleApiClient client)
	{
		checkConnected(client);
		return Auth.GoogleSignInApi.signOut(client);
	}

	// Games calls need the client connected with a signed-in account.
	public static void checkConnected(GoogleApiClient client)
	{
		if (!client.hasConnectedApi(API))
			throw new IllegalStateException("Games API not connected");
	}
}
