// Stand-in for Google Play services (play-services-games not served here; the real libraries only talk to the Play services app, absent here).
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

public class Achievements
{
	public interface UpdateAchievementResult extends Result
	{
	}

	// For tests: the game's incremental achievements and their total steps, as set up in the Play console.
	public static final Map<String, Integer> TOTAL_STEPS = new HashMap<>();

	public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id)
	{
		return update(client, GamesStatusCodes.STATUS_OK);
	}

	public PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int numSteps)
	{
		Integer total = TOTAL_STEPS.get(id);
		return update(client, total != null && numSteps >= total ? GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED : GamesStatusCodes.STATUS_OK);
	}

	public Intent getAchievementsIntent(GoogleApiClient client)
	{
		Games.checkConnected(client);
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}

	private static PendingResult<UpdateAchievementResult> update(GoogleApiClient client, int statusCode)
	{
		Games.checkConnected(client);
		return new PendingResult<UpdateAchievementResult>(() -> new Status(statusCode));
	}
}
