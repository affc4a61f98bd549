/*
 * Robolectric tests for Google Play Games sign-in in xtActivity, driven through static hooks that
 * set what Play services returns: the sign-in account, service availability, connection failures
 * and achievement step totals. The sign-in mode is stored as "GPGS" in the "settings" preferences,
 * and the engine hears connection, avatar and achievement results through named calls recorded by
 * engine.Engine.
 */
package io.bravaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;

import engine.Engine;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayGamesTest
{
	// The sign-in screen is up: the user picks an account there.
	private static void pickAccount(xtActivity game, Uri icon)
	{
		// The screen must have been started with the sign-in request code.
		IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(xtGooglePlaySignIn.RC_SIGN_IN_RESULT, screen.requestCode);
		// Answers as the user would, with account id "1017", name "Ann" and an optional icon.
		shadowOf(game).receiveResult(screen.intent, Activity.RESULT_OK,
			GoogleSignInApi.signInScreenResult(game, screen.intent, "1017", "Ann", icon));
		Game.idle();
	}

	/**
	 * Returns -1 when no mode has been stored yet.
	 */
	private static int storedMode(xtActivity game)
	{
		return game.getSharedPreferences("settings", 0).getInt("GPGS", -1);
	}

	@Test
	public void signsInThroughTheScreenAndOutKeepingTheMode() throws Exception
	{
		ActivityController<xtActivity> run = Game.start();
		xtActivity game = run.get();
		pickAccount(game, null); // first start: auto sign-in, no account yet
		Object[] ok = Engine.last("GPGSConnectionSucceeded");
		assertEquals(Arrays.asList("1017", "Ann"), Arrays.asList(ok).subList(0, 2));
		// The third argument is an id token whose payload names the account as subject and the
		// backend client id from resources as audience.
		JSONObject token = xtJWTParser.tryParse((String) ok[2]).payload;
		assertEquals("1017", token.get("sub"));
		assertEquals(game.getString(io.bravaria.tradetown.R.string.google_auth_backend_client_id), token.get("aud"));
		// Cycling the activity through stop and restart while signed in connects again, which
		// makes two successes.
		run.pause().stop().restart().start().resume(); // signed in: connected again on return
		Game.idle();
		assertEquals(2, Engine.calls("GPGSConnectionSucceeded").size());

		// Signing out reports one logout and stores mode 2.
		game.setGPGSLogin(false);
		assertEquals(1, Engine.calls("GPGSConnectionLogout").size());
		assertEquals(2, storedMode(game)); // disabled
		game = Game.start().get();
		// With sign-in disabled, a fresh start shows no sign-in screen.
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		game.setGPGSLogin(true);
		Game.idle();
		// Turning sign-in back on shows the screen again, because the account was signed out.
		pickAccount(game, null); // signed out: the screen again
		assertEquals("1017", Engine.last("GPGSConnectionSucceeded")[0]);
		assertEquals(1, storedMode(game)); // enabled
		// Enabled and signed in, so a fresh start connects without a screen.
		game = Game.start().get(); // signed in silently
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		assertEquals("1017", Engine.last("GPGSConnectionSucceeded")[0]);
	}

	@Test
	public void signsInWithoutABackendClientId()
	{
		xtActivity game = Game.start().get();
		// Gives the game an account up front, so that onStart can sign in without showing a
		// screen.
		GoogleSignInApi.signInScreenResult(game, new Intent(), "1017", "Ann", null);
		final List<String> heard = new ArrayList<String>();
		// A null backend client id gives a null id token, as "1017 Ann null" shows.
		xtGooglePlaySignIn signIn = new xtGooglePlaySignIn(game, null, new xtGooglePlaySignIn.Callback() {
			@Override public void onLoginSuccess(String id, String name, String idToken) { heard.add(id + " " + name + " " + idToken); }
			@Override public void onLoginCancel() { heard.add("cancel"); }
			@Override public void onLoginError(String error) { heard.add(error); }
			@Override public void onLogout() { heard.add("logout"); }
		});
		signIn.onStart(game);
		Game.idle();
		assertEquals(Arrays.asList("1017 Ann null"), heard);
	}

	@Test
	public void cancelledScreenMissingServicesAndFailedConnection()
	{
		xtActivity game = Game.start().get();
		IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
		// Cancelling the first start's screen reports one cancel.
		shadowOf(game).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		assertEquals(1, Engine.calls("GPGSConnectionCancel").size());

		GoogleApiAvailability.setAvailability(game, ConnectionResult.SERVICE_MISSING);
		game.setGPGSLogin(true);
		// With services missing, a dialog appears; cancelling it also counts as a sign-in cancel.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		Game.idle();
		assertEquals(2, Engine.calls("GPGSConnectionCancel").size());
		game.setGPGSLogin(true);
		// The positive button opens the store's page; cancelling that page reports an error.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Game.idle();
		screen = shadowOf(game).getNextStartedActivityForResult(); // the store's page
		shadowOf(game).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Google API is not available", Engine.last("GPGSConnectionError")[0]);

		GoogleApiAvailability.setAvailability(game, ConnectionResult.SUCCESS);
		// A connection failure with code 8 that has no resolution is reported with its code in the
		// message.
		GoogleApiClient.setConnectionFailure(game, 8);
		game.setGPGSLogin(true);
		Game.idle();
		assertEquals("Google Play Games login failed with unresolvable error, code = 8", Engine.last("GPGSConnectionError")[0]);
	}

	@Test
	public void achievementsAndAvatarWhileSignedIn() throws Exception
	{
		xtActivity game = Game.start().get();
		File icon = new File(game.getCacheDir(), "icon.png");
		try (FileOutputStream out = new FileOutputStream(icon))
		{
			// A 3 by 2 PNG used as the account's icon.
			Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		pickAccount(game, Uri.fromFile(icon));
		// "steps" needs 5 steps in total.
		Achievements.TOTAL_STEPS.put("steps", 5);
		game.unlockAchievement("first", 7);
		game.setAchievementSteps("steps", 4, 8);
		// Reaching 5 of 5 steps unlocks it.
		game.setAchievementSteps("steps", 5, 9); // unlocks it
		game.showAchievements();
		assertEquals(3227993, shadowOf(game).getNextStartedActivityForResult().requestCode);

		// The player's own id gets the icon, and any other id gets (false, null, 0, 0).
		game.GPGSBeginFetchPlayerAvatar("1017");
		game.GPGSBeginFetchPlayerAvatar("someone");
		Game.idle();
		// With the icon file gone, a new fetch of the own avatar fails.
		icon.delete();
		game.GPGSBeginFetchPlayerAvatar("1017");
		Game.idle();
		List<Object[]> avatars = Engine.calls("GPGSAvatarFetchCallback");
		// Results are listed in the order they arrive, and the other player's failure comes before
		// the own avatar.
		assertArrayEquals(new Object[] { "someone", false, null, 0, 0 }, avatars.get(0));
		byte[] jpeg = (byte[]) avatars.get(1)[2];
		assertEquals(Arrays.asList("1017", true, 3, 2), Arrays.asList(avatars.get(1)[0], avatars.get(1)[1], avatars.get(1)[3], avatars.get(1)[4]));
		// The avatar comes back as JPEG: bytes 0xFF and 0xD8 combine to 0xFFD8, the JPEG start
		// marker.
		assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
		assertArrayEquals(new Object[] { "1017", false, null, 0, 0 }, avatars.get(2));

		// Signed out, unlocks and steps are still reported to the engine, but with false, and the
		// achievements screen is not shown.
		game.setGPGSLogin(false);
		game.unlockAchievement("first", 10);
		game.setAchievementSteps("steps", 5, 11);
		game.showAchievements();
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		// Each unlockCallback entry is the success flag, the achievement id and the number passed
		// with the call.
		assertEquals("[[true, first, 7], [true, steps, 8], [true, steps, 9], [false, first, 10], [false, steps, 11]]",
			Arrays.deepToString(Engine.calls("unlockCallback").toArray()));
	}
}
