// Stand-in for Google Play services (play-services-games not served here; the real libraries only talk to the Play services app, absent here).
package com.google.android.gms.games;

import com.google.android.gms.common.api.Releasable;

import java.util.List;

public final class PlayerBuffer implements Releasable
{
	private final List<Player> mPlayers;

	public PlayerBuffer(List<Player> players)
	{
		mPlayers = players;
	}

	public int getCount()
	{
		return mPlayers.size();
	}

	public Player get(int position)
	{
		return mPlayers.get(position);
	}

	@Override public void release()
	{
		mPlayers.clear();
	}
}
