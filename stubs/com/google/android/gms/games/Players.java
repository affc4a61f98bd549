// Stand-in for Google Play services (play-services-games not served here; the real libraries only talk to the Play services app, absent here).
package com.google.android.gms.games;

import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

public class Players
{
	public interface LoadPlayersResult extends Releasable, Result
	{
		PlayerBuffer getPlayers();
	}

	// The Games player of the account signed in on the device: its own id, the account's name and icon.
	public Player getCurrentPlayer(GoogleApiClient client)
	{
		Games.checkConnected(client);
		SharedPreferences device = GoogleApiClient.device(client.getContext());
		String icon = device.getString("icon", null);
		return new Player("g" + device.getString("id", null), device.getString("name", null), icon == null ? null : Uri.parse(icon));
	}

	// Only the signed-in account's player is known here.
	public PendingResult<LoadPlayersResult> loadPlayer(GoogleApiClient client, String playerId)
	{
		Player current = getCurrentPlayer(client);
		ArrayList<Player> found = new ArrayList<>();
		if (current.getPlayerId().equals(playerId))
			found.add(current);
		PlayerBuffer players = new PlayerBuffer(found);
		return new PendingResult<LoadPlayersResult>(new LoadPlayersResult()
		{
			@Override public PlayerBuffer getPlayers()
			{
				return players;
			}

			@Override public Status getStatus()
			{
				return new Status(GamesStatusCodes.STATUS_OK);
			}

			@Override public void release()
			{
				players.release();
			}
		});
	}
}
