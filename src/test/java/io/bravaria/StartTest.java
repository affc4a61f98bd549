/*
 * Checks what a game launch does: the platform details sent to the engine, the sign-in attempt,
 * the static context, and the version the app reports.
 */
package io.bravaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.util.DisplayMetrics;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void startsTheGame()
	{
		xtActivity game = Game.start().get();
		DisplayMetrics metrics = game.getResources().getDisplayMetrics();
		// xdpi and ydpi are dots per inch; dividing by 25.4e-3 gives dots per metre, so 160
		// becomes about 6299.
		assertArrayEquals(new Object[] { metrics.xdpi / 25.4e-3f, metrics.ydpi / 25.4e-3f,
			48000, 192 },
			Engine.last("XTSetupPlatformDetails"));
		// first start: the Google sign-in is tried, and no account is on the device yet
		assertEquals(xtGooglePlaySignIn.RC_SIGN_IN_RESULT, shadowOf(game).getNextStartedActivityForResult().requestCode);
		// Launch leaves the game activity as xtActivity's static context.
		assertEquals(game, xtActivity.context);
	}

	@Test
	public void reportsTheAppVersion()
	{
		xtActivity game = Game.start().get();
		assertEquals("0.8.58", game.getVersionName());
		assertEquals(58, game.getVersionCode());
	}
}
